/*
 * A permission check is answered in one of three ways. A granted permission is answered at once. A
 * denial is also immediate when the caller turned the system dialog off or the user chose never to
 * be asked. Otherwise the answer comes from the next onResume after the dialog was shown. Pending
 * calls sit in the shared waiting map, guarded by its own lock, from checkPermission until
 * onResume drains it. Every reply is {succ, code}.
 */
package com.torbenix.ejoysdk.grant;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.torbenix.ejoysdk.EjoyPermissionHelper;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CHECK_PERMISSION for script callers. When the system dialog is shown the reply waits: the
 * dialog pauses the activity, and the next onResume answers as the permission then stands.
 */
public class GrantDelegate {
	/**
	 * cbid -> permission asked for, waiting for the system dialog to close.
	 */
	private static final Map<Integer, String> waiting = new LinkedHashMap<>();

	public static void checkPermission(int cbid, JSONObject params) {
		Activity activity = EjoySDK.getInstance().getCtx();
		String permission = params.optString("permission");
		if (EjoyPermissionHelper.checkPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			reply(cbid, true, "PERMISSION_GRANTED");
		} else if (!params.optBoolean("show_permission_request", true)) {
			reply(cbid, false, "PERMISSION_DENIED");
		} else if (EjoyPermissionHelper.requestPermission(activity, permission) == EjoyPermissionHelper.PERMISSION_STATE_SHOW_REQ) {
			synchronized (waiting) {
				waiting.put(cbid, permission);
			}
		} else {
			reply(cbid, false, "PERMISSION_REQUEST_NEVER_SHOW");
		}
	}

	public static void onResume() {
		Map<Integer, String> answered;
		synchronized (waiting) {
			// Copying and clearing under the lock lets the replies go out without holding it; a
			// check added after the clear waits for the following resume.
			answered = new LinkedHashMap<>(waiting);
			waiting.clear();
		}
		Activity activity = EjoySDK.getInstance().getCtx();
		for (Map.Entry<Integer, String> entry : answered.entrySet()) {
			boolean granted = EjoyPermissionHelper.checkPermission(activity, entry.getValue()) == PackageManager.PERMISSION_GRANTED;
			reply(entry.getKey(), granted, granted ? "PERMISSION_GRANTED" : "PERMISSION_DENIED");
		}
	}

	private static void reply(int cbid, boolean succ, String code) {
		JSONObject resp = new JSONObject();
		try {
			resp.put("succ", succ);
			resp.put("code", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LuaCall.onAsyncCallResponse(cbid, resp, null);
	}
}
