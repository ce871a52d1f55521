/*
 * Stand-in for Razorpay's PaymentData: the ids that a checkout outcome carries.
 */
package com.razorpay;

/**
 * Keeps a checkout outcome's payment, order and signature ids, all fixed when built.
 */
public class PaymentData {
    private final String paymentId;
    private final String orderId;
    private final String signature;

    public PaymentData(String paymentId, String orderId, String signature) {
        this.paymentId = paymentId;
        this.orderId = orderId;
        this.signature = signature;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSignature() {
        return signature;
    }
}
