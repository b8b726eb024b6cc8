package com.igaworks.commerce;

/*
 * Stand-in for the IGAWorks analytics SDK, which is not served here: a plain analytics stand-in
 * with only the members the Igaworks adapter calls. It sends nothing anywhere; each call is logged
 * with its values through android.util.Log, tag "IGAW".
 */
public class IgawCommerce {
    public enum Currency {
        KR_KRW
    }

    public enum IgawPaymentMethod {
        MobilePayment
    }
}
