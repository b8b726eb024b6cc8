package com.google.android.gms.tasks;

/*
 * Stand-in for Google Play services (sign-in, games, tasks), which is not served here: a plain
 * sign-in stand-in with only the members the GooglePlayLogin adapter calls. A task that has
 * already succeeded with its result.
 */
public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Calls back before returning, unlike Play services.
        listener.onSuccess(result);
        return this;
    }
}
