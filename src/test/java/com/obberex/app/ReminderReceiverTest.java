/*
 * Calls ReminderReceiver.onReceive directly, twice, for item 101. The first firing has overlay
 * permission and an unlocked screen. It must start OverlayAlarmService with the scheduled time,
 * post a notification without a full-screen intent, and arm a later alarm for the same item. The
 * second firing has the keyguard locked. It must start no service and give the notification a
 * full-screen intent that opens AlarmActivity with the item's title.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firingOpensOverlayOrAlarmScreenAndArmsTheNextOccurrence() {
        Intent fire = new Intent(app, ReminderReceiver.class).putExtra("item_id", 101).putExtra("scheduled_at", 5000L);
        // Overlay permission is granted before the first firing, so that firing takes the overlay
        // path.
        ShadowSettings.setCanDrawOverlays(true);
        new ReminderReceiver().onReceive(app, fire);
        Intent overlay = shadowOf(app).getNextStartedService();
        assertEquals(OverlayAlarmService.class.getName(), overlay.getComponent().getClassName());
        assertEquals(5000L, overlay.getLongExtra("scheduled_at", 0L));
        assertNull(notification().fullScreenIntent);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The next occurrence is checked against the current time, not against the 5000 ms
        // scheduled_at passed in.
        assertTrue(next.triggerAtTime > System.currentTimeMillis());
        assertEquals(101, shadowOf(next.operation).getSavedIntent().getIntExtra("item_id", -1));

        // Locked screen: the alarm screen comes through the full-screen notification.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        new ReminderReceiver().onReceive(app, fire);
        // Overlay permission is still granted here, so the locked keyguard alone switches the
        // path. The earlier service was already taken from the queue, so null means no new start.
        assertNull(shadowOf(app).getNextStartedService());
        Intent screen = shadowOf(notification().fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Beber água", screen.getStringExtra("title"));
    }

    /**
     * Reads the notification posted under id 101, the same number as the fired item_id.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
    }
}
