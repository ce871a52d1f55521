/*
 * Stand-in for androidx.webkit's WebViewFeature. The real one asks the device's WebView engine,
 * which Robolectric lacks; this stand-in's WebViewCompat does the engine's part itself.
 */
package androidx.webkit;

public final class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    private WebViewFeature() { }

    public static boolean isFeatureSupported(String feature) {
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
