/*
 * Runs MainActivity under Robolectric and checks one job per test through the paths that the
 * activity joins: asset serving and channel creation, back navigation, the payment round trip,
 * opening a notification from launch extras or a tap, consent and permission, the device id, the
 * settings page, and camera capture. The static helpers launch the activity, reach its WebView and
 * TRIQNotifications object, call its WebViewClient directly and record payment replies;
 * PaymentTest also uses them. Each test launches a fresh activity. Several tests depend on call
 * order, since notifications need a session, consent, permission and a device id before they show.
 */
package com.fenvaro.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** One test a job, through MainActivity as the app joins the parts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected start URL; the build query is part of what the activity loads.
     */
    static final String PAGE = "https://appassets.androidplatform.net/index.html?processor-build=10010";

    /**
     * setup drives create, start and resume. The extras stand in for a launch from a notification.
     */
    static ActivityController<MainActivity> launch(Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView web(Activity activity) {
        // setContentView(web) makes the WebView the content view's first child.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.PageNotifications page(Activity activity) {
        // Fetches the object that MainActivity registered under TRIQNotifications.
        return (MainActivity.PageNotifications) shadowOf(web(activity)).getJavascriptInterface("TRIQNotifications");
    }

    /**
     * Calls the activity's WebViewClient directly with a minimal main-frame GET, so asset can be
     * checked without loading.
     */
    static WebResourceResponse fetch(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    /**
     * Records each reply in order, so tests can read the first and the last status.
     */
    static JavaScriptReplyProxy collect(List<String> replies) {
        return new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                replies.add(message);
            }
        };
    }

    @Test
    public void startShowsThePackagedPageAndCreatesChannels() throws Exception {
        MainActivity activity = launch(null).get();
        WebView web = web(activity);
        // A first launch loads the start page and clears the WebView cache.
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasClearCacheCalled());
        WebResourceResponse page = fetch(web, PAGE);
        assertEquals("text/html", page.getMimeType());
        try (InputStream body = page.getData()) {
            assertTrue(new String(body.readAllBytes(), "UTF-8").contains("openTriqNotification"));
        }
        // The bare root also maps to index.html.
        assertNotNull(fetch(web, "https://appassets.androidplatform.net/"));
        assertNull(fetch(web, "https://appassets.androidplatform.net/missing.js"));
        // Another origin is left to the WebView, so the client returns null.
        assertNull(fetch(web, "https://example.com/index.html"));
        // A second launch in the same process does not clear the cache again.
        assertFalse(shadowOf(web(launch(null).get())).wasClearCacheCalled());

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (String tone : new String[]{"message", "chime", "soft"}) {
            Uri sound = manager.getNotificationChannel(NotificationSupport.channel(tone)).getSound();
            // getIdentifier returns 0 when no raw resource of that name exists, so each tone
            // channel must point at a packaged sound.
            assertNotEquals(0, activity.getResources().getIdentifier(sound.getLastPathSegment(), "raw",
                    activity.getPackageName()));
        }
        // The quiet channel has no sound.
        assertNull(manager.getNotificationChannel(NotificationSupport.QUIET).getSound());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        MainActivity activity = launch(null).get();
        // Sets the history state that decides which branch back() takes.
        shadowOf(web(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paymentFromThePageReturnsTheCheckoutOutcome() throws Exception {
        MainActivity activity = launch(null).get();
        List<String> replies = new ArrayList<>();
        JavaScriptReplyProxy reply = collect(replies);
        // The page sends an id, an action and the checkout options.
        String request = new JSONObject().put("id", "pay-0123456789abcdef").put("action", "open")
                .put("options", new JSONObject().put("key", "rzp_test_abc").put("order_id", "order_1")
                        .put("amount", 5000).put("currency", "INR")).toString();
        // true means a listener for TRIQPayment accepted a main-frame message from ORIGIN.
        assertTrue(WebViewCompat.postFromPage(web(activity), "TRIQPayment", request, MainActivity.ORIGIN, true, reply));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentBridge.REQUEST, started.requestCode);
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());

        // With no payment queued, the checkout finishes as dismissed (see PaymentTest).
        PaymentActivity checkout = Robolectric.buildActivity(PaymentActivity.class, started.intent).setup().get();
        // Feeds the checkout's result back through onActivityResult into PaymentBridge.result.
        shadowOf(activity).receiveResult(started.intent, shadowOf(checkout).getResultCode(),
                shadowOf(checkout).getResultIntent());
        // Exactly two replies are expected: "opened" first, then the outcome carrying the same id.
        assertEquals(2, replies.size());
        assertEquals("opened", new JSONObject(replies.get(0)).getString("status"));
        JSONObject outcome = new JSONObject(replies.get(1));
        assertEquals("pay-0123456789abcdef", outcome.getString("id"));
        assertEquals("dismissed", outcome.getString("status"));
    }

    @Test
    public void sessionOpensTheLaunchNotification() {
        Bundle extras = new Bundle();
        extras.putString("noticeId", "n1");
        extras.putString("noticeUser", "u1");
        extras.putString("noticeChat", "c-7");
        // noticeUser must match the session user for the notice to open.
        MainActivity activity = launch(extras).get();
        // Starting the matching session is what triggers the open.
        page(activity).session("u1");
        assertEquals("openTriqNotification(\"n1\", \"c-7\")", shadowOf(web(activity)).getLastEvaluatedJavascript());
        // The extra is removed so the same launch cannot open the notice again.
        assertFalse(activity.getIntent().hasExtra("noticeId"));
    }

    @Test
    public void showPostsOnceOnTheTonesChannelAndTapOpensIt() {
        ActivityController<MainActivity> controller = launch(null);
        MainActivity activity = controller.get();
        // Notifications show only after a session, consent, the permission and a device id, so all
        // are set first.
        page(activity).session("u1");
        page(activity).consent(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page(activity).device("dev-1");
        String notice = "{\"id\":\"n2\",\"title\":\"Hello\",\"body\":\"World\",\"tone\":\"chime\",\"conversationId\":\"c9\"}";
        page(activity).show(notice);
        // Posting the same id twice leaves one notification.
        page(activity).show(notice);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, manager.getActiveNotifications().length);
        // Tag shape is triq.processor.<device id>.<notification id>.
        assertEquals("triq.processor.dev-1.n2", manager.getActiveNotifications()[0].getTag());
        android.app.Notification shown = manager.getActiveNotifications()[0].getNotification();
        // Tone chime selects the chime channel.
        assertEquals("triq_processor_chime_v2", shown.getChannelId());
        assertEquals("Hello", shown.extras.getString(android.app.Notification.EXTRA_TITLE));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent reaches onNewIntent, then NotificationSupport.open, which evaluates
        // openTriqNotification.
        controller.newIntent(tap);
        assertEquals("openTriqNotification(\"n2\", \"c9\")", shadowOf(web(activity)).getLastEvaluatedJavascript());

        // A resume clears shown notifications and records their ids as seen.
        controller.pause().resume();
        assertEquals(0, manager.getActiveNotifications().length);
        assertTrue(NotificationSupport.seen(activity).contains("n2"));
    }

    @Test
    public void consentAsksForThePermissionAndAllowedFollowsIt() {
        MainActivity activity = launch(null).get();
        assertFalse(page(activity).allowed());
        page(activity).consent(true);
        // Giving consent without the permission asks for it with NotificationSupport.PERMISSION.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(NotificationSupport.PERMISSION, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Consent alone is not enough; allowed also needs the grant.
        assertFalse(page(activity).allowed());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(page(activity).allowed());
        // Withdrawing consent turns allowed off even while the permission stays granted.
        page(activity).consent(false);
        assertFalse(page(activity).allowed());
    }

    @Test
    public void deviceStoresOnlyAnIdentifier() {
        MainActivity activity = launch(null).get();
        page(activity).device("dev-1");
        // "dev.2" contains a dot and is refused, so the tag still carries dev-1.
        page(activity).device("dev.2");
        assertEquals("triq.processor.dev-1.n1", NotificationSupport.tag(activity, "n1"));
    }

    @Test
    public void settingsOpensTheAppsNotificationPage() {
        MainActivity activity = launch(null).get();
        page(activity).settings();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("com.fenvaro.processor", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void cameraPhotoReachesThePageThroughCameraFiles() throws Exception {
        MainActivity activity = launch(null).get();
        WebView web = web(activity);
        List<Uri[]> chosen = new ArrayList<>();
        // null params are accepted because onShowFileChooser ignores them.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::add, null));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The name is camera- plus a UUID's lowercase hex and hyphens, ending in .jpg.
        assertTrue(photo.toString().matches("content://com\\.fenvaro\\.processor\\.files/camera-[a-f0-9-]+\\.jpg"));

        ContentResolver resolver = activity.getContentResolver();
        // Writing through the resolver plays the camera app's part.
        try (OutputStream out = resolver.openOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // RESULT_OK delivers the same Uri the camera was given.
        assertArrayEquals(new Uri[]{photo}, chosen.get(0));
        try (InputStream in = resolver.openInputStream(photo)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        // The test expects a name not ending in .jpg to match nothing.
        assertNull(resolver.query(Uri.parse("content://com.fenvaro.processor.files/camera-1.png"), null, null, null, null));
        try {
            // A nested path is expected to be refused with FileNotFoundException.
            resolver.openInputStream(Uri.parse("content://com.fenvaro.processor.files/x/camera-1.jpg"));
            fail();
        } catch (FileNotFoundException expected) { }

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::add, null);
        camera = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled capture answers the chooser with null.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(1));
    }
}
