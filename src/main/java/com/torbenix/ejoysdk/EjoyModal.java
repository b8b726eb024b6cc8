/*
 * Builds a non-cancelable alert from the caller's title, message and button labels, and answers
 * the async call cbid with the zero-based index of the button pressed. Each button gets its own
 * listener holding its index, so the reply does not depend on which dialog slot Android reports.
 */
package com.torbenix.ejoysdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A modal dialog for script callers; the reply names the position in "buttons" of the button
 * pressed.
 */
public class EjoyModal {

	public static void open(final int cbid, JSONObject params, byte[] chunk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(EjoySDK.getInstance().getCtx());
		builder.setTitle(params.optString("title"));
		builder.setMessage(params.optString("message"));
		builder.setCancelable(false);
		JSONArray buttons = params.optJSONArray("buttons");
		// Android alerts have three button slots (positive, negative, neutral), so labels past the
		// third are ignored, and a missing array gives a dialog with no buttons.
		int count = buttons == null ? 0 : Math.min(buttons.length(), 3);
		for (int i = 0; i < count; i++) {
			final int index = i;
			DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					JSONObject resp = new JSONObject();
					try {
						resp.put("index", index);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					LuaCall.onAsyncCallResponse(cbid, resp, null);
				}
			};
			String label = buttons.optString(i);
			if (i == 0) {
				builder.setPositiveButton(label, onclick);
			} else if (i == 1) {
				builder.setNegativeButton(label, onclick);
			} else {
				builder.setNeutralButton(label, onclick);
			}
		}
		builder.show();
	}
}
