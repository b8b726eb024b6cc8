package com.google.android.gms.common.api;

/*
 * Stand-in for Google Play services (sign-in, games, tasks), which is not served here: a plain
 * sign-in stand-in with only the members the GooglePlayLogin adapter calls.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
