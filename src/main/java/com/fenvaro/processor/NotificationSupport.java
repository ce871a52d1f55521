/*
 * Posts app notifications on one channel per tone and ties them to one signed-in user and one push
 * device ID. Preferences hold the current user and a JSON list of up to 400 notification IDs
 * already shown or opened; identity clears that list and all notifications when the user changes.
 * show checks the user, permission and the seen list, then posts a private notification tagged
 * with the device ID, and syncSystemNotifications folds visible tagged notifications back into the
 * seen list. consumeIntent reads and strips notification extras from a launch intent. Shared state
 * changes under the static LOCK.
 */
package com.fenvaro.processor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NotificationSupport {
    /**
     * Channel ID for the "off" tone; the other tones get a versioned ID from channel.
     */
    static final String QUIET = "triq_processor_silent_v1";
    static final int PERMISSION = 35;
    /**
     * Serialises the read-modify-write of the user and seen preferences and the scan of active
     * notifications. Java monitors are reentrant, so wasShown and clearPresented can call
     * syncSystemNotifications while already holding it.
     */
    static final Object LOCK = new Object();
    private final MainActivity activity;

    NotificationSupport(MainActivity activity) {
        this.activity = activity;
        // Creating the channels here makes them exist before show posts on them; creating an
        // existing channel ID again does not fail.
        channels(activity);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("processor_notifications", Context.MODE_PRIVATE);
    }

    static String channel(String tone) {
        // Example: "chime" maps to triq_processor_chime_v2, and "off" maps to QUIET.
        return "off".equals(tone) ? QUIET : "triq_processor_" + tone + "_v2";
    }

    static void channels(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // There is one channel per accepted tone, and show replaces any other tone with "message",
        // so a notification is never posted to a missing channel.
        for (String tone : new String[]{"message", "chime", "soft", "off"}) {
            boolean quiet = "off".equals(tone);
            NotificationChannel channel = new NotificationChannel(channel(tone),
                    quiet ? "Silent TRIQ updates" : "TRIQ " + tone + " alerts",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Message and service notifications");
            channel.setShowBadge(true);
            // The silent channel has no sound and no vibration. Audible channels play
            // raw/triq_<tone> from this package.
            channel.enableVibration(!quiet);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setSound(quiet ? null : Uri.parse("android.resource://" + context.getPackageName()
                            + "/raw/triq_" + tone),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            notifications.createNotificationChannel(channel);
        }
    }

    static boolean allowed(Context context) {
        // All three must hold: the consent from PermissionSupport, notifications enabled in system
        // settings, and, on Android 13 and later, the POST_NOTIFICATIONS runtime grant.
        return PermissionSupport.pushConsent(context)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    boolean allowed() {
        return allowed(activity);
    }

    static void identity(Context context, String user) {
        synchronized (LOCK) {
            // State resets only when the user changes. commit writes synchronously, so the seen
            // list is gone before the previous user's notifications are cancelled.
            if (!user.equals(prefs(context).getString("user", ""))) {
                prefs(context).edit().putString("user", user).remove("seen").commit();
                context.getSystemService(NotificationManager.class).cancelAll();
            }
        }
    }

    void session(String user) {
        identity(activity, user);
        syncSystemNotifications(activity);
        // An empty user skips intent handling; consumeIntent would return null for it anyway.
        if (!user.isEmpty()) open(activity.getIntent());
    }

    static LinkedHashSet<String> seen(Context context) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        try {
            // Stored JSON that cannot be parsed counts as an empty list. Insertion order is kept,
            // so the oldest ID comes first.
            JSONArray values = new JSONArray(prefs(context).getString("seen", "[]"));
            for (int index = 0; index < values.length(); index++) result.add(values.getString(index));
        } catch (JSONException ignored) { }
        return result;
    }

    static void remember(Context context, String id) {
        synchronized (LOCK) {
            LinkedHashSet<String> values = seen(context);
            values.add(id);
            while (values.size() > 400) values.remove(values.iterator().next());
            prefs(context).edit().putString("seen", new JSONArray(values).toString()).commit();
        }
    }

    static String tag(Context context, String id) {
        // Uses "local" when no device ID is stored, giving tags like triq.processor.local.<id>.
        String device = PushSupport.prefs(context).getString("deviceId", "local");
        return "triq.processor." + device + "." + id;
    }

    static void syncSystemNotifications(Context context) {
        synchronized (LOCK) {
            SharedPreferences devices = PushSupport.prefs(context);
            String device = devices.getString("deviceId", "");
            String prefix = "triq.processor." + device + ".";
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            for (StatusBarNotification active : notifications.getActiveNotifications()) {
                String tag = active.getTag();
                // Skips notifications that do not carry this class's tag prefix.
                if (tag == null || !tag.startsWith("triq.processor.")) continue;
                // Tags for another device ID are cancelled, and so is every device tag when no ID
                // is stored. Tags under triq.processor.local. are always left in place.
                if (device.isEmpty() || !tag.startsWith(prefix)) {
                    if (!tag.startsWith("triq.processor.local.")) notifications.cancel(tag, active.getId());
                    continue;
                }
                String id = tag.substring(prefix.length());
                // Visible notifications for the current device count as shown, so a later show
                // with the same ID posts nothing.
                if (PushSupport.identifier(id) && !seen(context).contains(id)) remember(context, id);
            }
        }
    }

    static boolean wasShown(Context context, String id) {
        synchronized (LOCK) {
            // Syncing first puts IDs still on screen into the seen list before the lookup.
            syncSystemNotifications(context);
            return seen(context).contains(id);
        }
    }

    static void clearPresented(Context context) {
        synchronized (LOCK) {
            // Syncing before cancelling records the removed IDs as seen, so show will not post
            // them again.
            syncSystemNotifications(context);
            context.getSystemService(NotificationManager.class).cancelAll();
        }
    }

    static boolean show(Context context, String user, JSONObject notification) {
        synchronized (LOCK) {
            // Refuses to post when no user is given, the given user differs from the stored one,
            // or notifications are not allowed.
            if (user.isEmpty() || !user.equals(prefs(context).getString("user", ""))
                    || !allowed(context)) return false;
            String id = notification.optString("id");
            // Invalid IDs and IDs already shown or still visible are dropped, so each ID is posted
            // at most once.
            if (!PushSupport.identifier(id) || wasShown(context, id)) return false;
            // sound:false forces "off", and an unknown tone such as "bell" becomes "message".
            String requestedTone = notification.optBoolean("sound", true)
                    ? notification.optString("tone", "message") : "off";
            String tone = Arrays.asList("message", "chime", "soft", "off").contains(requestedTone)
                    ? requestedTone : "message";
            String chat = notification.optString("conversationId", "");
            // Intents that differ only in extras count as equal for PendingIntent, so a per-ID
            // action keeps each notification's tap target distinct.
            Intent intent = new Intent(context, MainActivity.class)
                    .setAction("triq.processor.notification." + id).putExtra("noticeId", id)
                    .putExtra("noticeUser", user)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The chat ID is attached only when it passes the identifier check.
            if (PushSupport.identifier(chat)) intent.putExtra("noticeChat", chat);
            PendingIntent open = PendingIntent.getActivity(context, id.hashCode(), intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            int icon = context.getResources().getIdentifier("ic_notification", "drawable",
                    context.getPackageName());
            // This public version, with generic text, is what a locked screen shows instead of the
            // private title and body.
            Notification publicVersion = new Notification.Builder(context, channel(tone))
                    .setSmallIcon(icon).setContentTitle("TRIQ Processor")
                    .setContentText("You have a new update.").build();
            String title = NotificationText.title(notification);
            String body = NotificationText.body(notification);
            Notification display = new Notification.Builder(context, channel(tone))
                    .setSmallIcon(icon).setContentTitle(title).setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body)).setColor(0xFF073A82)
                    .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicVersion)
                    .setAutoCancel(true).setOnlyAlertOnce(true)
                    .setContentIntent(open).setCategory(Notification.CATEGORY_MESSAGE).build();
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            // Posting under the device-specific tag with ID 0 lets syncSystemNotifications
            // recognise the notification, and a repost with the same tag replaces it.
            notifications.notify(tag(context, id), 0, display);
            remember(context, id);
            return true;
        }
    }

    void show(String json) {
        try {
            // Malformed JSON is ignored. The stored user is passed as the owner, so the user check
            // in show passes whenever a user is stored.
            show(activity, prefs(activity).getString("user", ""), new JSONObject(json));
        } catch (JSONException ignored) { }
    }

    static JSONObject consumeIntent(Context context, Intent value) {
        SharedPreferences preferences = prefs(context);
        String user = preferences.getString("user", "");
        if (value == null || user.isEmpty()) return null;
        String id;
        String intentUser;
        String chat;
        // Accepts two sets of extras. The first is notificationId with userId, conversationId and
        // deviceId, where deviceId must match the stored device ID. The second is the notice*
        // extras that show puts on its PendingIntent.
        if (value.hasExtra("notificationId")) {
            id = value.getStringExtra("notificationId");
            intentUser = value.getStringExtra("userId");
            chat = value.getStringExtra("conversationId");
            String delivery = value.getStringExtra("deviceId");
            // Extras are removed before validation, so the same intent cannot be consumed a second
            // time.
            for (String extra : new String[]{"notificationId", "userId", "conversationId",
                    "deviceId"}) value.removeExtra(extra);
            if (delivery == null || !delivery.equals(PushSupport.prefs(context).getString("deviceId", "")))
                return null;
        } else {
            id = value.getStringExtra("noticeId");
            intentUser = value.getStringExtra("noticeUser");
            chat = value.getStringExtra("noticeChat");
            for (String extra : new String[]{"noticeId", "noticeUser", "noticeChat"})
                value.removeExtra(extra);
        }
        // The intent's user must equal the stored user. The opened ID is then remembered so it is
        // not posted again.
        if (!user.equals(intentUser) || !PushSupport.identifier(id)) return null;
        remember(context, id);
        try {
            // Returns id and chat, with chat empty when it fails the identifier check.
            return new JSONObject().put("id", id)
                    .put("chat", PushSupport.identifier(chat) ? chat : "");
        } catch (JSONException ignored) {
            return null;
        }
    }

    void open(Intent value) {
        JSONObject opened = consumeIntent(activity, value);
        if (opened != null) activity.openNotification(opened.optString("id"), opened.optString("chat"));
    }

    void settings() {
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
    }
}
