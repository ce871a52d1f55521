/*
 * Checks NotificationSupport, PushSupport.identifier and NotificationText directly against the
 * Robolectric application and its NotificationManager, without an activity. Before each test,
 * setUp creates the channels and sets the signed-in identity to u1, so show and consumeIntent
 * compare incoming users with u1. The tests cover the gates on showing a notice, what changing
 * identity clears, the sync that cancels notices from other devices, one-time consumption of push
 * intents, the identifier rule and how titles and bodies are shortened.
 */
package com.fenvaro.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSupportTest {
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        // Channels are created first so show has channels to post on.
        NotificationSupport.channels(app);
        NotificationSupport.identity(app, "u1");
    }

    private boolean show(String id) throws Exception {
        // Builds a minimal notice for user u1 with a title.
        return NotificationSupport.show(app, "u1", new JSONObject().put("id", id).put("title", "T"));
    }

    @Test
    public void showNeedsConsentAndPermissionThenPostsOnce() throws Exception {
        // Without consent nothing is shown.
        assertFalse(show("n1"));
        NotificationSupport.prefs(app).edit().putBoolean("pushConsent", true).commit();
        // Consent without the permission is still refused.
        assertFalse(show("n1"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A user that differs from the identity u1 is refused.
        assertFalse(NotificationSupport.show(app, "u2", new JSONObject().put("id", "n1")));
        // A dotted id would break the dot-split tag and is refused.
        assertFalse(show("bad.id"));
        assertTrue(show("n1"));
        // A second show of the same id is refused, leaving one notification.
        assertFalse(show("n1"));
        assertEquals(1, manager.getActiveNotifications().length);

        // Switching identity removes active notices and empties the seen set.
        NotificationSupport.identity(app, "u2");
        assertEquals(0, manager.getActiveNotifications().length);
        assertTrue(NotificationSupport.seen(app).isEmpty());
    }

    @Test
    public void syncCancelsOtherDevicesAndKeepsThisOnesIdsAsSeen() {
        // Before a device id is stored, tags use "local".
        assertEquals("triq.processor.local.n1", NotificationSupport.tag(app, "n1"));
        PushSupport.device(app, "dev-1");
        assertEquals("triq.processor.dev-1.n1", NotificationSupport.tag(app, "n1"));
        Notification plain = new Notification.Builder(app, NotificationSupport.QUIET).build();
        manager.notify("triq.processor.dev-1.mine", 0, plain);
        manager.notify("triq.processor.dev-9.theirs", 0, plain);
        manager.notify("triq.processor.local.early", 0, plain);
        // dev-9 is another device, so its notice is cancelled; the dev-1 and local notices remain,
        // two in all.
        NotificationSupport.syncSystemNotifications(app);
        assertEquals(2, manager.getActiveNotifications().length);
        assertNull(shadowOf(manager).getNotification("triq.processor.dev-9.theirs", 0));
        // Only this device's ids become seen; "early" under local does not.
        assertTrue(NotificationSupport.seen(app).contains("mine"));
        assertFalse(NotificationSupport.seen(app).contains("early"));
    }

    @Test
    public void pushIntentOpensOnlyWithThisDevicesId() {
        PushSupport.device(app, "dev-1");
        Intent other = new Intent().putExtra("notificationId", "n1").putExtra("userId", "u1")
                .putExtra("deviceId", "dev-2");
        // A deviceId that differs from the stored one is ignored.
        assertNull(NotificationSupport.consumeIntent(app, other));
        Intent mine = new Intent().putExtra("notificationId", "n1").putExtra("userId", "u1")
                .putExtra("deviceId", "dev-1").putExtra("conversationId", "bad.chat");
        JSONObject opened = NotificationSupport.consumeIntent(app, mine);
        assertNotNull(opened);
        assertEquals("n1", opened.optString("id"));
        // "bad.chat" fails the identifier rule, so chat comes back empty while the notice still
        // opens.
        assertEquals("", opened.optString("chat"));
        // An intent is consumed once; the same one gives null the second time.
        assertNull(NotificationSupport.consumeIntent(app, mine));
        Intent otherUser = new Intent().putExtra("noticeId", "n2").putExtra("noticeUser", "u2");
        // The launch keys carry user u2, which differs from identity u1.
        assertNull(NotificationSupport.consumeIntent(app, otherUser));
    }

    @Test
    public void identifiersRefuseDotsNullEmptyAndOverLong() {
        assertTrue(PushSupport.identifier("Ab_9-z"));
        assertFalse(PushSupport.identifier("a.b"));
        assertFalse(PushSupport.identifier(null));
        assertFalse(PushSupport.identifier(""));
        // 128 characters is the upper bound; 129 fails.
        assertTrue(PushSupport.identifier("a".repeat(128)));
        assertFalse(PushSupport.identifier("a".repeat(129)));
    }

    @Test
    public void textShortensTicketIdsAndLongBodies() throws Exception {
        JSONObject ticket = new JSONObject().put("title", "New ticket chat message")
                .put("body", "Reply on ticket #123e4567-e89b-12d3-a456-426614174000");
        // The title keeps the last ten characters of the ticket id: ...426614174000 gives
        // #6614174000.
        assertEquals("Ticket #6614174000", NotificationText.title(ticket));
        assertEquals("New message. Tap to open chat.", NotificationText.body(ticket));
        String body = NotificationText.body(new JSONObject().put("body", "x".repeat(200)));
        // A 200-character body is cut to 140 characters, the last being an ellipsis.
        assertEquals(140, body.length());
        assertTrue(body.endsWith("…"));
    }
}
