/*
 * Checks that the push token is kept and sent to the portal whenever a session is available, and
 * how an incoming push message becomes a notification. The messaging service is created through
 * Robolectric and called directly with new tokens and messages. Token state is read back through
 * PushTokenStore, and notifications through the shadowed NotificationManager.
 */
package net.zenrinor.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The push token reaches the portal; a push message becomes a notification. */
public class PushJobsTest extends PortalCase {
    /**
     * A token exists from the first launch but needs syncing until a sign-in. Signing out marks it
     * unsynced again, and a new token needs syncing until the next launch with a stored session.
     */
    @Test public void theTokenIsStoredAndSyncedAfterSignIn() {
        launch();
        assertFalse(PushTokenStore.current(app).isEmpty());
        assertTrue(PushTokenStore.needsSync(app));
        signIn(PAID, PAID_PASSWORD);
        assertFalse(PushTokenStore.needsSync(app));
        click("☰");
        click("Keluar");
        click("Keluar");
        assertTrue(PushTokenStore.needsSync(app));
        type(field("Masukkan kode pelanggan"), PAID);
        type(field("Masukkan password"), PAID_PASSWORD);
        click("Masuk");
        assertFalse(PushTokenStore.needsSync(app));

        // The new token is stored with its surrounding spaces trimmed.
        Robolectric.setupService(WifiKuMessagingService.class).onNewToken("  token-baru  ");
        assertEquals("token-baru", PushTokenStore.current(app));
        assertTrue(PushTokenStore.needsSync(app));
        launch();
        assertShows("Halo, Kak");
        assertFalse(PushTokenStore.needsSync(app));
    }

    @Test public void aMessageIsPostedOnItsChannelAndOpensItsInboxMessage() {
        WifiKuMessagingService service = Robolectric.setupService(WifiKuMessagingService.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        RemoteMessage message = new RemoteMessage(Map.of("title", "Tagihan terbit", "channel", " Payment ",
                "messageId", "102"), new RemoteMessage.Notification("abaikan", "Tagihan Desember sudah terbit."));
        service.onMessageReceived(message);
        // Without the notification permission nothing is posted, and the same message posts once
        // it is granted.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message);
        // The channel value Payment, surrounded by spaces, maps to the billing channel. The title
        // comes from the data map and the text from the notification body, and the tap intent
        // opens MainActivity at message 102.
        Notification posted = shadowOf(manager).getNotification(20102);
        assertEquals(NotificationChannels.BILLING, posted.getChannelId());
        assertEquals("Tagihan terbit", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tagihan Desember sudah terbit.", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(102L, opens.getLongExtra(WifiKuMessagingService.EXTRA_MESSAGE_ID, 0));
        signIn(PAID, PAID_PASSWORD);
        launch(opens);
        assertShows("Pemeliharaan jaringan");
    }
}
