package com.torbenix.unisdk_adapter.googlepay.uitl;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for the Google Play billing service and its helper, which are not served here: only
 * the members the GooglePay adapter calls. Nothing is ever paid unless a test marks purchases
 * paid; owned purchases are kept for the whole process, as the store keeps them for the user.
 */
public class Purchase {
    private final String packageName;
    private final String sku;
    private final String originalJson;

    public Purchase(String packageName, String sku, String developerPayload) {
        this.packageName = packageName;
        this.sku = sku;
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("developerPayload", developerPayload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        originalJson = json.toString();
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    /**
     * No store signs purchases here.
     */
    public String getSignature() {
        return "";
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
