/*
 * Stand-in for Razorpay's PaymentResultWithDataListener: how checkout reports its outcome to the
 * activity that opened it.
 */
package com.razorpay;

public interface PaymentResultWithDataListener {
    void onPaymentSuccess(String paymentId, PaymentData data);

    void onPaymentError(int code, String response, PaymentData data);
}
