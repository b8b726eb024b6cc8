/*
 * Contract for login results: a success carries a UserInfo, while a failure or logout carries the
 * SDK name, and a failure also carries an AUTH_ERROR kind.
 */
package com.torbenix.unisdk;

import org.json.JSONObject;

public interface AuthListener {
    enum AUTH_ERROR
    {
        AUTH_FAIL,
        AUTH_CANCEL,
        AUTH_NETWORK_ERROR,
        AUTH_PARAMS_ERROR,
        AUTH_UNKNOWN_ERROR
    }
    void onLoginSuccess(UserInfo data, JSONObject extInfo);
    void onLoginFailure(String sdkName, AUTH_ERROR error, String extInfo, JSONObject extension);
    void onLogout(String sdkName, JSONObject extInfo);
}
