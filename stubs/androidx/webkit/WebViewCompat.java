/*
 * Stand-in for androidx.webkit's WebViewCompat, doing the WebView engine's part of web message
 * listeners: it keeps each listener by WebView and object name with its allowed origins, and
 * postFromPage delivers what a page posts on that object, as the engine would.
 */
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                JavaScriptReplyProxy replyProxy);
    }

    private static final class Registration {
        final Set<String> origins;
        final WebMessageListener listener;

        Registration(Set<String> origins, WebMessageListener listener) {
            this.origins = origins;
            this.listener = listener;
        }
    }

    private static final Map<WebView, Map<String, Registration>> LISTENERS = new WeakHashMap<>();

    private WebViewCompat() { }

    public static synchronized void addWebMessageListener(WebView webView, String jsObjectName,
            Set<String> allowedOriginRules, WebMessageListener listener) {
        Map<String, Registration> named = LISTENERS.computeIfAbsent(webView, view -> new HashMap<>());
        if (named.containsKey(jsObjectName)) throw new IllegalArgumentException(jsObjectName + " is registered");
        named.put(jsObjectName, new Registration(allowedOriginRules, listener));
    }

    /**
     * The page side: a page of the given origin posts data on the named object. Returns whether a
     * listener received it; an origin that its rules don't allow reaches none.
     */
    public static boolean postFromPage(WebView webView, String jsObjectName, String data, String sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        Registration registration;
        synchronized (WebViewCompat.class) {
            Map<String, Registration> named = LISTENERS.get(webView);
            registration = named == null ? null : named.get(jsObjectName);
        }
        if (registration == null
                || !(registration.origins.contains("*") || registration.origins.contains(sourceOrigin))) return false;
        registration.listener.onPostMessage(webView, new WebMessageCompat(data), Uri.parse(sourceOrigin),
                isMainFrame, replyProxy);
        return true;
    }
}
