package com.google.android.gms.tasks;

/*
 * Stand-in for Google Play services (sign-in, games, tasks), which is not served here: a plain
 * sign-in stand-in with only the members the GooglePlayLogin adapter calls.
 */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
