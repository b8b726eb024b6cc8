/*
 * Sends HTTP requests for the game and reports results back through the activity's view, keyed by
 * the caller's cbid. HttpGet, HttpPost and HttpDownload run asynchronously with AsyncHttpClient
 * and call onCallbackSuccess, onCallbackFail or onCallbackProgress. HttpPostBinary and
 * HttpPostFile are static and block the calling thread; they ignore the response and report
 * failure only by throwing. The context is a static field set by each constructor, and the
 * callbacks cast it to LRMainActivity, so an instance must be built with that activity before an
 * asynchronous call completes.
 */
package com.torbenix.lr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Http {
	
	/**
	 * Shared by all instances; the most recent constructor call sets it.
	 */
	private static Context mContext;
	
	protected static String MIME_BINARY = "binary/octet-stream";
	/**
	 * Milliseconds, used by the blocking posts as connect and socket-read timeouts.
	 */
	protected static int connection_timeout = 10000;
	private static int socket_timeout = 10000;
	
	public Http(Context pContext) {
		mContext = pContext;
	}
	
	public void OpenUrl(final String url){

		// Passes the URL to an app that handles the VIEW action for it.
		Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
		mContext.startActivity(browserIntent);
	}
	
	/**
	 * Each call builds a new client. On failure the HTTP status code is reported as text.
	 */
	public void HttpGet(final int cbid, final String url){
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(url, new AsyncHttpResponseHandler() {
		    @Override
			public void onSuccess(String response) {
		    	LRMainActivity activity = (LRMainActivity)mContext;
                activity.mView.onCallbackSuccess(cbid, response);
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Throwable error,
		        String content) {
		    	LRMainActivity activity = (LRMainActivity)mContext;
                activity.mView.onCallbackFail(cbid, String.valueOf(statusCode));
		    }
		    
		});
	}

    /**
     * Sends data as a UTF-8 JSON body and asks for JSON back. If building the entity throws, the
     * trace is printed and no callback is made for cbid.
     */
    public void HttpPost(final int cbid, String url, String data) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.addHeader("Accept", "application/json");
        try {
            StringEntity se = new StringEntity(data, "UTF-8");
            client.post(mContext, url, se, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    Log.w("===ejoy===", "post success!!!!");
                    LRMainActivity activity = (LRMainActivity) mContext;
                    activity.mView.onCallbackSuccess(cbid, response);
                }

                @Override
                public void onFailure(int statusCode, Throwable error,
                                      String content) {
                    Log.w("===ejoy===", "post fail!!!!");
                    LRMainActivity activity = (LRMainActivity) mContext;
                    activity.mView.onCallbackFail(cbid, String.valueOf(statusCode));
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the server answers, with 10 s connect and read timeouts; errors reach the
     * caller as exceptions.
     */
    public static void HttpPostBinary(String url, byte[] data) throws ClientProtocolException, IOException{
		DefaultHttpClient dhc = new DefaultHttpClient();
		HttpPost hp = new HttpPost(url);
		HttpParams params = hp.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connection_timeout);
		HttpConnectionParams.setSoTimeout(params, socket_timeout);
		ByteArrayEntity bae = new ByteArrayEntity(data);
		hp.setEntity(bae);
		dhc.execute(hp);
		// Closes the client's connections after the request.
		dhc.getConnectionManager().shutdown();
    }

    public static void HttpPostFile(String url, File file) throws ClientProtocolException, IOException{
        DefaultHttpClient dhc = new DefaultHttpClient();
        HttpPost hp = new HttpPost(url);
        HttpParams params = hp.getParams();
        HttpConnectionParams.setConnectionTimeout(params, connection_timeout);
        HttpConnectionParams.setSoTimeout(params, socket_timeout);
        // Sends the file's contents as the body, with MIME_BINARY as its content type.
        FileEntity fileEntity = new FileEntity(file, MIME_BINARY);
        hp.setEntity(fileEntity);
        dhc.execute(hp);
        dhc.getConnectionManager().shutdown();
    }

	/**
	 * Saves the response body to the file at path. Success reports the status code as text,
	 * failure reports the error's message, and progress calls report the bytes written so far.
	 */
	public void HttpDownload(final int cbid, final String url, final String path){
		AsyncHttpClient client = new AsyncHttpClient();  
		client.get(url, new FileAsyncHttpResponseHandler(new File(path)) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				LRMainActivity activity = (LRMainActivity)mContext;
                activity.mView.onCallbackSuccess(cbid, String.valueOf(statusCode));
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				LRMainActivity activity = (LRMainActivity)mContext;
                activity.mView.onCallbackFail(cbid, error.getMessage());
			}
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				LRMainActivity activity = (LRMainActivity)mContext;
                // Fraction is bytesWritten over totalSize, for example 512/2048 gives 0.25. An
                // unknown size (not positive) gives 0.
                activity.mView.onCallbackProgress(cbid, String.format("%d/%d", bytesWritten, totalSize), totalSize > 0 ? bytesWritten / (float) totalSize : 0);
			}
		});
	} 
}
