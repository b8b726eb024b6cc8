/*
 * Deep-link activity that, after the base IGAWorks deep-link setup, registers a deferred-link
 * listener with IgawCommon. Each deep link string the listener receives is logged and then opened
 * as a browsable VIEW intent started from this activity.
 */
package com.torbenix.unisdk_adapter.igaworks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.igaworks.IgawDefaultDeeplinkActivity;
import com.igaworks.interfaces.DeferredLinkListener;

public class EjoyIgawDeeplinkActivity extends IgawDefaultDeeplinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The listener is registered against the application context on each onCreate, but its
        // callback calls startActivity on this activity instance.
        IgawCommon.setDeferredLinkListener(this.getApplicationContext(), new DeferredLinkListener() {
            @Override
            public void onReceiveDeeplink(String s) {
                try {
                    Log.i("IGAWORKS", "Facebook Deeplink: " + s);

                    // Open the received deep link URI in a browsable view intent
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // With the BROWSABLE category, only activities that declare BROWSABLE in their
                    // intent filters can resolve the intent.
                    i.addCategory(Intent.CATEGORY_BROWSABLE);

                    i.setData(Uri.parse(s));

                    startActivity(i);

                } catch (Exception e) {
                    // Failures such as no activity resolving the intent are printed and swallowed,
                    // so nothing propagates back into the SDK callback.
                    e.printStackTrace();
                }
            }
        });
    }
}
