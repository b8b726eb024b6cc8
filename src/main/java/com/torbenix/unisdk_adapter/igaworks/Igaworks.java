/*
 * Connects the IGAWorks analytics, commerce and LiveOps SDKs to the unified SDK proxy interface.
 * init only stores the activity, and the lifecycle callbacks start, end or protect tracking
 * sessions. jsonCast turns string commands with JSON payloads into retention, first-experience,
 * purchase, popup and session-exit calls. Login, pay, listener setters and the JSON call methods
 * do nothing. initPopup and the jsonCast branches use the activity saved by init, while the
 * lifecycle callbacks use the activity passed to them.
 */
package com.torbenix.unisdk_adapter.igaworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.InitCallback;
import com.torbenix.unisdk.PayListener;
import com.torbenix.unisdk.SDKProxyInterface;
import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductCategoryModel;
import com.igaworks.commerce.IgawCommerceProductModel;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class Igaworks implements SDKProxyInterface {

	/**
	 * Set only by init and read by initPopup and jsonCast, which therefore depend on init having
	 * run first.
	 */
	private Activity activity;
	
	@Override
	public String getSDKName() {
		return "IGAWORKS";
	}

	@Override
	public void init(Activity activity, JSONObject metadata, InitCallback cb) {

        // Only the activity is kept; metadata is ignored and init always succeeds.
        this.activity = activity;
        cb.onInitSuccess();

	}

	/**
	 * Sets the IGAWorks user id to the telephony device id, then initializes LiveOps and requests
	 * popup resources; it runs only on a CAST_INIT_POPUP cast.
	 */
	private void initPopup(){

        // If the lookup throws, for example a SecurityException without phone-state permission,
        // the empty default is kept; a null from getDeviceId is passed on unchanged.
        String dId = "";
        try{
            TelephonyManager telManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            dId = telManager.getDeviceId();
        } catch (Exception e) {
        }

        IgawCommon.setUserId(activity, dId);

        // LiveOps is initialized before popup resources are requested; the request's result is
        // only logged, and nothing waits on it.
        IgawLiveOps.initialize(activity);
        IgawLiveOps.requestPopupResource(activity, new LiveOpsPopupResourceEventListener() {
            @Override
            public void onReceiveResource(boolean isReceive) {
                Log.d("liveops", "isReceivePopupResource? :: " + isReceive);
            }
        });
    }
	
	@Override
	public void setAuthListener(Activity activity, AuthListener listener) {
		// not support
	}

	@Override
	public void setPayListener(Activity activity, PayListener listener) {
        // not support
	}
	
	@Override
	public void pay(Activity activity, String actionName, JSONObject paramsJson) {
        // not support
	}
	
	@Override
	public void login(Activity activity, JSONObject paramsJson) {
        // not support
	}
	
	@Override
	public void logout(Activity activity, JSONObject paramsJson) {
        // not support
	}
	
	@Override
	public void onCreate(Activity activity) {
        // not support
	}

	@Override
	public void onStop(Activity activity) {
        // not support
	}

	@Override
	public void onDestroy(Activity activity) {
        // Teardown calls protectSessionTracking rather than endSession, the same call
        // CAST_EXIT_RECORD makes.
        IgawCommon.protectSessionTracking(activity);
	}

	@Override
	public void onResume(Activity activity) {
        // A session opens on each resume and closes in onPause, so sessions follow the activity's
        // foreground periods.
        IgawCommon.startSession(activity);
        IgawLiveOps.resume(activity);
	}

	@Override
	public void onPause(Activity activity) {
        IgawCommon.endSession();
	}

	@Override
	public void onStart(Activity activity) {
        // not support
	}

	@Override
	public void onRestart(Activity activity) {
        // not support
	}
	
	@Override
	public void onNewIntent(Activity activity, Intent intent) {
        // not support
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
        // not support
	}
	
	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        // not support
	}
	
	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState) {
        // not support
	}
	
	public void onWindowFocusChanged(Activity activity,boolean hasFocus) {
        // not support
	}
	
	@Override
	public void jsonAsyncCall(String callType, int callbackID, String jsonObj,byte[] binBuffer) {
        // not support
	}

	/**
	 * Always returns null because no synchronous calls are handled.
	 */
	@Override
	public String jsonSyncCall(String callType, String jsonObj,byte[] binBuffer) {
        // not support
		return null;
	}

	@Override
	public void jsonCast(String callType, String jsonObj, byte[] binBuffer) {
        // A malformed payload or a missing key makes the JSONObject constructor or a getter throw
        // JSONException, which ends the cast before any SDK call.
        try {
            final String CAST_RETENTION = "CAST_RETENTION";

            final String CAST_FIRST_EXPERIENCE = "CAST_FIRST_EXPERIENCE";

            // 결제로그
            final String CAST_PAY_LOG = "CAST_PAY_LOG";

            // 세션종료
            final String CAST_EXIT_RECORD = "CAST_EXIT_RECORD";

            // 팝업초기화
            final String CAST_INIT_POPUP = "CAST_INIT_POPUP";

            // 팝업보여주기용
            final String CAST_SHOW_POPUP = "CAST_SHOW_POPUP";


            // The constants are the receivers of equals, so a null callType matches no branch and
            // the cast is ignored, as is any unknown type.
            if (CAST_INIT_POPUP.equals(callType)) {
                initPopup();
            } else if (CAST_FIRST_EXPERIENCE.equals(callType)) {
                // The payload is expected as {"event": name}, and that name is passed to
                // firstTimeExperience; the retention branch reads the same key.
                JSONObject json = new JSONObject(jsonObj);

                IgawAdbrix.firstTimeExperience(json.getString("event"));

            } else if (CAST_RETENTION.equals(callType)) {
                JSONObject json = new JSONObject(jsonObj);

                IgawAdbrix.retention(json.getString("event"));

            } else if (CAST_PAY_LOG.equals(callType)) {

                // Needs string keys order_id, product_id and product_name plus money; for example
                // {"order_id":"A1","product_id":"p1","product_name":"Gem","money":1200} logs one
                // item priced 1200.
                JSONObject json = new JSONObject(jsonObj);

                String order_id = json.getString("order_id");
                String product_id = json.getString("product_id");
                String product_name = json.getString("product_name");

                double money = json.getDouble("money");
                // Discount, quantity and currency are fixed, so every purchase is logged as one
                // unit in KRW with zero discount, whatever the payload holds.
                double discountPrice = 0.0;
                int quantity = 1;
                IgawCommerce.Currency payCurrency = IgawCommerce.Currency.KR_KRW;

                // The same empty category name is used for every product.
                IgawCommerceProductCategoryModel category = IgawCommerceProductCategoryModel.create("");

                IgawCommerceProductModel serverideProduct = IgawCommerceProductModel.create(
                        product_id, // productID
                        product_name, // product name
                        money, // 판매가
                        discountPrice,        // 할인가
                        quantity,        // 구매수량
                        payCurrency,    // 화폐 타입
                        category,
                        null
                );

                // The order id is sent alongside the product, and the payment method is always
                // MobilePayment.
                IgawAdbrix.purchase(activity, order_id, serverideProduct, IgawCommerce.IgawPaymentMethod.MobilePayment);

            } else if (CAST_EXIT_RECORD.equals(callType)) {
                // Makes the same call as onDestroy, on demand from the caller.
                IgawCommon.protectSessionTracking(activity);
            } else if (CAST_SHOW_POPUP.equals(callType)) {
                JSONObject json = new JSONObject(jsonObj);

                // Needs a popup_key string, which is passed to showPopUp with a null third
                // argument.
                String key = json.getString("popup_key");

                IgawLiveOps.showPopUp(activity, key, null);

            }
        }catch(JSONException e){
            // Printing is the only handling, so the caller gets no signal that the cast failed.
            e.printStackTrace();
        }
	}
}
