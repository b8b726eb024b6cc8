package com.igaworks.commerce;

/*
 * Stand-in for the IGAWorks analytics SDK, which is not served here: a plain analytics stand-in
 * with only the members the Igaworks adapter calls. It sends nothing anywhere; each call is logged
 * with its values through android.util.Log, tag "IGAW".
 */
public class IgawCommerceProductCategoryModel {
    private final String category;

    private IgawCommerceProductCategoryModel(String category) {
        this.category = category;
    }

    public static IgawCommerceProductCategoryModel create(String category) {
        return new IgawCommerceProductCategoryModel(category);
    }

    @Override
    public String toString() {
        return category;
    }
}
