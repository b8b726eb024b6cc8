package com.igaworks.commerce;

import java.util.Map;

/*
 * Stand-in for the IGAWorks analytics SDK, which is not served here: a plain analytics stand-in
 * with only the members the Igaworks adapter calls. It sends nothing anywhere; each call is logged
 * with its values through android.util.Log, tag "IGAW".
 */
public class IgawCommerceProductModel {
    private final String text;

    private IgawCommerceProductModel(String text) {
        this.text = text;
    }

    public static IgawCommerceProductModel create(String productId, String productName, Double price,
                                                  Double discount, Integer quantity,
                                                  IgawCommerce.Currency currency,
                                                  IgawCommerceProductCategoryModel category,
                                                  Map<String, String> extraAttrs) {
        return new IgawCommerceProductModel(productId + " " + productName + " " + price + " " + discount
                + " " + quantity + " " + currency + " [" + category + "]");
    }

    @Override
    public String toString() {
        return text;
    }
}
