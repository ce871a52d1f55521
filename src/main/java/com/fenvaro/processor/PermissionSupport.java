package com.fenvaro.processor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The in-app push consent, and the POST_NOTIFICATIONS runtime permission that giving it asks for.
 */
final class PermissionSupport {
    static boolean pushConsent(Context context) {
        return NotificationSupport.prefs(context).getBoolean("pushConsent", false);
    }

    /**
     * On API 33+, giving consent asks for POST_NOTIFICATIONS when it is not yet granted.
     */
    static void consent(Activity activity, boolean given) {
        NotificationSupport.prefs(activity).edit().putBoolean("pushConsent", given).commit();
        if (given && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NotificationSupport.PERMISSION);
        }
    }
}
