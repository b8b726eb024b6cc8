/*
 * Reads device memory, screen metrics, the GL ES version and the secure device id into small JSON
 * objects, and starts a view intent for a URL. getMemory works on the activity it is given, while
 * the other methods use the SDK's activity. Only openUrl reads its params, taking "url". A failed
 * put is printed, and the object is returned as far as it was filled.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * System facts for script callers.
 */
public class EjoySysinfo {

	public static JSONObject getMemory(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// getMemoryInfo fills the passed object in place; totalMem, availMem and threshold are in
		// bytes.
		am.getMemoryInfo(info);
		JSONObject ret = new JSONObject();
		try {
			ret.put("total", info.totalMem);
			ret.put("avail", info.availMem);
			ret.put("threshold", info.threshold);
			ret.put("low", info.lowMemory);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static JSONObject getScreen(JSONObject params, byte[] chunk) {
		DisplayMetrics metrics = new DisplayMetrics();
		// Width and height are pixels of the default display; density is the scale factor, e.g.
		// 2.0 for a densityDpi of 320 against the 160 baseline.
		EjoySDK.getInstance().getCtx().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		JSONObject ret = new JSONObject();
		try {
			ret.put("width", metrics.widthPixels);
			ret.put("height", metrics.heightPixels);
			ret.put("density", metrics.density);
			ret.put("dpi", metrics.densityDpi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static JSONObject getOpenGLInfo(JSONObject params, byte[] chunk) {
		ActivityManager am = (ActivityManager) EjoySDK.getInstance().getCtx().getSystemService(Context.ACTIVITY_SERVICE);
		JSONObject ret = new JSONObject();
		try {
			ret.put("version", am.getDeviceConfigurationInfo().getGlEsVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * No ad service runs here, so the device identifier stands for the advertising id.
	 */
	public static JSONObject idfa(JSONObject params, byte[] chunk) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("idfa", Settings.Secure.getString(EjoySDK.getInstance().getCtx().getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static void openUrl(JSONObject params, byte[] chunk) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params.optString("url")));
		EjoySDK.getInstance().getCtx().startActivity(intent);
	}
}
