/*
 * Runs the inherited blocking request on a cached thread pool, so request returns at once and
 * every handler callback runs on a pool thread instead of the caller's.
 */
package com.torbenix.ejoysdk.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AsyncHttpClient extends HttpClient{
    private final ExecutorService threadPool=Executors.newCachedThreadPool();

    @Override
    public void request(final HttpRequestMethod method, final String url,final JSONObject params , final byte[] content, final HttpResponseHandler handler) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The qualified super call is needed because a plain request(...) here would
                // re-enter this override and post to the pool again without end.
                AsyncHttpClient.super.request(method,url,params,content,handler);
            }
        });

    }
}
