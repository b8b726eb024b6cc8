package com.igaworks;

import android.app.Activity;
import android.os.Bundle;

/*
 * Stand-in for the IGAWorks analytics SDK, which is not served here: a plain analytics stand-in
 * with only the members the Igaworks adapter calls. It sends nothing anywhere; each call is logged
 * with its values through android.util.Log, tag "IGAW".
 */
public class IgawDefaultDeeplinkActivity extends Activity {
    /**
     * The link the activity was last opened with.
     */
    static String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        link = getIntent().getDataString();
    }
}
