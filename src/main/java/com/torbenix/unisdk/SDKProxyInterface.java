/*
 * Contract each SDK adapter implements so that SDKProxy can load it by class name and initialize
 * it with its config's "meta" object. SDKProxy then passes activity events to it and routes
 * account, payment and json calls to it by name.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * SDK代理接口,所有的SDK代理都要继承此接口
 */

public interface SDKProxyInterface {
    /**
     * Must be unique across loaded adapters; SDKProxy fails init on a repeated name and routes
     * every call by this name.
     */
    String getSDKName();

    void init(final Activity activity, JSONObject sdkCfg, InitCallback cb);

    void onCreate(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    /**
     * When SDKProxy routes a result by call id, requestCode is the single-digit sub code;
     * otherwise it is the raw code.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);

    void setAuthListener(Activity activity, AuthListener listener);

    void setPayListener(Activity activity, PayListener listener);

    void jsonCast(String callType, String json, byte[] chunk);

    void jsonAsyncCall(String callType, int cbID, String json, byte[] chunk);

    String jsonSyncCall(String callType, String json, byte[] chunk);

    void login(Activity activity, JSONObject extParams);

    void logout(Activity activity, JSONObject extParams);

    void pay(Activity activity, String orderId, JSONObject order);

}
