/*
 * Rebuilds Razorpay Checkout options from caller JSON. It copies only key, order_id, an integral
 * positive amount, a three-letter currency, bounded name and description, and a prefill limited to
 * name, email and contact, then adds a fixed theme color. Any missing or invalid required field
 * throws.
 */
package com.fenvaro.processor;

import org.json.JSONObject;

final class PaymentOptions {
    static JSONObject validate(JSONObject source) throws Exception {
        String key = source.getString("key");
        String order = source.getString("order_id");
        String currency = source.getString("currency");
        Object rawAmount = source.get("amount");
        if (!(rawAmount instanceof Number)) throw new IllegalArgumentException("amount");
        Number parsedAmount = (Number) rawAmount;
        double decimalAmount = parsedAmount.doubleValue();
        long amount = parsedAmount.longValue();
        if (!key.matches("rzp_(test|live)_[A-Za-z0-9]+")
                || !order.matches("order_[A-Za-z0-9_-]+")
                || !currency.matches("[A-Z]{3}")
                || amount <= 0 || amount > 9_007_199_254_740_991L || decimalAmount != amount) {
            throw new IllegalArgumentException("checkout");
        }
        JSONObject result = new JSONObject()
                .put("key", key)
                .put("order_id", order)
                .put("amount", amount)
                .put("currency", currency);
        for (String field : new String[]{"name", "description"}) {
            // Optional fields longer than 240 characters throw instead of being cut.
            if (source.has(field)) result.put(field, limited(source.getString(field), 240));
        }
        JSONObject prefill = source.optJSONObject("prefill");
        if (prefill != null) {
            JSONObject safePrefill = new JSONObject();
            for (String field : new String[]{"name", "email", "contact"}) {
                if (prefill.has(field)) safePrefill.put(field, limited(prefill.getString(field), 254));
            }
            // Prefill keeps only the three listed fields, each up to 254 characters, and drops any
            // other keys.
            result.put("prefill", safePrefill);
        }
        result.put("theme", new JSONObject().put("color", "#087c59"));
        return result;
    }

    private static String limited(String value, int max) {
        if (value.length() > max) throw new IllegalArgumentException("length");
        return value;
    }
}
