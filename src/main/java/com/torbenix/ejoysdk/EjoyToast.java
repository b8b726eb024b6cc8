/*
 * Shows the caller's "text" in a short toast on the SDK's activity, returning nothing.
 */
package com.torbenix.ejoysdk;

import android.widget.Toast;

import org.json.JSONObject;

public class EjoyToast {
	public static void open(JSONObject params, byte[] chunk) {
		Toast.makeText(EjoySDK.getInstance().getCtx(), params.optString("text"), Toast.LENGTH_SHORT).show();
	}
}
