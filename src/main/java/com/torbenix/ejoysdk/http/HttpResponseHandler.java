package com.torbenix.ejoysdk.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Driven by HttpClient: onStart before the body is written, processResponse once it is sent, then
 * onFinish. A 2xx status goes to onSuccess, any other to onFailure with the error body; a failure
 * with no response goes to onFailure(Throwable).
 */
public abstract class HttpResponseHandler {

    /**
     * No-op defaults; override only what is needed.
     */
    public void onStart(HttpURLConnection urlConnection) {
    }

    public void onFinish(HttpURLConnection urlConnection) {
    }

    public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
    }

    public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
    }

    /**
     * The only abstract method: every handler must deal with a request that got no response.
     */
    public abstract void onFailure(Throwable error);

    public void processResponse(HttpURLConnection urlConnection) throws IOException {
        int statusCode = urlConnection.getResponseCode();
        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        if (isSuccess(statusCode)) {
            // The whole body is held in memory; FileHttpResponseHandler streams to a file instead.
            onSuccess(statusCode, headers, readAll(urlConnection.getInputStream()));
        } else {
            // getErrorStream is null when the error has no body; readAll turns that into an empty
            // array.
            onFailure(statusCode, headers, readAll(urlConnection.getErrorStream()));
        }
    }

    protected static boolean isSuccess(int statusCode) {
        // Only 2xx counts: a redirect or 304 goes to onFailure.
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * A missing stream (an error status without a body) reads as no bytes.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (input != null) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            input.close();
        }
        return output.toByteArray();
    }
}
