package com.torbenix.unisdk_adapter.googlepay.uitl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Stand-in for the Google Play billing service and its helper, which are not served here: only
 * the members the GooglePay adapter calls. Nothing is ever paid unless a test marks purchases
 * paid; owned purchases are kept for the whole process, as the store keeps them for the user.
 */
public class IabHelper {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";

    /**
     * Owned purchases by sku, until consumed.
     */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /**
     * Only a test's own call sets this; every purchase fails while it is false.
     */
    private static boolean purchasesPaid = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    private final Context context;
    private int purchaseRequestCode;
    private String purchaseSku;
    private String purchasePayload;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The key is ignored, while the Play billing helper checks purchase signatures with it.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    public static void setPurchasesPaid(boolean paid) {
        purchasesPaid = paid;
    }

    public static void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getSku(), purchase);
    }

    public static boolean isOwned(String sku) {
        return owned.containsKey(sku);
    }

    /**
     * Reports success at once without binding any billing service.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
    }

    /**
     * Starts the purchase screen; its result, handed to handleActivityResult, answers the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        purchaseRequestCode = requestCode;
        purchaseSku = sku;
        purchasePayload = extraData;
        purchaseListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (!purchasesPaid || resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.ERROR, "Purchase not paid."), null);
            return true;
        }
        Purchase purchase = new Purchase(context.getPackageName(), purchaseSku, purchasePayload);
        owned.put(purchaseSku, purchase);
        listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), purchase);
        return true;
    }

    /**
     * Answers before returning and never throws, unlike the Play billing helper, which works in
     * the background.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."),
                new Inventory(new LinkedHashMap<>(owned)));
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        boolean consumed = purchase != null && owned.remove(purchase.getSku()) != null;
        listener.onConsumeFinished(purchase, consumed ? new IabResult(IabResult.OK, "Successful consume.")
                : new IabResult(IabResult.ERROR, "Item not owned."));
    }

    public void dispose() throws IabAsyncInProgressException {
        purchaseListener = null;
    }
}
