/*
 * Registers a back-invoked callback on Android 13 (API 33) and later and returns a Runnable that
 * unregisters it. On older releases it registers nothing and returns a no-op Runnable, so callers
 * can always run the returned value.
 */
package com.fenvaro.processor;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class BackNavigation {
    static Runnable register(Activity activity, Runnable command) {
        if (Build.VERSION.SDK_INT < 33) return () -> { };
        return Api33.register(activity, command);
    }

    private static final class Api33 {
        static Runnable register(Activity activity, Runnable command) {
            OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
            OnBackInvokedCallback callback = command::run;
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            return () -> dispatcher.unregisterOnBackInvokedCallback(callback);
        }
    }
}
