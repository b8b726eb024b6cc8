package com.torbenix.lr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.unisdk.SDKProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Shared by the job tests: launch the activity, wait for the GL thread, read the engine's log, serve HTTP. */
public class TestSupport {
    /**
     * Callbacks drained from the SDK, in arrival order. luaGets removes each match, so a callback
     * is consumed only once.
     */
    public static final List<EjoySDK.LuaCallbackAction> lua = new ArrayList<>();

    /** The GL view of the latest launch. */
    public static LRGLSurfaceView view;

    public static LRMainActivity launch() {
        return launch(new Intent()).get();
    }

    /** Starts the app as in a new process: the process-wide singletons are made anew. */
    public static ActivityController<LRMainActivity> launch(Intent intent) {
        // Static state survives between tests in this JVM and is reset here. Clearing _sdkProxy
        // makes the next use create a new proxy.
        lua.clear();
        LRMainActivity.mTextFieldMgr = null;
        try {
            Field proxy = SDKProxy.class.getDeclaredField("_sdkProxy");
            proxy.setAccessible(true);
            proxy.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // setup runs create, start and resume. gl() then waits for the GL thread's first queued
        // work.
        ActivityController<LRMainActivity> controller = Robolectric.buildActivity(LRMainActivity.class, intent).setup();
        view = controller.get().mView;
        gl();
        return controller;
    }

    /** Waits until everything queued on the GL thread so far has run (a stopped GL thread runs nothing). */
    public static void gl() {
        CountDownLatch latch = new CountDownLatch(1);
        view.queueEvent(latch::countDown);
        try {
            // The await result is ignored: after 2 s this returns even if the latch never counted
            // down.
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lines the engine stand-in logged. */
    public static List<String> engine() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lrgame")) lines.add(item.msg);
        return lines;
    }

    /** Runs the main looper until cond holds, failing after 10 s. */
    public static void until(BooleanSupplier cond) {
        // Deadline of 10 s. Each turn idles the main looper so posted work runs, then sleeps 10 ms
        // so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; engine saw " + engine() + ", Lua got " + lua.size());
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the engine stand-in to log this exact line. */
    public static void engineGets(String line) {
        until(() -> {
            // The GL thread is flushed only while the line is missing, so that queued calls can
            // reach the engine.
            if (!engine().contains(line)) gl();
            return engine().contains(line);
        });
    }

    /** Drains the SDK's callback queue into lua and waits for a callback of this type and id. */
    public static EjoySDK.LuaCallbackAction luaGets(String type, int cbid) {
        EjoySDK.LuaCallbackAction[] found = new EjoySDK.LuaCallbackAction[1];
        until(() -> {
            drain();
            for (EjoySDK.LuaCallbackAction a : lua) {
                if (a.cb_type.equals(type) && a.cbid == cbid) {
                    // Removing while iterating is fine because the loop returns at once.
                    lua.remove(a);
                    found[0] = a;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Moves what the SDK queued for Lua into lua, in order. */
    public static List<EjoySDK.LuaCallbackAction> drain() {
        // tick returns null once the queue is empty.
        for (EjoySDK.LuaCallbackAction a; (a = LuaCall.tick()) != null; ) lua.add(a);
        return lua;
    }

    /**
     * Plays a device's recorder: a sampling rate must be positive, prepare needs an output format,
     * and stop fails unless it is recording and something was recorded into the output file.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        public static DeviceRecorder latest;
        private boolean formatSet;

        @Implementation
        protected void setAudioSource(int source) {
            // The recorder that set an audio source last is kept for the tests to inspect.
            latest = this;
            super.setAudioSource(source);
        }

        @Implementation
        protected void setAudioSamplingRate(int rate) {
            if (rate <= 0) throw new IllegalArgumentException("Audio sampling rate is not positive");
            super.setAudioSamplingRate(rate);
        }

        @Implementation
        protected void setOutputFormat(int format) {
            formatSet = true;
            super.setOutputFormat(format);
        }

        @Implementation
        protected void prepare() {
            if (!formatSet) throw new IllegalStateException("prepare called in an invalid state");
            super.prepare();
        }

        @Implementation
        protected void stop() {
            // Stop succeeds only while recording and only if the output file is non-empty.
            if (getState() != STATE_RECORDING || new File(getOutputPath()).length() == 0) throw new RuntimeException("stop failed.");
            super.stop();
        }
    }

    public static JSONObject reply(int cbid) throws Exception {
        return new JSONObject(luaGets("ASYNC_CALL", cbid).msg);
    }

    /** A local HTTP server: a path holding "404" answers 404, any other 200 "hello"; it keeps the last request. */
    public static class Server {
        public final HttpServer http;
        public final String url;
        /**
         * volatile because the server thread writes these and the test thread reads them.
         */
        public volatile String method, contentType, userAgent, header;
        public volatile byte[] body;

        public Server() throws Exception {
            // Port 0 takes any free port on the loopback address. A backlog of 0 leaves the system
            // default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                method = exchange.getRequestMethod();
                contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                header = exchange.getRequestHeaders().getFirst("X-Test");
                // The whole body is read before the reply is sent, and kept for assertions.
                body = readAll(exchange.getRequestBody());
                boolean missing = exchange.getRequestURI().getPath().contains("404");
                byte[] out = (missing ? "not found" : "hello").getBytes();
                // The exact length is sent, so the client sees a Content-length of 5 for "hello".
                exchange.sendResponseHeaders(missing ? 404 : 200, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
            http.start();
            url = "http://127.0.0.1:" + http.getAddress().getPort();
        }
    }

    public static byte[] readAll(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads to the end of the stream. Any failure is rethrown unchecked.
            in.transferTo(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
