/*
 * Sets a WebView to skip the HTTP cache and clears the cache once whenever the build's version
 * code differs from the one stored in preferences. startUrl appends the version code as a query
 * parameter, so each build loads index.html under its own URL.
 */
package com.fenvaro.processor;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class PackagedWebContent {
    static void configure(WebView web) {
        web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        SharedPreferences preferences = web.getContext()
                .getSharedPreferences("packaged_ui", Context.MODE_PRIVATE);
        if (preferences.getInt("asset_version", -1) != BuildConfig.VERSION_CODE) {
            web.clearCache(true);
            preferences.edit().putInt("asset_version", BuildConfig.VERSION_CODE).apply();
        }
    }

    static String startUrl(String base) {
        return base + "/index.html?processor-build=" + BuildConfig.VERSION_CODE;
    }
}
