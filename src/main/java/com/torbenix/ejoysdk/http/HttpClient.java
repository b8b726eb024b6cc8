/*
 * Performs one blocking HTTP request per call with HttpURLConnection and reports progress through
 * the handler in a fixed order: onStart, then the body write for POST and PUT, then
 * processResponse and onFinish. Any IOException along the way goes to onFailure instead. Per-call
 * keys in params override the static defaults, and the connection is disconnected in the finally
 * block whether or not the request succeeded.
 */
package com.torbenix.ejoysdk.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class HttpClient {
    /**
     * Process-wide defaults in milliseconds. Changing them affects every later request that does
     * not set the same key in params.
     */
    public static int connectionTimeout = 20000;
    public static int dataRetrievalTimeout = 20000;
    public static boolean followRedirects = true;
    public static final String DEFAULT_USER_AGENT = "EjoySDK-http-client";

    public void request(HttpRequestMethod method, String url,final JSONObject params , byte[] content, HttpResponseHandler handler) {
        HttpURLConnection urlConnection = null;
        try {
            URL resourceUrl = new URL(url);
            urlConnection = (HttpURLConnection) resourceUrl.openConnection();
            // For example, params {"connectionTimeout":5000} gives a 5 s connect timeout, and if
            // the key is absent the 20000 ms default applies.
            urlConnection.setConnectTimeout(params.optInt("connectionTimeout", connectionTimeout));
            urlConnection.setReadTimeout(params.optInt("dataRetrievalTimeout", dataRetrievalTimeout));
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(params.optBoolean("followRedirects",followRedirects));
            urlConnection.setRequestMethod(method.toString());
            urlConnection.setDoInput(true);
            addHeaders(urlConnection,params.optJSONObject("headers"));
            // onStart runs before any body is written, while request properties can still be
            // changed.
            handler.onStart(urlConnection);
            if (method == HttpRequestMethod.POST || method == HttpRequestMethod.PUT) {
                urlConnection.setDoOutput(true);
                // Content-Type comes from the top level of params, not from "headers" (addHeaders
                // skips it there). If the key is absent, org.json optString yields "".
                urlConnection.setRequestProperty("Content-Type",params.optString("Content-Type"));
                urlConnection.setRequestProperty("Content-Length", Long.toString(content.length));
                // Fixed-length streaming sends exactly content.length bytes with no buffering, so
                // the write below must supply that many bytes.
                urlConnection.setFixedLengthStreamingMode(content.length);
                OutputStream os = urlConnection.getOutputStream();
                os.write(content);
            }
            handler.processResponse(urlConnection);
            handler.onFinish(urlConnection);
        } catch (IOException e) {
            handler.onFailure(e);
        }finally {
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
    }

    /**
     * Copies every header except Content-Type and adds the default User-Agent only when headers
     * does not name one. For example, {"User-Agent":"x"} keeps "x", while null or {} sends
     * EjoySDK-http-client.
     */
    private void addHeaders(URLConnection urlConnection,JSONObject headers){
        boolean uaFlag=false;
        if(headers!=null) {
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                String value = headers.optString(name);
                if (value != null && !name.equals("Content-Type")) {
                    urlConnection.setRequestProperty(name, value);
                }
                if (name.equals("User-Agent")) {
                    uaFlag=true;
                }
            }
        }
        if(!uaFlag) {
            urlConnection.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
        }
    }
}
