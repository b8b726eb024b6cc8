/*
 * Receives the init outcome, and also the asynchronous call results and events that SDKs forward.
 */
package com.torbenix.unisdk;

public interface InitCallback {
    void onInitSuccess();
    void onInitFailure(String msg);
    void onAsyncCallResult(String channelId, String callType, int cbID, String json, byte[] chunk);
    void onEvent(String channelId, String type, String json, byte[] chunk);
}
