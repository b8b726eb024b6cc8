package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the Android support library's ContextCompat (not served here): only the member the
 * app calls, handed on to the platform API.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
