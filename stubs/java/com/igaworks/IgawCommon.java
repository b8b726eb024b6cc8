package com.igaworks;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.igaworks.interfaces.DeferredLinkListener;

/*
 * Stand-in for the IGAWorks analytics SDK, which is not served here: a plain analytics stand-in
 * with only the members the Igaworks adapter calls. It sends nothing anywhere; each call is logged
 * with its values through android.util.Log, tag "IGAW".
 */
public class IgawCommon {
    public static final String TAG = "IGAW";

    public static void setUserId(Context context, String userId) {
        Log.d(TAG, "setUserId " + userId);
    }

    public static void startSession(Activity activity) {
        Log.d(TAG, "startSession " + activity.getClass().getSimpleName());
    }

    public static void endSession() {
        Log.d(TAG, "endSession");
    }

    public static void protectSessionTracking(Activity activity) {
        Log.d(TAG, "protectSessionTracking " + activity.getClass().getSimpleName());
    }

    /**
     * Hands the link the deep-link activity was opened with to the listener.
     */
    public static void setDeferredLinkListener(Context context, DeferredLinkListener listener) {
        String link = IgawDefaultDeeplinkActivity.link;
        Log.d(TAG, "setDeferredLinkListener " + link);
        if (link != null) {
            listener.onReceiveDeeplink(link);
        }
    }
}
