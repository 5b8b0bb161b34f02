/*
 * Stores three birthdays straight into the scheduler's preferences: today at 00:00, tomorrow at
 * 09:30, and a disabled one. scheduleAll must then arm one alarm per enabled birthday: tomorrow's
 * at 09:30, and today's a year later because its time has passed. Today's alarm intent is then
 * delivered to the receiver twice. On a locked screen the receiver must post a notification whose
 * full-screen intent opens the alarm screen with the birthday flag and name, and it must arm next
 * year's alarm again. Unlocked with overlay permission, it must start the overlay service instead.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import java.util.Calendar;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BirthdaySchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void enabledBirthdaysRingYearlyAndOpenTheReminder() throws Exception {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        JSONArray birthdays = new JSONArray()
                .put(new BirthdayItem(1, "Maria", today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, 0, 0, true).toJson())
                .put(new BirthdayItem(2, "João", tomorrow.get(Calendar.DAY_OF_MONTH), tomorrow.get(Calendar.MONTH) + 1, 9, 30, true).toJson())
                .put(new BirthdayItem(3, "Zé", 1, 1, 9, 0, false).toJson());
        app.getSharedPreferences("assistente_diario_aniversarios", 0).edit().putString("birthday_items", birthdays.toString()).commit();
        BirthdayScheduler.scheduleAll(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The disabled third birthday gets no alarm, which leaves two.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Each getNextScheduledAlarm call takes one alarm off the shadow, so the next call returns
        // the other birthday.
        ShadowAlarmManager.ScheduledAlarm joao = alarms.getNextScheduledAlarm();
        assertEquals(at(tomorrow, 9, 30, 0), joao.triggerAtTime);
        assertEquals(2, shadowOf(joao.operation).getSavedIntent().getIntExtra("item_id", -1));
        // Today's midnight has passed, so Maria's birthday rings next year.
        ShadowAlarmManager.ScheduledAlarm maria = alarms.getNextScheduledAlarm();
        assertEquals(at(today, 0, 0, 1), maria.triggerAtTime);

        // Ringing on a locked screen opens the alarm screen and arms next year's again.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Intent fire = shadowOf(maria.operation).getSavedIntent();
        new BirthdayScheduler().onReceive(app, fire);
        // The notification is looked up under id 1, the id of the birthday just delivered.
        Intent screen = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("is_birthday", false));
        assertTrue(screen.getStringExtra("title").contains("Maria"));
        // Both earlier alarms were already taken off the shadow, so this one must have been
        // scheduled by onReceive.
        assertEquals(at(today, 0, 0, 1), alarms.getNextScheduledAlarm().triggerAtTime);

        // Unlocked with overlays allowed, the overlay shows it.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        ShadowSettings.setCanDrawOverlays(true);
        new BirthdayScheduler().onReceive(app, fire);
        // On the overlay path the reminder shows up as a started service, not as a notification.
        Intent overlay = shadowOf(app).getNextStartedService();
        assertEquals(OverlayAlarmService.class.getName(), overlay.getComponent().getClassName());
        assertTrue(overlay.getBooleanExtra("is_birthday", false));
    }

    /**
     * Clones the day so the caller's Calendar stays unchanged, sets the hour and minute with zero
     * seconds and milliseconds, then adds whole years. For example, tomorrow with 9, 30, 0 gives
     * tomorrow at 09:30:00.000.
     */
    private static long at(Calendar day, int hour, int minute, int yearsLater) {
        Calendar when = (Calendar) day.clone();
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        when.add(Calendar.YEAR, yearsLater);
        return when.getTimeInMillis();
    }
}
