package com.torbenix.unisdk_adapter.googlepay.uitl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the Google Play billing service and its helper, which are not served here: only
 * the members the GooglePay adapter calls. Nothing is ever paid unless a test marks purchases
 * paid; owned purchases are kept for the whole process, as the store keeps them for the user.
 */
public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    /**
     * Every owned item here is an in-app product.
     */
    public List<String> getAllOwnedSkus(String itemType) {
        return new ArrayList<>(purchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
