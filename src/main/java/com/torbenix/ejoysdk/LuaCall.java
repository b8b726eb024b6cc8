/*
 * Receives calls from Lua by call-type string in three forms. async_call runs its handler on the
 * UI thread, and the handler replies later with the caller's cbid through onAsyncCallResponse.
 * sync_call runs on the calling thread and returns a JSON string or null. invoke handles some
 * types on the calling thread and passes the rest to uiInvoke on the UI thread, with no reply.
 * Replies and events go through EjoySDK.onLuaCallback, so they queue until a Lua state is
 * attached.
 */
package com.torbenix.ejoysdk;

import android.util.Log;

import com.torbenix.ejoysdk.grant.GrantDelegate;
import com.torbenix.unisdk.SDKProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaCall {


	/**
	 * When json does not parse, nothing is posted and no reply is ever sent for cbid. An unknown
	 * call_type is only logged, so it also gets no reply.
	 */
	public static void async_call(final String call_type, final int cbid, final String json, final byte[] chunk)  {
		final JSONObject params;
		try {
			params = new JSONObject(json);
		} catch (JSONException e) {
			Log.d("ejoysdk", "async call json error " + json);
			return;
		}

		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				switch(call_type) {
					case "HTTP_GET":
						EjoyHttp.get(cbid, params, chunk);
						break;
					case "HTTP_POST":
						EjoyHttp.post(cbid, params, chunk);
						break;
					case "CHECK_PERMISSION":
						GrantDelegate.checkPermission(cbid, params);
						break;
					case "MODAL_OPEN":
						EjoyModal.open(cbid, params, chunk);
						break;
					/*********************
					 * 录音相关
					 *********************/
					case "MEDIA_START_RECORD":
						Log.d("MEDIA_START_RECORD", json);
						EJoyMedia.startRecord(EjoySDK.getInstance().getCtx(), cbid, params, chunk);
						break;
					case "MEDIA_STOP_RECORD":
						Log.d("MEDIA_STOP_RECORD", json);
						EJoyMedia.stopRecord(EjoySDK.getInstance().getCtx(), cbid, params, chunk);
						break;
					case "MEDIA_START_PLAY":
						Log.d("MEDIA_START_PLAY", json);
						EJoyMedia.startPlay(cbid, params, chunk);
						break;
					case "MEDIA_STOP_PLAY":
						Log.d("MEDIA_STOP_PLAY", json);
						EJoyMedia.stopPlay(cbid, params, chunk);
						break;
					case "MEDIA_DELETE":
						Log.d("MEDIA_DELETE", json);
						EJoyMedia.delete(cbid, params, chunk);
						break;
					case "UNISDK_ASYNC_CALL":
						Log.d("UNISDK_ASYNC_CALL", json);
						unisdkAsyncCall(cbid, params, chunk);
						break;
					case "TIMER_ONCE":
						Log.d("TIMER_ONCE", json);
						EjoyTimer.once(cbid, params, chunk);
						break;
					default:
						//TODO:可以增加其他异步
						Log.d("ejoysdk", "async call type " + call_type + "not found");
						break;
				}
			}
		};
		// runOnUiThread runs the switch at once when already on the UI thread and posts it
		// otherwise; the handlers must send their own replies.
		EjoySDK.getInstance().getCtx().runOnUiThread(runnable);
	}
	
	/**
	 * Returns null for unparsable json, an unknown type, or a handler that returned null;
	 * otherwise it returns the handler's object as a JSON string.
	 */
	public static String sync_call(String call_type, String json, byte[] chunk) {
		JSONObject params;
		try {
			params = new JSONObject(json);
		} catch (JSONException e) {
			Log.d("ejoysdk", "sync call json error " + json);
			return null;
		}
		JSONObject ret = null;
		switch(call_type) {
			case "SYSINFO_MEMORY":
				ret = EjoySysinfo.getMemory(EjoySDK.getInstance().getCtx());
				break;
			case "SYSINFO_SCREEN":
				ret = EjoySysinfo.getScreen(params, chunk);
				break;
			case "SYSINFO_OPENGL":
				ret = EjoySysinfo.getOpenGLInfo(params, chunk);
				break;
			case "KEYSTORE_GET":
				ret = EjoyUtils.getKey(params, chunk);
				break;
			case "WEBVIEW_IS_OPENED":
				ret = EjoyWebView.isOpened(params, chunk);
				break;
			case "SYSINFO_IDFA":
				ret = EjoySysinfo.idfa(params, chunk);
				break;
			case "UNISDK_GET_ABILITY":
				ret = unisdkAbility(params, chunk);
				break;
			case "UNISDK_SYNC_CALL":
				Log.d("UNISDK_SYNC_CALL", json);
				ret = unisdkSyncCall(params, chunk);
				break;
			case "MEDIA_RECORD_DIR":
				// 录音存储目录
				Log.d("MEDIA_RECORD_DIR", json);
				ret = EJoyMedia.get_record_dir();
				break;
			default:
				//TODO:可以增加其他同步
				Log.d("ejoysdk", "sync call type " + call_type + "not found");
		}
		return ret == null ? null : ret.toString();
	}
	
	/**
	 * Types in this switch run on the calling thread. Any other type, known or not, is sent to
	 * uiInvoke and is only logged there if unknown.
	 */
	public static void invoke(String call_type, String json, byte[] chunk) {
		JSONObject params;
		try {
			params = new JSONObject(json);
		} catch (JSONException e) {
			Log.d("ejoysdk", "invoke json error " + json);
			return;
		}
		switch(call_type) {
			case "LOG_PARAMS":
				Log.d("ejoysdk", "log params" + params.toString());
				break;
			case "KEYSTORE_SET":
				EjoyUtils.setKey(params, chunk);
				break;
			case "KEYSTORE_DELETE":
				EjoyUtils.deleteKey(params, chunk);
				break;
			case "KEYSTORE_CLEAR":
				EjoyUtils.clearData(params, chunk);
				break;
			case "GOTO_APPLICATION_SETTINGS":
				EjoyPermissionHelper.gotoAppSettings(EjoySDK.getInstance().getCtx());
				break;
			default:
				uiInvoke(call_type, params, chunk);
				break;
		}
	}
	
	private static void uiInvoke(final String call_type, final JSONObject params, final byte[] chunk) {
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				switch(call_type) {
					case "WEBVIEW_OPEN":
						EjoyWebView.open(params, chunk);
						break;
					case "WEBVIEW_CLOSE":
						EjoyWebView.close(params, chunk);
						break;
					case "TOAST_OPEN":
						EjoyToast.open(params, chunk);
						break;
					case "SYSINFO_OPEN_URL":
						EjoySysinfo.openUrl(params, chunk);
						break;
					case "UNISDK_LOGIN":
						unisdkLogin(params, chunk);
						break;
					case "UNISDK_LOGOUT":
						unisdkLogout(params, chunk);
						break;
					case "UNISDK_PAY":
						unisdkPay(params, chunk);
						break;
					case "UNISDK_CAST":
						unisdkCast(params, chunk);
						break;
					default:
						//TODO:可以增加其他UI操作
						Log.d("ejoysdk", "invoke type " + call_type + "not found");
				}
			}
		};
		EjoySDK.getInstance().getCtx().runOnUiThread(runnable);
	}
	
	/**
	 * Hands the oldest queued callback to the caller instead of delivering it, or null when the
	 * queue is empty.
	 */
	public static EjoySDK.LuaCallbackAction tick()  {
		return EjoySDK.getInstance().pollAction();
	}
	
	/**
	 * Uses the ASYNC_CALL type, the same one EjoySDK uses for UniSDK async results.
	 */
	public static void onAsyncCallResponse(int cbid, JSONObject jobj, byte[] chunk) {
		String json = jobj.toString();
		EjoySDK.getInstance().onLuaCallback("ASYNC_CALL", cbid, json, chunk);
	}
	public static void sendWebViewEvent(int cbid, JSONObject jobj, byte[] chunk) {
		String json = jobj.toString();
		EjoySDK.getInstance().onLuaCallback("WEBVIEW_EVENT", cbid, json, chunk);
	}

	public static void sendGooglePlayBillingEvent(int cbid, JSONObject jobj, byte[] chunk) {
		String json = jobj.toString();
		EjoySDK.getInstance().onLuaCallback("GPB_EVENT", cbid, json, chunk);
	}

	/**
	 * Needs channel and a params object; if either is missing, no login starts and Lua hears
	 * nothing. The result reaches Lua through EjoySDK's AuthListener as UNISDK_EVENT_LOGIN.
	 */
	private static void unisdkLogin(JSONObject params, byte[] chunk) {
		try {
			String chn = params.getString("channel");
			JSONObject args = params.getJSONObject("params");
			SDKProxy.getInstance().login(chn, EjoySDK.getInstance().getCtx(), args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void unisdkLogout(JSONObject params, byte[] chunk) {
		try {
			String chn = params.getString("channel");
			// Any parameters besides channel are not forwarded; logout is called with null.
			SDKProxy.getInstance().logout(chn, EjoySDK.getInstance().getCtx(), null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs channel, orderId and a params object. The outcome comes back through EjoySDK's
	 * PayListener as UNISDK_EVENT_PAY.
	 */
	private static void unisdkPay(JSONObject params, byte[] chunk) {
		try {
			String chn = params.getString("channel");
			String orderId = params.getString("orderId");
			JSONObject args = params.getJSONObject("params");
			SDKProxy.getInstance().pay(chn, EjoySDK.getInstance().getCtx(), orderId, args);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns {"sdks":[...]} listing the SDKs with the named ability; a null list becomes an empty
	 * array.
	 */
	private static JSONObject unisdkAbility(JSONObject params, byte[] chunk) {
		JSONObject ret = new JSONObject();
		try {
			String ability_name = params.getString("ability");

			// An unknown ability name throws IllegalArgumentException, which gives an empty reply
			// as a missing one does.
			SDKProxy.SDKAbility ability = SDKProxy.SDKAbility.valueOf(ability_name);
			ArrayList<String> sdks = SDKProxy.getInstance().getSDKByAbility(ability);
			JSONArray sdkList = new JSONArray();
			if (sdks != null) {
				for (String sdk : sdks) {
					sdkList.put(sdk);
				}
			}
			ret.put("sdks", sdkList);
		} catch (JSONException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * unisdk的异步消息
	 * 格式:
	 * {
	 * 	"channel": "XXXXXX", //渠道名
	 * 	"type" : "XXXXXX",    //接口名
	 * 	……对应接口参数
	 * }
	 * 返回是一个json，字段会根据不同调用返回不同的内容
	 */
	private static void unisdkAsyncCall(int cbId, JSONObject params, byte[] chunk) {
		try {
			// channel and type are removed from params, which is changed in place, so only the
			// interface's own arguments are forwarded. The reply comes back through
			// onAsyncCallResult with the same cbId.
			String channel = params.getString("channel");
			String callType = params.getString("type");
			params.remove("channel");
			params.remove("type");
			SDKProxy.getInstance().jsonAsyncCall(channel, callType, cbId, params.toString(), chunk);
		} catch (JSONException e) {
			// A missing channel or type still gets a reply, so the caller does not wait for ever.
			JSONObject resp = new JSONObject();
			try {
				resp.put("succ", false);
				resp.put("message", e.getMessage());
			} catch (JSONException ignored) {
			}
			onAsyncCallResponse(cbId, resp, null);
		}
	}

	/**
	 * unisdk的同步消息
	 * 格式:
	 * {
	 * 	"channel": "XXXXXX", //渠道名
	 * 	"type" : "XXXXXX",    //接口名
	 * 	……对应接口参数
	 * }
	 * 返回是一个json，字段会根据不同调用返回不同的内容
	 */
	private static JSONObject unisdkSyncCall(JSONObject params, byte[] chunk) {
		try {
			// Returns null when channel or type is missing, when UniSDK returns null, or when its
			// reply is not a JSON object; sync_call then returns null too.
			String channel = params.getString("channel");
			String callType = params.getString("type");
			params.remove("channel");
			params.remove("type");
			String ret = SDKProxy.getInstance().jsonSyncCall(channel, callType, params.toString(), chunk);
			if (ret != null) {
				return new JSONObject(ret);
			}
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * unisdk的消息
	 * 格式:
	 * {
	 * 	"channel": "XXXXXX", //渠道名
	 * 	"type" : "XXXXXX",     //接口名
	 * 	……对应接口参数
	 * }
	 */
	private static void unisdkCast(JSONObject params, byte[] chunk) {
		try {
			// Sends a one-way message with no reply; a missing channel or type is silently
			// ignored.
			String channel = params.getString("channel");
			String callType = params.getString("type");
			params.remove("channel");
			params.remove("type");
			SDKProxy.getInstance().jsonCast(channel, callType, params.toString(), chunk);
		} catch (JSONException e) {
		}
	}

}
