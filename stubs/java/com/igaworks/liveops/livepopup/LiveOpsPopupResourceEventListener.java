package com.igaworks.liveops.livepopup;

/*
 * Stand-in for the IGAWorks analytics SDK, which is not served here: a plain analytics stand-in
 * with only the members the Igaworks adapter calls. It sends nothing anywhere; each call is logged
 * with its values through android.util.Log, tag "IGAW".
 */
public interface LiveOpsPopupResourceEventListener {
    void onReceiveResource(boolean isReceive);
}
