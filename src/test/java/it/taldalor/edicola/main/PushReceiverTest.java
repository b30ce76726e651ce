/*
 * Feeds a push intent straight to PushReceiver.onReceive with the Robolectric application context.
 * It then reads the posted notification back from the shadow NotificationManager to check its
 * title, text, channel and the intent its content PendingIntent would fire.
 */
package it.taldalor.edicola.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 22, push (the registration at start is SplashScreenTest's): a received push shows a notification that opens SplashScreen. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    @Test
    public void pushShowsNotificationOpeningTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        // The message travels in the "default" extra and must reach the notification text
        // unchanged, accented letter included.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", "È uscito il nuovo numero");
        new PushReceiver().onReceive(app, push);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, so a receiver that posted twice would fail here.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Edicola", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("È uscito il nuovo numero", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default_channel_notification_id", notification.getChannelId());
        // The shadow returns the intent wrapped in the PendingIntent without firing it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
        // assertEquals compares the whole flag set, so any extra flag on the intent fails, unlike
        // a single-bit test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
    }
}
