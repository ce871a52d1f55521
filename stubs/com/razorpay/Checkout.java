/*
 * Stand-in for Razorpay's Checkout, a billing service that is not rebuilt here. It answers
 * unpaid: open reports the payment cancelled (code 0) to the activity that opened it. Only a
 * test's own call to payNext makes the next open report a success.
 */
package com.razorpay;

import android.app.Activity;

import org.json.JSONObject;

public class Checkout {
    private static PaymentData nextPayment;
    private String keyId;

    /** For tests only: the next open reports this payment as made. */
    public static void payNext(PaymentData payment) {
        nextPayment = payment;
    }

    public void setKeyID(String keyId) {
        this.keyId = keyId;
    }

    public void open(Activity activity, JSONObject options) {
        if (keyId == null || !options.has("order_id")) throw new IllegalStateException("checkout");
        PaymentResultWithDataListener listener = (PaymentResultWithDataListener) activity;
        PaymentData payment = nextPayment;
        nextPayment = null;
        if (payment != null) listener.onPaymentSuccess(payment.getPaymentId(), payment);
        else listener.onPaymentError(0, "Payment cancelled", new PaymentData(null, options.optString("order_id"), null));
    }
}
