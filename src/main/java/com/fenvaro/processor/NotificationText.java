/*
 * Builds short notification titles and bodies from a payload. It replaces each UUID with # and its
 * last ten hex digits, collapses whitespace and truncates by code point. When the title is "New
 * ticket chat message", the title instead names the ticket found in the body and the body becomes
 * a fixed prompt.
 */
package com.fenvaro.processor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NotificationText {
    private static final Pattern UUID = Pattern.compile(
            "#?([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12})");
    private static final Pattern TICKET = Pattern.compile(
            "(?i)\\bticket\\s+#?([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})");

    static String shortId(String id) {
        String compact = id.replace("-", "");
        // Example: 123e4567-e89b-12d3-a456-426614174000 loses its dashes and keeps its last ten
        // characters, 6614174000. Strings shorter than ten characters are returned whole.
        return compact.substring(Math.max(0, compact.length() - 10));
    }

    static String compact(String value, int limit) {
        Matcher match = UUID.matcher(value == null ? "" : value);
        StringBuffer result = new StringBuffer();
        while (match.find()) {
            match.appendReplacement(result, Matcher.quoteReplacement("#" + shortId(match.group(1))));
        }
        match.appendTail(result);
        String safe = result.toString().replaceAll("\\s+", " ").trim();
        // Past the limit, keeps limit-1 code points and appends an ellipsis, so the result is
        // exactly limit code points. For example, limit 64 applied to 70 code points gives 63 plus
        // "…".
        return safe.codePointCount(0, safe.length()) > limit
                ? safe.substring(0, safe.offsetByCodePoints(0, limit - 1)) + "…"
                : safe;
    }

    static String title(JSONObject notification) {
        String raw = notification.optString("title", "TRIQ Processor");
        Matcher ticket = TICKET.matcher(notification.optString("body", ""));
        // Example: a body containing "ticket #<uuid>" yields "Ticket #" plus its shortId. Without
        // a match, the title falls through to compact.
        if (raw.equalsIgnoreCase("New ticket chat message") && ticket.find()) {
            return "Ticket #" + shortId(ticket.group(1));
        }
        return compact(raw, 64);
    }

    static String body(JSONObject notification) {
        if (notification.optString("title").equalsIgnoreCase("New ticket chat message")) {
            return "New message. Tap to open chat.";
        }
        return compact(notification.optString("body", ""), 140);
    }
}
