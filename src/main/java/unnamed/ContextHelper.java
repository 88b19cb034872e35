package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ContextHelper {

    /** Returns PackageManager.PERMISSION_GRANTED (0) when this app holds the permission. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }
}
