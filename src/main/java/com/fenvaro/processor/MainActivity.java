/*
 * Hosts the app's page in a full-screen WebView that serves it from packaged assets under ORIGIN,
 * and joins that page to payments, notifications, back navigation and the camera. onCreate wires
 * the WebView clients, the payment bridge and the TRIQNotifications object before it loads the
 * start URL. Every request passes through asset, and every file-chooser request becomes a camera
 * capture. Activity callbacks fan out by kind: results go to PaymentBridge or the pending chooser
 * by request code, new intents go to NotificationSupport, and saved state goes to PaymentBridge.
 * takePhoto and onActivityResult share chooser and photo, so at most one capture is pending at a
 * time.
 */
package com.fenvaro.processor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The launcher: a WebView showing the packaged page, joined to payments, notifications, back
 * navigation and the camera.
 */
public final class MainActivity extends Activity {
    /** The packaged page's origin, a domain reserved for app-local content. */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * onActivityResult tests PaymentBridge.REQUEST first, so this code must differ from it for
     * camera results to arrive here.
     */
    static final int CAMERA = 7320;
    private WebView web;
    private PaymentBridge payments;
    private NotificationSupport notifications;
    private Runnable unregisterBack;
    /**
     * The page's pending file-chooser callback, or null when no capture is waiting; it is answered
     * once and then cleared.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * The content Uri the camera was told to write; it is handed to the page only on RESULT_OK.
     */
    private Uri photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        setContentView(web);
        WebSettings settings = web.getSettings();
        // Needed for evaluateJavascript in openNotification and for the page's bridge objects.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        PackagedWebContent.configure(web);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null from asset hands the request back to the WebView's own loading.
                return asset(request.getUrl());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // params are ignored, so any chooser request opens the camera; returning true
                // commits the activity to answering callback.
                takePhoto(callback);
                return true;
            }
        });
        // Receives savedInstanceState here and outState in onSaveInstanceState, so a payment in
        // flight carries across recreation.
        payments = new PaymentBridge(this, web, ORIGIN, savedInstanceState);
        notifications = new NotificationSupport(this);
        web.addJavascriptInterface(new PageNotifications(), "TRIQNotifications");
        // register returns an undo action that onDestroy runs.
        unregisterBack = BackNavigation.register(this, this::back);
        // Loaded last so the clients and the bridge object are in place before the page runs.
        web.loadUrl(PackagedWebContent.startUrl(ORIGIN));
    }

    /**
     * / and /index.html, with any query, give index.html; other paths give the asset of that name
     * or nothing. Other origins are left to the WebView.
     */
    WebResourceResponse asset(Uri url) {
        if (!ORIGIN.equals(url.getScheme() + "://" + url.getAuthority())) return null;
        // getPath excludes the query, so /index.html?processor-build=10010 resolves to index.html.
        String path = url.getPath() == null || "/".equals(url.getPath()) ? "/index.html" : url.getPath();
        try {
            // substring(1) drops the leading slash to form an asset name; the MIME type is guessed
            // from the extension, for example .html gives text/html.
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8",
                    getAssets().open(path.substring(1)));
        } catch (IOException missing) {
            return null;
        }
    }

    private void back() {
        if (web.canGoBack()) web.goBack();
        else finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Tells the page which notification and chat to open, only while it shows the start page.
     */
    void openNotification(String id, String chat) {
        // Callers such as PageNotifications run off the UI thread, and the WebView may only be
        // used on the UI thread.
        runOnUiThread(() -> {
            if (payments.trustedPage()) {
                // JSONObject.quote turns each value into an escaped string literal, so id n1 and
                // chat c-7 give openTriqNotification("n1", "c-7").
                web.evaluateJavascript("openTriqNotification(" + JSONObject.quote(id) + ", "
                        + JSONObject.quote(chat) + ")", null);
            }
        });
    }

    /**
     * The camera writes to a new cache file that CameraFiles serves.
     */
    private void takePhoto(ValueCallback<Uri[]> callback) {
        // Answers an earlier chooser with null so it is not left waiting once replaced.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = callback;
        // A random UUID gives each capture its own file name.
        photo = Uri.parse("content://com.fenvaro.processor.files/camera-" + UUID.randomUUID() + ".jpg");
        try {
            // The grant flags let the camera app write through the content Uri.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, photo)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                    CAMERA);
        } catch (ActivityNotFoundException noCamera) {
            // With no camera app, the chooser is cancelled at once.
            picked(null);
        }
    }

    private void picked(Uri result) {
        if (chooser != null) chooser.onReceiveValue(result == null ? null : new Uri[]{result});
        // Cleared so a late or repeated result cannot answer the same callback twice.
        chooser = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent.
        setIntent(intent);
        notifications.open(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume clears the presented notifications.
        NotificationSupport.clearPresented(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PaymentBridge.REQUEST) payments.result(resultCode, data);
        else if (requestCode == CAMERA) picked(resultCode == RESULT_OK ? photo : null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        payments.save(outState);
    }

    @Override
    protected void onDestroy() {
        unregisterBack.run();
        super.onDestroy();
    }

    /**
     * The page's TRIQNotifications object. Its methods run on the WebView's bridge thread.
     */
    final class PageNotifications {
        @JavascriptInterface
        public void session(String user) {
            notifications.session(user);
        }

        @JavascriptInterface
        public void show(String json) {
            notifications.show(json);
        }

        @JavascriptInterface
        public boolean allowed() {
            return notifications.allowed();
        }

        @JavascriptInterface
        public void settings() {
            notifications.settings();
        }

        /**
         * Stores the page's consent, which may start a POST_NOTIFICATIONS request.
         */
        @JavascriptInterface
        public void consent(boolean given) {
            PermissionSupport.consent(MainActivity.this, given);
        }

        /**
         * Stores id only when it passes PushSupport.identifier.
         */
        @JavascriptInterface
        public void device(String id) {
            PushSupport.device(MainActivity.this, id);
        }
    }
}
