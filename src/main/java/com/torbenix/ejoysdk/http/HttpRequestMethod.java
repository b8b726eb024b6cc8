package com.torbenix.ejoysdk.http;

/**
 * The request method HttpClient sends; its name is the HTTP method.
 */
public enum HttpRequestMethod {
    /**
     * The names are sent as the method, so they must stay upper case.
     */
    GET,
    POST,
    PUT
}
