/*
 * Checks the payment path in three layers: PaymentActivity yields one outcome per checkout,
 * PaymentOptions rebuilds options from an allow list, and the bridge that MainActivity sets up
 * accepts messages only from the trusted page and allows one payment at a time. The checkout
 * helper drives PaymentActivity straight from an intent, and the bridge test reuses
 * MainActivityTest's launch, web and collect helpers. Replies are read by their status field. The
 * bridge test depends on message order, because an accepted open stays in flight across
 * recreation.
 */
package com.fenvaro.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * A baseline that passes validation; each test changes one field.
     */
    private static JSONObject options() throws Exception {
        return new JSONObject().put("key", "rzp_live_K1").put("order_id", "order_9").put("amount", 100)
                .put("currency", "INR");
    }

    /**
     * A non-null restored bundle plays the activity's recreation while a checkout is open.
     */
    private static JSONObject checkout(JSONObject options, Bundle restored) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
                .putExtra("request", "r1").putExtra("options", options.toString());
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).create(restored).get();
        // After a restore, an error callback with code 2 is expected to give "pending".
        if (restored != null) activity.onPaymentError(2, "", null);
        // Every outcome, even an error, returns RESULT_OK with the request id and a JSON result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("r1", shadowOf(activity).getResultIntent().getStringExtra("request"));
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void checkoutReturnsOneOutcome() throws Exception {
        // With nothing queued, the checkout comes back dismissed.
        assertEquals("dismissed", checkout(options(), null).getString("status"));
        // Queues a successful payment for the next checkout.
        Checkout.payNext(new PaymentData("pay_1", "order_9", "sig"));
        JSONObject paid = checkout(options(), null);
        assertEquals("success", paid.getString("status"));
        assertEquals("pay_1", paid.getJSONObject("payment").getString("razorpay_payment_id"));
        // A key without the rzp_ prefix gives an error outcome.
        assertEquals("error", checkout(options().put("key", "pk_1"), null).getString("status"));
        assertEquals("pending", checkout(options(), new Bundle()).getString("status"));
    }

    @Test
    public void optionsAreRebuiltFromTheAllowList() throws Exception {
        // Unknown keys such as notes are dropped, prefill keeps only allowed fields, and a theme
        // colour is added.
        JSONObject valid = PaymentOptions.validate(options().put("name", "Shop").put("notes", "dropped")
                .put("prefill", new JSONObject().put("email", "a@b.c").put("method", "upi")));
        assertFalse(valid.has("notes"));
        assertFalse(valid.getJSONObject("prefill").has("method"));
        assertEquals("#087c59", valid.getJSONObject("theme").getString("color"));
        // Rejected in turn: a fractional amount, an amount given as a string, a zero amount, a
        // lowercase currency, an order_id of "9" and a 241-character name.
        for (JSONObject invalid : new JSONObject[]{options().put("amount", 100.5), options().put("amount", "100"),
                options().put("amount", 0), options().put("currency", "inr"), options().put("order_id", "9"),
                options().put("name", "n".repeat(241))}) {
            try {
                PaymentOptions.validate(invalid);
                fail(invalid.toString());
            } catch (Exception expected) { }
        }
    }

    @Test
    public void bridgeTakesOnlyTheTrustedPageAndOnePaymentAtATime() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = MainActivityTest.launch(null);
        List<String> replies = new ArrayList<>();
        JavaScriptReplyProxy reply = MainActivityTest.collect(replies);
        String open = new JSONObject().put("id", "pay-0123456789abcdef").put("action", "open")
                .put("options", options()).toString();
        WebView web = MainActivityTest.web(controller.get());
        // A foreign origin finds no listener, so postFromPage returns false.
        assertFalse(WebViewCompat.postFromPage(web, "TRIQPayment", open, "https://example.com", true, reply));
        // A message that is not from the main frame is dropped without a reply.
        WebViewCompat.postFromPage(web, "TRIQPayment", open, MainActivity.ORIGIN, false, reply);
        // A short id is likewise dropped without a reply.
        WebViewCompat.postFromPage(web, "TRIQPayment", open.replace("pay-0123456789abcdef", "short"), MainActivity.ORIGIN, true, reply);
        assertTrue(replies.isEmpty());
        // Invalid options produce an error reply and start no activity.
        WebViewCompat.postFromPage(web, "TRIQPayment", open.replace("rzp_live", "bad"), MainActivity.ORIGIN, true, reply);
        assertEquals("error", lastStatus(replies));
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        WebViewCompat.postFromPage(web, "TRIQPayment", open, MainActivity.ORIGIN, true, reply);
        assertEquals("opened", lastStatus(replies));
        // A second open while one is in flight gets an error.
        WebViewCompat.postFromPage(web, "TRIQPayment", open, MainActivity.ORIGIN, true, reply);
        assertEquals("error", lastStatus(replies));

        // After recreation the restored bridge still holds the open payment, so a further open
        // errors.
        controller.recreate();
        web = MainActivityTest.web(controller.get());
        WebViewCompat.postFromPage(web, "TRIQPayment", open, MainActivity.ORIGIN, true, reply);
        assertEquals("error", lastStatus(replies));
        // Once another page is loaded, messages get no reply at all.
        web.loadUrl(MainActivity.ORIGIN + "/other.html");
        int count = replies.size();
        WebViewCompat.postFromPage(web, "TRIQPayment", open, MainActivity.ORIGIN, true, reply);
        assertEquals(count, replies.size());
    }

    /**
     * Status of the most recent reply.
     */
    private static String lastStatus(List<String> replies) throws Exception {
        return new JSONObject(replies.get(replies.size() - 1)).getString("status");
    }
}
