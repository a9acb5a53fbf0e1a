// Stand-in for AndroidX core's ActivityCompat (an AAR this build cannot reach): hands on to the
// platform. Like the real class it extends ContextCompat, so checkSelfPermission is reached through it.
package androidx.core.app;

import android.app.Activity;
import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
