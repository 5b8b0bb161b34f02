/*
 * Tests the anti-scam tip receiver under Robolectric, in two phases. With the tip on for 10:00,
 * one delivery must post a notification titled with today's tip. Its tap and full-screen intents
 * must both open the tip screen, the screen must also be started directly, and the next alarm must
 * be set back to the receiver at 10:00. The test then turns the tip off and checks that a second
 * delivery posts nothing, starts nothing and leaves no alarm.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AntiScamReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

    @Test
    public void postsTheTipOpensItsScreenAndRearmsTheAlarm() {
        AntiScamPreferences.save(context, true, 10, 0);
        new AntiScamReceiver().onReceive(context, new Intent());

        Notification posted = shadowOf(notifications).getNotification(150015);
        String title = posted.extras.getString(Notification.EXTRA_TITLE);
        assertEquals("🛡 Dica antigolpe: " + AntiScamContent.today().title, title);
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(AntiScamActivity.class.getName(), opens.getComponent().getClassName());
        // Both PendingIntents are equal, so the full-screen path on a locked device opens the same
        // tip screen as a tap does.
        assertEquals(posted.contentIntent, posted.fullScreenIntent);
        assertEquals(AntiScamActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AntiScamReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The trigger's day depends on the clock when the test runs, so only the hour and minute
        // are compared.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // Switched off: the next delivery cancels the alarm and shows nothing.
        notifications.cancelAll();
        AntiScamPreferences.save(context, false, 10, 0);
        new AntiScamReceiver().onReceive(context, new Intent());
        // The first tip was cleared just above, so an empty list means the disabled delivery
        // posted nothing.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // getNextStartedActivity removes each start it returns, and the first start was taken
        // earlier, so null means the second delivery opened no screen.
        assertNull(shadowOf(context).getNextStartedActivity());
        assertNull(alarms.getNextScheduledAlarm());
    }
}
