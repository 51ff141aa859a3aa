package com.garrotia.android.bluetoothchat;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class Utils {

    /**
     * Asks for a dangerous permission at run time when it is not granted yet. Before API 23 the
     * manifest grants it at install.
     */
    public static void requestPermissionIfNeeded(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= 23
                && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{permission}, 0);
        }
    }
}
