package com.igaworks.adbrix;

import android.content.Context;
import android.util.Log;

import com.igaworks.IgawCommon;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductModel;

/*
 * Stand-in for the IGAWorks analytics SDK, which is not served here: a plain analytics stand-in
 * with only the members the Igaworks adapter calls. It sends nothing anywhere; each call is logged
 * with its values through android.util.Log, tag "IGAW".
 */
public class IgawAdbrix {
    public static void firstTimeExperience(String event) {
        Log.d(IgawCommon.TAG, "firstTimeExperience " + event);
    }

    public static void retention(String event) {
        Log.d(IgawCommon.TAG, "retention " + event);
    }

    public static void purchase(Context context, String orderId, IgawCommerceProductModel product,
                                IgawCommerce.IgawPaymentMethod method) {
        Log.d(IgawCommon.TAG, "purchase " + orderId + " " + product + " " + method);
    }
}
