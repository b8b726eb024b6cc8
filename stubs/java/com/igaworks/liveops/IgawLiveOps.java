package com.igaworks.liveops;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;

/*
 * Stand-in for the IGAWorks analytics SDK, which is not served here: a plain analytics stand-in
 * with only the members the Igaworks adapter calls. It sends nothing anywhere; each call is logged
 * with its values through android.util.Log, tag "IGAW".
 */
public class IgawLiveOps {
    public static void initialize(Context context) {
        Log.d(IgawCommon.TAG, "LiveOps initialize");
    }

    /**
     * No popup server is reached, so no resource is ever received.
     */
    public static void requestPopupResource(Context context, LiveOpsPopupResourceEventListener listener) {
        Log.d(IgawCommon.TAG, "LiveOps requestPopupResource");
        listener.onReceiveResource(false);
    }

    public static void resume(Activity activity) {
        Log.d(IgawCommon.TAG, "LiveOps resume");
    }

    public static void showPopUp(Activity activity, String popupKey, Object listener) {
        Log.d(IgawCommon.TAG, "LiveOps showPopUp " + popupKey);
    }
}
