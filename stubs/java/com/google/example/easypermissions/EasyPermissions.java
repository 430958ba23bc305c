// A small stand-in replacement for the EasyPermissions class (com.google.example.easypermissions),
// written for this project: checks and requests runtime permissions through the support library.
package com.google.example.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class EasyPermissions {
    private EasyPermissions() {
    }

    /** True when every permission is granted (always true before Android 6). */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions; the answer comes to the host's onRequestPermissionsResult.
     * The host is an Activity (the app passes only activities). The rationale is not shown.
     */
    public static void requestPermissions(Object host, String rationale, int requestCode, String... perms) {
        // The library also accepts Fragment hosts; this stub throws for anything but an Activity.
        if (host instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
        } else {
            throw new IllegalArgumentException("host must be an Activity: " + host);
        }
    }
}
