/*
 * Receives a payment's outcome by channel and order id; failures carry PAY_ERROR, whose only value
 * is PAY_FAIL.
 */
package com.torbenix.unisdk;

import org.json.JSONObject;

public interface PayListener {
    enum PAY_ERROR
    {
        PAY_FAIL
    }
    void onSuccess(String channel, String orderId, JSONObject ext);
    void onFailure(String channel, String orderId, PAY_ERROR error, String msg, JSONObject ext);
}
