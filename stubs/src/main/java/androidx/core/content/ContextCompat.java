// Stand-in for AndroidX core's ContextCompat (an AAR this build cannot reach): hands on to the platform.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {}

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
