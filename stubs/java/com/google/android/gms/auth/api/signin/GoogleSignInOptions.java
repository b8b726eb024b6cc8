package com.google.android.gms.auth.api.signin;

/*
 * Stand-in for Google Play services (sign-in, games, tasks), which is not served here: a plain
 * sign-in stand-in with only the members the GooglePlayLogin adapter calls. What a sign-in asks
 * for.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    /**
     * The stand-in signs nobody in, so what is asked for is not kept.
     */
    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
