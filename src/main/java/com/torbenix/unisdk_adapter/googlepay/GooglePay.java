/*
 * Connects Google Play in-app billing to the SDK proxy interface. init only stores the public key.
 * Billing starts when the host casts CAST_INIT_GOOGLE, which creates and sets up an IabHelper.
 * After a successful setup, the code queries owned "inapp" purchases and reports them as an
 * EVT_NOTIFY_SERVER event through the init callback. pay launches the purchase flow and reports a
 * success through that same event. The host then casts CAST_CONSUME_NEW or CAST_CONSUME_OLD with a
 * product_id to consume the new purchase or a previously owned one. Every billing call is gated by
 * notAvailable(), which reads the shared iabHelper and iabHelpSetupped state.
 */
package com.torbenix.unisdk_adapter.googlepay;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.InitCallback;
import com.torbenix.unisdk.PayListener;
import com.torbenix.unisdk.SDKProxyInterface;
import com.torbenix.unisdk_adapter.googlepay.uitl.IabHelper;
import com.torbenix.unisdk_adapter.googlepay.uitl.IabResult;
import com.torbenix.unisdk_adapter.googlepay.uitl.Inventory;
import com.torbenix.unisdk_adapter.googlepay.uitl.Purchase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay implements SDKProxyInterface {
    /**
     * Returned as the SDK name and used as the event source; pay failures pass the same text as a
     * literal.
     */
    private static final String CHANNEL = "GOOGLEPAY";
    private static final String CAST_INIT_GOOGLE = "CAST_INIT_GOOGLE";
    private static final String CAST_CONSUME_NEW = "CAST_CONSUME_NEW";
    private static final String CAST_CONSUME_OLD = "CAST_CONSUME_OLD";
    /**
     * Key read from the JSON of both consume casts, for example {"product_id":"gem_100"}.
     */
    private static final String CAST_CONSUME_KEY_PRODUCTID = "product_id";
    /**
     * Payload JSON maps each product id to a getPurchaseInfo object, for example
     * {"gem_100":{"appId":…,"productId":"gem_100","signature":…,"signatureData":…}}.
     */
    private static final String EVT_NOTIFY_SERVER = "EVT_NOTIFY_SERVER";

    private Activity mActivity;
    /**
     * Kept beyond init because it is also the channel for every EVT_NOTIFY_SERVER event.
     */
    private InitCallback initCallback;
    private boolean isInited = false;
    private String pubkey = "";
    private Purchase lastPurchase;//最近一次支付成功
    private Inventory oldInventory;//老支付存量
    private PayListener mPayListener;

    private IabHelper iabHelper;
    /**
     * True only between a successful setup and uninit; notAvailable() checks it together with
     * iabHelper.
     */
    private boolean iabHelpSetupped = false;

    /**
     * Passed to launchPurchaseFlow; onActivityResult forwards every result to the helper whatever
     * its code, and the helper matches this code.
     */
    private final int PURCHASE_REQUEST_CODE = 1234;

    @Override
    public String getSDKName() {
        return CHANNEL;
    }

    @Override
    public void init(Activity activity, JSONObject meta, InitCallback cb) {
        mActivity = activity;
        initCallback = cb;
        try {
            pubkey = meta.getString("pubkey");
            cb.onInitSuccess();
        } catch (JSONException e) {
            e.printStackTrace();
            cb.onInitFailure("Init params wrong!");
        }
    }

    /**
     * Runs once per instance: isInited is set right away, even if setup later fails. A failed
     * setup leaves notAvailable() true, so pay fails and consume quietly does nothing until the
     * instance is recreated.
     */
    private void initGoogle() {
        if(!isInited){
            if(iabHelper == null){
                iabHelper = new IabHelper(mActivity,pubkey);
            }
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isFailure()){
                        iabHelpSetupped = false;
                    }else{
                        iabHelpSetupped = true;
                        // The inventory query runs only after setup succeeds, so owned purchases
                        // are reported once per successful setup.
                        queryInventoryAsync();
                    }
                }
            });
            isInited = true;
        }
    }

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {
        // Releases the billing helper when the activity is destroyed.
        uninit();
    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Before setup or after uninit, activity results are dropped, so a purchase flow cannot
        // complete.
        if(notAvailable()){
            return;
        }
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void setAuthListener(Activity activity, AuthListener listener) {

    }

    @Override
    public void setPayListener(Activity activity, PayListener listener) {
        mPayListener = listener;
    }

    @Override
    public void login(Activity activity, JSONObject extParams) {

    }

    @Override
    public void logout(Activity activity, JSONObject extParams) {

    }

    @Override
    public void pay(Activity activity, final String orderId, JSONObject order) {
        // setPayListener must have been called first, because every failure path, including this
        // one, calls mPayListener.
        if(notAvailable()){
            mPayListener.onFailure("GOOGLEPAY",orderId, PayListener.PAY_ERROR.PAY_FAIL,"billing not available",new JSONObject());
            return;
        }
        try {
            // A missing product_id or payload throws JSONException; the outer catch reports it as
            // PAY_FAIL with the exception message.
            final String productId = order.getString("product_id");
            final String payload = order.getString("payload");

            iabHelper.launchPurchaseFlow(activity, productId, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if(result.isFailure()){
                        //失败
                        JSONObject ext = new JSONObject();
                        mPayListener.onFailure("GOOGLEPAY",orderId, PayListener.PAY_ERROR.PAY_FAIL,result.getMessage(),ext);
                    }else{
                        //支付成功
                        //1.通知服务器
                        lastPurchase = info;

                        try {
                            JSONObject jsonPurchase = new JSONObject();
                            // Keyed by the requested productId, which gives the same shape as the
                            // inventory event, so one server handler takes both.
                            jsonPurchase.put(productId,getPurchaseInfo(info));
                            // A success is reported only through this event; mPayListener gets no
                            // success call here.
                            initCallback.onEvent(CHANNEL,EVT_NOTIFY_SERVER,jsonPurchase.toString(),null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            },payload);
        } catch (Exception e) {
            e.printStackTrace();
            mPayListener.onFailure("GOOGLEPAY",orderId, PayListener.PAY_ERROR.PAY_FAIL,e.getMessage(),new JSONObject());
        }
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {

    }

    @Override
    public void jsonAsyncCall(String callType, int cbID, String json, byte[] chunk) {

    }

    @Override
    public String jsonSyncCall(String callType, String json, byte[] chunk) {
        return null;
    }

    @Override
    public void jsonCast(String callType, String json, byte[] chunk) {
        try {
            // Unknown call types are ignored. Malformed JSON or a missing product_id is logged and
            // the cast is dropped.
            if(CAST_INIT_GOOGLE.equals(callType)){
                initGoogle();
            }else if(CAST_CONSUME_NEW.equals(callType)){
                String productId = new JSONObject(json).getString(CAST_CONSUME_KEY_PRODUCTID);
                consumeNew(productId);
            }else if(CAST_CONSUME_OLD.equals(callType)){
                String productId = new JSONObject(json).getString(CAST_CONSUME_KEY_PRODUCTID);
                consumeOld(productId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean notAvailable(){
        return (iabHelper == null || !iabHelpSetupped);
    }

    /**
     * Copies the four purchase fields the server needs; if a put throws, the fields added before
     * it are still returned.
     */
    private JSONObject getPurchaseInfo(Purchase purchase){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appId",purchase.getPackageName());
            jsonObject.put("productId",purchase.getSku());
            jsonObject.put("signature",purchase.getSignature());
            jsonObject.put("signatureData",purchase.getOriginalJson());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private void queryInventoryAsync(){
        try {
            iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if(!result.isFailure()){
                        JSONObject jsonPurchases = new JSONObject();
                        // Only "inapp" items are read. With none owned, no event is sent and
                        // oldInventory keeps its previous value.
                        List<String> productIds = inv.getAllOwnedSkus("inapp");
                        if(productIds != null && productIds.size() > 0){
                            for (String productId:productIds){
                                Purchase purchase = inv.getPurchase(productId);
                                try {
                                    // A product whose put fails is logged and left out, while the
                                    // others are still reported.
                                    jsonPurchases.put(productId,getPurchaseInfo(purchase));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            //这里开始通知服务器
                            oldInventory = inv;
                            initCallback.onEvent(CHANNEL,EVT_NOTIFY_SERVER,jsonPurchases.toString(),null);
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    private void consumeOld(String productId){
        // Does nothing until a query has found owned items and stored oldInventory.
        if(notAvailable() || oldInventory == null){
            return;
        }
        Purchase purchase = oldInventory.getPurchase(productId);
        consume(purchase);
    }

    private void consumeNew(String productId){
        if(notAvailable() || lastPurchase == null ){
            return;
        }

        // Consumes only when the cast names the product of the last purchase. For example, with
        // lastPurchase for "gem_100", a cast for "gem_500" does nothing and lastPurchase is kept.
        if(TextUtils.equals(productId,lastPurchase.getSku())){
            consume(lastPurchase);
            // Cleared once the consume is started, so a repeated cast for the same product does
            // nothing.
            lastPurchase = null;
        }
    }

    private void consume(Purchase purchase){
        try {
            // The consume result is ignored. If another async helper operation is running,
            // IabAsyncInProgressException is logged and the purchase stays unconsumed.
            iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    //消耗完毕
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    private void uninit(){
        // isInited is not reset here, so a later CAST_INIT_GOOGLE does not build a new helper.
        if(notAvailable()){
            return;
        }
        try {
            iabHelper.dispose();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }finally {
            iabHelper = null;
            iabHelpSetupped = false;
        }
    }
}
