package unnamed;

import android.app.Activity;
import android.os.Build;

public class PermissionRequester {

    /** Below M the permissions are granted at install, so there is nothing to ask. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
