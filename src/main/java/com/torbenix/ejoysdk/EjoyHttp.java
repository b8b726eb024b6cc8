/*
 * Passes Lua's HTTP GET and POST requests to one shared AsyncHttpClient and routes each result
 * back by cbid. When params carry a "file" path, EjoyFileHttpHandler writes the body to that file.
 * It also sends HTTP_EVENT progress callbacks, then a final event with received -1. Without a
 * "file" path, EjoyHttpHandler returns the body as the response chunk. Both handlers report the
 * status and headers as JSON, and failures without an HTTP response report status 0.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.http.AsyncHttpClient;
import com.torbenix.ejoysdk.http.FileHttpResponseHandler;
import com.torbenix.ejoysdk.http.HttpRequestMethod;
import com.torbenix.ejoysdk.http.HttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoyHttp {
	
	public static String TAG = "EJOY HTTP";
	public static String HTTP_EVENT= "HTTP_EVENT";
	private static AsyncHttpClient clientInstance = null;			
	public static void get(int cbid, JSONObject req , byte[] chunk) {
		AsyncHttpClient client = getConfigedClient();
		String url = req.optString("url");
		JSONObject params = req.optJSONObject("params");
		if (params == null) params = new JSONObject();
		
		// optString returns "" for a missing key, so an absent "file" selects the in-memory
		// handler.
		String file = params.optString("file");
		if ( file.equals("")){
			client.request(HttpRequestMethod.GET,  url, params, null, new EjoyHttpHandler(cbid));								
		}else{
			// A null result means testFile has already reported the error, so no request is sent.
			File f = testFile(file,cbid);
			if (f != null){
				client.request(HttpRequestMethod.GET, url, params, null, new EjoyFileHttpHandler(cbid, f));				
			}
		}		
	}
	
	
	public static void post(int cbid, JSONObject req, byte[] chunk) {
		AsyncHttpClient client = getConfigedClient();
		String url = req.optString("url");
		JSONObject params = req.optJSONObject("params");
		if (params == null) params = new JSONObject();
		String file = params.optString("file");		
		if ( file.equals("")){
			// Unlike get, post sends the Lua chunk as the request body along with params.
			client.request( HttpRequestMethod.POST, url, params , chunk, new EjoyHttpHandler (cbid));			
		}else{
			File f = testFile(file,cbid);
			if (f != null){
				client.request(HttpRequestMethod.POST, url, params, chunk, new EjoyFileHttpHandler(cbid, f));
			}			
		}
	}
	
	
	
	
	/**
	 * Keeps only the first value of each header; an entry that throws, such as one with an empty
	 * value list, is skipped silently.
	 */
	private static JSONObject headersToJson(Map<String ,List<String>> headers) {
		JSONObject ret = new JSONObject();
		if (headers != null) {
			for (Entry<String, List<String>> e : headers.entrySet()) {
				try {
					ret.put(e.getKey(), e.getValue().get(0));
				} catch (Exception err) {
				}
			}
		}
		return ret;
	}
	/**
	 * The client is created on first use and reused by every later request.
	 */
	private static AsyncHttpClient getConfigedClient() {
		if (clientInstance == null){
			clientInstance = new AsyncHttpClient ();
		}
		return clientInstance;
	}
	
	/**
	 * Checks that the path is writable by creating and then deleting the file. An existing file is
	 * not an error: createNewFile returns false and the delete removes it. On IOException it sends
	 * both a status-0 FILE_ERROR response and an HTTP_EVENT with received -1, so both Lua
	 * listeners see the request end.
	 */
	private static File testFile(String file, int cbid){
		File f = new File(file);
		try {
			f.createNewFile();
			f.delete();
		} catch( IOException e ) {
			e.printStackTrace();
			try {
				JSONObject resp = new JSONObject();
				resp.put("status", 0);
				resp.put("message", "FILE_ERROR");
				LuaCall.onAsyncCallResponse(cbid, resp, null);
				JSONObject event = new JSONObject();
				event.put("file", f.getPath());
				event.put("received", -1);
				EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, cbid, event, null);
			} catch (JSONException e1) {
			}
			return null;
		}
		return f;
	}
	
	
	static class EjoyHttpHandler extends HttpResponseHandler {
		
		private int cbid;

		public EjoyHttpHandler(int cbid) {
			this.cbid = cbid;
		}

		public void onSuccess(int statusCode, Map<String, List<String>> headers,
				byte[] responseBody) {
			try {
				JSONObject resp = new JSONObject();
				resp.put("status", statusCode);
				resp.put("headers", headersToJson(headers));
				LuaCall.onAsyncCallResponse(cbid, resp, responseBody);
			} catch (JSONException e) {
			}
		}

		public void onFailure(int statusCode, Map<String, List<String>> headers,
				byte[] responseBody) {
			try {
				JSONObject resp = new JSONObject();
				resp.put("status", statusCode);
				resp.put("headers", headersToJson(headers));
				LuaCall.onAsyncCallResponse(cbid, resp, responseBody);
			} catch (JSONException e) {
			}
		}

		/**
		 * Status 0 marks a failure that produced no HTTP response.
		 */
		@Override
		public void onFailure(Throwable error) {
			try {
				JSONObject resp = new JSONObject();
				resp.put("status", 0);
				LuaCall.onAsyncCallResponse(cbid, resp, null);
			} catch (JSONException e) {
			}
		}
	}
	
	static class EjoyFileHttpHandler extends FileHttpResponseHandler{

		private int cbid;
		
		public EjoyFileHttpHandler(int cbid, File file) {
			super(file);
			this.cbid = cbid;
		}
		
		@Override
		public void onSuccess(int statusCode, Map<String, List<String>> headers, File file) {
			try {
				JSONObject resp = new JSONObject();
				resp.put("status", statusCode);
				resp.put("headers", headersToJson(headers)); 
				LuaCall.onAsyncCallResponse(cbid, resp, null);
				// The response goes out before the final progress event, with received -1.
				sendProgressFinished();
			} catch (JSONException e) {
			}
		}
		@Override
		public void onFailure(int statusCode, Map<String, List<String>> headers,
				File file) {
			try {
				JSONObject resp = new JSONObject();
				resp.put("status", statusCode);
				resp.put("headers", headersToJson(headers));
				LuaCall.onAsyncCallResponse(cbid, resp, null);
				sendProgressFinished();
				// The partly written file is removed on failure; file is the field inherited from
				// FileHttpResponseHandler.
				this.file.delete();
			} catch (JSONException e) {
			}
		}
		
		@Override
		public void onFailure(Throwable throwable){
			try {
				JSONObject resp = new JSONObject();
				resp.put("status", 0);
				LuaCall.onAsyncCallResponse(cbid, resp, null);
				sendProgressFinished();
		    	this.file.delete();
		    } catch (JSONException e1) {
		    	e1.printStackTrace();
		    }
		}
		
		@Override
		public void onProgressChanged(long bytesReceived, long totalBytes) {
			try {
				JSONObject resp = new JSONObject();
				resp.put("file", file.getPath());
				resp.put("received", bytesReceived);
				resp.put("total", totalBytes);
				EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, cbid, resp, null);
			} catch (JSONException e) {
			}
		}
		
		private void sendProgressFinished(){
			try {
				JSONObject resp = new JSONObject();
				resp.put("file", file.getPath());
				// A received value of -1 marks the end of a transfer, the same value testFile uses
				// on error.
				resp.put("received", -1);
				EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, cbid, resp, null);
			} catch (JSONException e) {
			}
		}
	}
}
