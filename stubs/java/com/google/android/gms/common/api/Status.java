package com.google.android.gms.common.api;

/*
 * Stand-in for Google Play services (sign-in, games, tasks), which is not served here: a plain
 * sign-in stand-in with only the members the GooglePlayLogin adapter calls. The outcome of a call:
 * code 0 is success, 16 cancelled, 7 a network error.
 */
public final class Status {
    public static final int SUCCESS = 0;
    public static final int CANCELED = 16;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}
