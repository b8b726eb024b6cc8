/*
 * Wraps a Context to answer queries about battery, device id, network type, carrier name and
 * locale, to run a shell command, and to set window brightness. The battery level is the only
 * state: the receiver writes it and getBattery reads it, so it reads 0 until the first broadcast
 * arrives. setScreenBrightness casts the context to Activity, so it needs an object built with
 * one.
 */
package com.torbenix.lr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Device facts the engine asks for through AndroidHelper.
 */
public class DeviceInfo {

	private final Context mContext;
	/**
	 * Charge in percent, from the latest battery broadcast.
	 */
	private int mBattery = 0;

	/**
	 * LRMainActivity registers this for ACTION_BATTERY_CHANGED.
	 */
	public BroadcastReceiver mBatteryReciver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (scale > 0) {
				// Scaled to percent: level 45 of scale 50 gives 45 * 100 / 50 = 90. Integer
				// division drops any fraction, and a non-positive scale keeps the previous value.
				mBattery = level * 100 / scale;
			}
		}
	};

	public DeviceInfo(Context pContext) {
		mContext = pContext;
	}

	public int getBattery() {
		return mBattery;
	}

	public String getDeviceID() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns the command's standard output, or "" when it cannot run.
	 */
	public String runCmd(String cmd) {
		try {
			Process process = Runtime.getRuntime().exec(cmd);
			InputStream input = process.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			input.close();
			// Standard output is read to its end before waiting, so the method returns only once
			// the process has exited; the exit code is not checked.
			process.waitFor();
			return output.toString("UTF-8");
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * "wifi", "mobile" or "none".
	 */
	public String getNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected type other than Wi-Fi, ethernet included, is reported as "mobile".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public String getProviderName() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	/**
	 * language_COUNTRY, e.g. "en_US".
	 */
	public String getDefaultLanguage() {
		return Locale.getDefault().toString();
	}

	/**
	 * value is on Android's system brightness scale, 0 to 255.
	 */
	public void setScreenBrightness(final int value) {
		final Activity activity = (Activity) mContext;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				// screenBrightness takes 0 to 1, so 255 maps to 1.0 and 128 to about 0.5; the
				// change is posted to the UI thread because window attributes belong to it.
				lp.screenBrightness = value / 255.0f;
				activity.getWindow().setAttributes(lp);
			}
		});
	}
}
