package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

/**
 * Runtime permission checks and requests for the script SDK.
 */
public class EjoyPermissionHelper {
	/**
	 * Request code of the permission requests; no activity result code (-1, 0, 1) uses it.
	 */
	public static final int REQUEST_PERMISSION_CODE = 2606;
	/**
	 * The system permission dialog was shown.
	 */
	public static final int PERMISSION_STATE_SHOW_REQ = 1;
	/**
	 * The user chose never to be asked again, so the system shows nothing.
	 */
	public static final int PERMISSION_STATE_NEVER_SHOW = 2;

	/**
	 * Name of the preferences file that records, per permission name, that it has been requested
	 * before.
	 */
	private static final String PREFS = "ejoy_permission_asked";

	/**
	 * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
	 */
	public static int checkPermission(Activity activity, String permission) {
		return ActivityCompat.checkSelfPermission(activity, permission);
	}

	/**
	 * "Asked before" is kept in SharedPreferences: once asked, a false rationale means the user
	 * chose never to be asked again.
	 */
	public static int requestPermission(Activity activity, String permission) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, 0);
		// The rationale flag is false both before the first request and after "never ask again";
		// the stored flag tells the two apart.
		if (prefs.getBoolean(permission, false)
				&& !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
			return PERMISSION_STATE_NEVER_SHOW;
		}
		// The flag is written before the request, so the next call treats this permission as asked
		// even if the dialog is dismissed.
		prefs.edit().putBoolean(permission, true).commit();
		ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSION_CODE);
		return PERMISSION_STATE_SHOW_REQ;
	}

	public static void gotoAppSettings(Context context) {
		// The data is "package:" plus this app's package name, which opens this app's own details
		// page.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null));
		context.startActivity(intent);
	}
}
