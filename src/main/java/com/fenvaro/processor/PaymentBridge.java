/*
 * Connects the page in a WebView to PaymentActivity through a TRIQPayment web message listener
 * limited to one origin. A main-frame message from the expected page, with action "open" and a
 * well-formed id, starts PaymentActivity; that id becomes the single pending request and its reply
 * proxy is kept. result, given the activity's outcome, clears this state and posts the outcome
 * back tagged with the id. save stores the pending id, and the constructor restores it, so opens
 * are still refused after recreation.
 */
package com.fenvaro.processor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Objects;

import org.json.JSONObject;

final class PaymentBridge {
    static final int REQUEST = 7310;
    private final Activity activity;
    private final WebView web;
    private final String origin;
    private String pending;
    private JavaScriptReplyProxy reply;

    PaymentBridge(Activity activity, WebView web, String origin, Bundle savedState) {
        this.activity = activity;
        this.web = web;
        this.origin = origin;
        // Restoring the pending id keeps the one-payment-at-a-time rule across activity
        // recreation.
        pending = savedState == null ? null : savedState.getString("triq.payment.request");
        // Without web message listener support, no listener is installed and the page gets no
        // bridge.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "TRIQPayment", Collections.singleton(origin),
                    (view, message, source, mainFrame, messageReply) -> {
                        // Checks the frame, the sender origin and the WebView's current URL before
                        // reading the message.
                        if (!mainFrame || !origin.equals(source.toString()) || !trustedPage()) return;
                        String data = message.getData();
                        // Messages longer than 8192 characters are ignored without a reply.
                        if (data == null || data.length() > 8192) return;
                        String id = null;
                        try {
                            JSONObject request = new JSONObject(data);
                            id = request.optString("id");
                            // Ids must be 16 to 80 letters, digits or dashes. Requests with an
                            // invalid id get no reply, since a reply could not be matched to them.
                            if (!id.matches("[a-zA-Z0-9-]{16,80}")
                                    || !"open".equals(request.optString("action"))) return;
                            // Only one payment runs at a time. A second open gets an error reply,
                            // and the first request stays pending.
                            if (pending != null) {
                                send(messageReply, id, "error",
                                        "Another payment window is open. Return to it before continuing.");
                                return;
                            }
                            // Validation runs before pending is set, so rejected options leave no
                            // pending state.
                            JSONObject options = PaymentOptions.validate(request.getJSONObject("options"));
                            pending = id;
                            reply = messageReply;
                            activity.startActivityForResult(new Intent(activity, PaymentActivity.class)
                                    .putExtra("request", id)
                                    .putExtra("options", options.toString()), REQUEST);
                            send(messageReply, id, "opened", null);
                        } catch (Exception ignored) {
                            // If launching fails after pending was set for this id, the state is
                            // cleared so later payments are not blocked.
                            if (id != null && Objects.equals(id, pending)) {
                                pending = null;
                                reply = null;
                            }
                            if (id != null) {
                                send(messageReply, id, "error",
                                        "Razorpay could not open. Check the payment status before trying again.");
                            }
                        }
                    });
        }
    }

    boolean trustedPage() {
        try {
            Uri current = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
            String page = current.getScheme() + "://" + current.getAuthority();
            if (!origin.equals(page)) return false;
            // Only the origin's root or /index.html counts. Other paths, and URLs that throw while
            // being parsed, return false.
            return "/".equals(current.getPath()) || "/index.html".equals(current.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    void save(Bundle state) {
        if (pending != null) state.putString("triq.payment.request", pending);
    }

    void result(int status, Intent data) {
        // State is cleared before any check, so each request receives at most one result.
        String request = pending;
        JavaScriptReplyProxy target = reply;
        pending = null;
        reply = null;
        if (request == null || target == null || !trustedPage()) return;
        try {
            JSONObject result;
            // A missing result, or one whose request id differs, is reported as dismissed.
            if (data == null || !Objects.equals(request, data.getStringExtra("request"))) {
                result = new JSONObject().put("status", "dismissed");
            } else {
                result = new JSONObject(data.getStringExtra("result"));
            }
            result.put("id", request);
            target.postMessage(result.toString());
        } catch (Exception ignored) {
            // If the result JSON cannot be parsed, the page is told the payment was dismissed.
            send(target, request, "dismissed", null);
        }
    }

    private static void send(JavaScriptReplyProxy proxy, String id, String status, String message) {
        try {
            JSONObject result = new JSONObject().put("id", id).put("status", status);
            if (message != null) result.put("message", message);
            proxy.postMessage(result.toString());
        } catch (Exception ignored) { }
    }
}
