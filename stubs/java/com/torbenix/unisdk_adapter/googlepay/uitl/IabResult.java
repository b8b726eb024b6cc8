package com.torbenix.unisdk_adapter.googlepay.uitl;

/*
 * Stand-in for the Google Play billing service and its helper, which are not served here: only
 * the members the GooglePay adapter calls. Nothing is ever paid unless a test marks purchases
 * paid; owned purchases are kept for the whole process, as the store keeps them for the user.
 */
public class IabResult {
    public static final int OK = 0;
    public static final int ERROR = 6;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != OK;
    }

    public String getMessage() {
        return message;
    }
}
