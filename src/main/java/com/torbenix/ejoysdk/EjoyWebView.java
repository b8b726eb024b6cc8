/*
 * Creates the web view on the first open, full size over the activity's content, and later opens
 * only load a new URL into it. close detaches, destroys and forgets it, then sends a CLOSED event;
 * with nothing open it does nothing and sends no event.
 */
package com.torbenix.ejoysdk;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One web view over the game; its page loads and its closing reach Lua as WEBVIEW_EVENT.
 */
public class EjoyWebView {
	/**
	 * Non-null exactly while a view is shown, which is what isOpened reports.
	 */
	private static WebView webView = null;

	public static void open(JSONObject params, byte[] chunk) {
		if (webView == null) {
			webView = new WebView(EjoySDK.getInstance().getCtx());
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					sendEvent("PAGE_FINISHED", url);
				}
			});
			EjoySDK.getInstance().getCtx().addContentView(webView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		webView.loadUrl(params.optString("url"));
	}

	public static void close(JSONObject params, byte[] chunk) {
		if (webView != null) {
			ViewGroup parent = (ViewGroup) webView.getParent();
			if (parent != null) {
				parent.removeView(webView);
			}
			webView.destroy();
			webView = null;
			sendEvent("CLOSED", null);
		}
	}

	public static JSONObject isOpened(JSONObject params, byte[] chunk) {
		JSONObject ret = new JSONObject();
		try {
			ret.put("opened", webView != null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The url key is left out when url is null, as for CLOSED; every event goes out with id 0.
	 */
	private static void sendEvent(String type, String url) {
		JSONObject event = new JSONObject();
		try {
			event.put("type", type);
			if (url != null) {
				event.put("url", url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LuaCall.sendWebViewEvent(0, event, null);
	}
}
