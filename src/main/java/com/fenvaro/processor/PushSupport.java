package com.fenvaro.processor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the device id that the server gave this installation. Tags, push intents and the sync
 * match notifications against it.
 */
final class PushSupport {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("processor_push", Context.MODE_PRIVATE);
    }

    /**
     * 1 to 128 ASCII letters, digits, hyphens or underscores. Never a dot, because tags are split
     * on dots.
     */
    static boolean identifier(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * Stores the device id only when it is an identifier.
     */
    static void device(Context context, String id) {
        if (identifier(id)) prefs(context).edit().putString("deviceId", id).commit();
    }
}
