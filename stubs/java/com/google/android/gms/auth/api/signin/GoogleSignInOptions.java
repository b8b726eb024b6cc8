package com.google.android.gms.auth.api.signin;

/*
 * Stand-in for Google Play services (sign-in, games, tasks), which is not served here: a plain
 * sign-in stand-in with only the members the GooglePlayLogin adapter calls. What a sign-in asks
 * for.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String idTokenClientId;
    private final boolean email;

    private GoogleSignInOptions(String idTokenClientId, boolean email) {
        this.idTokenClientId = idTokenClientId;
        this.email = email;
    }

    public static final class Builder {
        private String idTokenClientId;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
            email = options.email;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenClientId, email);
        }
    }
}
