/*
 * Opens Razorpay Checkout with validated options and returns a single JSON result to its caller.
 * The result intent echoes the caller's request extra. It carries a status of success, dismissed,
 * pending or error, plus payment IDs on success or a message on error. finishWith keeps only the
 * first outcome.
 */
package com.fenvaro.processor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import org.json.JSONObject;

public final class PaymentActivity extends Activity implements PaymentResultWithDataListener {
    private boolean completed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance does not call Checkout.open again, so one launch never opens two
        // checkouts.
        if (savedInstanceState != null) return;
        try {
            JSONObject options = PaymentOptions.validate(new JSONObject(getIntent().getStringExtra("options")));
            Checkout checkout = new Checkout();
            checkout.setKeyID(options.getString("key"));
            // The key goes through setKeyID and is removed from the options passed to open.
            options.remove("key");
            checkout.open(this, options);
        } catch (Exception error) {
            // Any failure, including a missing or invalid options extra, finishes with an error
            // result.
            finishWith("error", null, "Razorpay could not open. Check your connection and payment status.");
        }
    }

    @Override
    public void onPaymentSuccess(String ignored, PaymentData data) {
        try {
            finishWith("success", new JSONObject()
                            .put("razorpay_payment_id", data.getPaymentId())
                            .put("razorpay_order_id", data.getOrderId())
                            .put("razorpay_signature", data.getSignature()),
                    null);
        } catch (Exception ignoredException) {
            // If the payment data cannot be packed into JSON, the outcome is reported as pending.
            finishWith("pending", null, null);
        }
    }

    @Override
    public void onPaymentError(int code, String ignored, PaymentData data) {
        // Error code 0 is reported as dismissed, and any other code as pending.
        finishWith(code == 0 ? "dismissed" : "pending", null, null);
    }

    @Override
    public void onBackPressed() {
        finishWith("dismissed", null, null);
    }

    private void finishWith(String status, JSONObject payment, String message) {
        // Makes later callbacks, such as back after success, unable to overwrite the first result.
        if (completed) return;
        completed = true;
        try {
            JSONObject result = new JSONObject().put("status", status);
            if (payment != null) result.put("payment", payment);
            if (message != null) result.put("message", message);
            setResult(RESULT_OK, new Intent()
                    .putExtra("request", getIntent().getStringExtra("request"))
                    .putExtra("result", result.toString()));
        } catch (Exception ignored) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
