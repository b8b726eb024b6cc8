/*
 * Tests the script-facing HTTP calls. Each test sends a request with LuaCall.async_call under
 * HTTP_GET or HTTP_POST. It then drains the callbacks the SDK queued for Lua, using luaGets and
 * reply, and checks status, headers, body and download progress. The peer is TestSupport's local
 * Server, which answers 404 for any path holding "404", answers "hello" for any other path, and
 * keeps the last request it saw. Each test calls launch first, which rebuilds the process-wide
 * singletons and empties the collected callbacks, so callback ids can repeat across tests.
 */
package com.torbenix.ejoysdk.http;

import static com.torbenix.lr.TestSupport.*;
import static org.junit.Assert.*;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptHttpTest {

    private static String request(String url, String params) {
        return "{url:'" + url + "', params:" + params + "}";
    }

    @Test
    public void getRepliesWithStatusHeadersAndBody() throws Exception {
        launch();
        Server server = new Server();
        // The id 1 is what luaGets matches the reply by; the null chunk means a GET carries no
        // body.
        LuaCall.async_call("HTTP_GET", 1, request(server.url + "/a", "{headers:{'X-Test':'yes'}}"), null);
        EjoySDK.LuaCallbackAction reply = luaGets("ASYNC_CALL", 1);
        JSONObject status = new JSONObject(reply.msg);
        assertEquals(200, status.getInt("status"));
        // The body "hello" is 5 bytes, so the server's Content-length is "5"; the key is looked up
        // with exactly the casing the reply carries.
        assertEquals("5", status.getJSONObject("headers").getString("Content-length"));
        assertEquals("hello", new String(reply.chunk));
        assertEquals("yes", server.header);
        // No User-Agent was given in params.headers, so the client's default is sent.
        assertEquals(HttpClient.DEFAULT_USER_AGENT, server.userAgent);
        LuaCall.async_call("HTTP_GET", 2, request(server.url + "/a", "{headers:{'User-Agent':'lua'}}"), null);
        luaGets("ASYNC_CALL", 2);
        assertEquals("lua", server.userAgent);
        // This request has no params key at all and still succeeds.
        LuaCall.async_call("HTTP_GET", 9, "{url:'" + server.url + "/n'}", null);
        assertEquals(200, reply(9).getInt("status"));
    }

    @Test
    public void postSendsTheChunkWithItsContentType() throws Exception {
        launch();
        Server server = new Server();
        // For POST the Content-Type sits directly in params, and the byte chunk becomes the
        // request body.
        LuaCall.async_call("HTTP_POST", 3, request(server.url + "/p", "{'Content-Type':'text/plain'}"), "body!".getBytes());
        assertEquals(200, reply(3).getInt("status"));
        assertEquals("POST", server.method);
        assertEquals("text/plain", server.contentType);
        assertEquals("body!", new String(server.body));
    }

    @Test
    public void downloadWritesTheFileAndEndsProgressWithMinusOne() throws Exception {
        launch();
        Server server = new Server();
        File file = new File(EjoySDK.getInstance().getCtx().getCacheDir(), "dl.txt");
        LuaCall.async_call("HTTP_GET", 4, request(server.url + "/f", "{file:'" + file + "'}"), null);
        // drain keeps every callback in lua without removing any, so lua ends up as the full
        // ordered history; a received of -1 marks the end of the download.
        until(() -> drain().stream().anyMatch(a -> a.msg.contains("\"received\":-1")));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
        // The ASYNC_CALL reply is second to last, so the final -1 progress event comes after it.
        assertEquals("ASYNC_CALL", lua.get(lua.size() - 2).cb_type);
        assertEquals(200, new JSONObject(lua.get(lua.size() - 2).msg).getInt("status"));
        // The first queued callback is a progress event; it reports all 5 bytes of the 5-byte
        // body.
        JSONObject progress = new JSONObject(lua.get(0).msg);
        assertEquals("HTTP_EVENT", lua.get(0).cb_type);
        assertEquals(5, progress.getInt("received"));
        assertEquals(5, progress.getInt("total"));
        assertEquals(file.getPath(), progress.getString("file"));
    }

    @Test
    public void failuresReplyWithStatusAndLeaveNoFile() throws Exception {
        launch();
        Server server = new Server();
        LuaCall.async_call("HTTP_GET", 5, request(server.url + "/404", "{}"), null);
        EjoySDK.LuaCallbackAction missing = luaGets("ASYNC_CALL", 5);
        assertEquals(404, new JSONObject(missing.msg).getInt("status"));
        assertEquals("not found", new String(missing.chunk));

        // Binding port 0 picks a free port, and the socket closes when the try block ends, so a
        // connection to it is refused; status 0 then means no HTTP response came back.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LuaCall.async_call("HTTP_GET", 6, request("http://127.0.0.1:" + closedPort + "/", "{}"), null);
        assertEquals(0, reply(6).getInt("status"));

        // The file already exists with other content, so the assert below shows that a failed
        // download deletes the file rather than keeping the old bytes.
        File file = new File(EjoySDK.getInstance().getCtx().getCacheDir(), "old.txt");
        Files.write(file.toPath(), "old".getBytes());
        LuaCall.async_call("HTTP_GET", 7, request(server.url + "/404", "{file:'" + file + "'}"), null);
        assertEquals(404, reply(7).getInt("status"));
        luaGets("HTTP_EVENT", 7);
        assertFalse(file.exists());
    }

    @Test
    public void unwritableFileRepliesFileErrorWithoutARequest() throws Exception {
        launch();
        Server server = new Server();
        // The target directory does not exist, so the reply is status 0 with FILE_ERROR and a -1
        // progress event follows; server.method staying null shows that no request reached the
        // server.
        LuaCall.async_call("HTTP_GET", 8, request(server.url + "/f", "{file:'/no/such/dir/x'}"), null);
        JSONObject reply = reply(8);
        assertEquals(0, reply.getInt("status"));
        assertEquals("FILE_ERROR", reply.getString("message"));
        assertEquals(-1, new JSONObject(luaGets("HTTP_EVENT", 8).msg).getInt("received"));
        assertNull(server.method);
    }
}
