package com.fenvaro.processor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (see README): Robolectric, as the Android host, launches the app from its
 * launcher intent and prints what the WebView loaded. Not a test; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenvaro.processor");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Started " + launcher.getComponent().getClassName() + ", showing "
                + shadowOf(MainActivityTest.web(activity)).getLastLoadedUrl());
    }
}
