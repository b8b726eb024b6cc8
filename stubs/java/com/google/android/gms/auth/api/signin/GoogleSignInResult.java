package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/*
 * Stand-in for Google Play services (sign-in, games, tasks), which is not served here: a plain
 * sign-in stand-in with only the members the GooglePlayLogin adapter calls. The outcome of a sign-
 * in: an account, or the status that says why not.
 */
public final class GoogleSignInResult {
    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public Status getStatus() {
        return status;
    }
}
