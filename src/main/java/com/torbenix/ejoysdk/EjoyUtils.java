/*
 * Lets Lua store strings in SharedPreferences: the service field names a private preferences file
 * and key names an entry in it. LuaCall's sync_call and invoke call the public JSON methods. These
 * read fields with optString, so a missing field becomes an empty string. The private helpers then
 * open the file through the EjoySDK singleton's activity and use commit, so each write finishes
 * before returning.
 */
package com.torbenix.ejoysdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoyUtils {

	/**
	 * Passes null as the default, so a missing key yields an empty object while a stored empty
	 * string yields {"value":""}. This lets Lua tell the two cases apart.
	 */
	public static JSONObject getKey(JSONObject params, byte[] _chunk) {
		JSONObject ret = new JSONObject();
		String value = getKey(params.optString("service"), params.optString("key"), null);
		if ( value != null ) {
			try {
				ret.put("value", value);
			} catch (JSONException e) {
			}
		}
		return ret;
	}
	
	public static void setKey(JSONObject params, byte[] _chunk) {
		// A missing value field stores an empty string rather than removing the key.
		setKey(params.optString("service"),
				params.optString("key"),
				params.optString("value"));
	}
	
	public static void deleteKey(JSONObject params, byte[] _chunk) {
		deleteKey(params.optString("service"), params.optString("key"));
	}
	
	public static void clearData(JSONObject params, byte[] _chunk) {
		clearData(params.optString("service"));
	}
	
	
	private static void setKey(String service, String key, String val) {
		// Each service name maps to its own private preferences file.
		SharedPreferences prefs =  EjoySDK.getInstance().getCtx().getSharedPreferences(service, Context.MODE_PRIVATE);
		prefs.edit().putString(key, val).commit();
	}
	
	private static String getKey(String service, String key, String defaultValue) {
		SharedPreferences prefs =  EjoySDK.getInstance().getCtx().getSharedPreferences(service, Context.MODE_PRIVATE);
		return prefs.getString(key, defaultValue);
	}
	
	private static String getKey(String service, String key) {

		return getKey(service, key, "");
	}
	
	private static void deleteKey(String service, String key) {
		SharedPreferences prefs =  EjoySDK.getInstance().getCtx().getSharedPreferences(service, Context.MODE_PRIVATE);
		prefs.edit().remove(key).commit();
	}
	
	/**
	 * Removes every entry in this one service's file; files of other services are untouched.
	 */
	private static void clearData(String service) {
		SharedPreferences prefs =  EjoySDK.getInstance().getCtx().getSharedPreferences(service, Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
	}
	
}
