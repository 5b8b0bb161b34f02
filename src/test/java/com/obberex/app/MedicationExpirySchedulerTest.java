/*
 * Tests the daily medication expiry check. The test stores four medications whose expiry dates are
 * set relative to today. It schedules the check and fires its alarm through Robolectric's alarm
 * shadow. It then reads the posted notifications and checks both which medications are warned
 * about and that one alarm is armed again for the next day.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MedicationExpirySchedulerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dailyCheckWarnsOfEnabledMedicationsExpiringWithinAWeekAndReArms() {
        // Days left are 3, -2, 7 and 8: only the first two should be warned about, because item 3
        // is disabled and item 4 is past the one-week window.
        List<RoutineItem> items = new ArrayList<>();
        items.add(medication(1, "Remédio de pressão", 3, true));
        items.add(medication(2, "Remédio para dor", -2, true));
        items.add(medication(3, "Remédio para o estômago", 7, false));
        items.add(medication(4, "Remédio de vitamina", 8, true));
        RoutineStore.save(context, items);

        // Scheduling alone posts nothing; the warnings appear only after the alarm below is fired
        // and the main looper runs.
        MedicationExpiryScheduler.schedule(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.triggerAtTime);
        // The check is armed for 9 o'clock local time, whatever the current hour is.
        assertEquals(9, trigger.get(Calendar.HOUR_OF_DAY));
        alarms.fireAlarm(alarm);
        // Idling the main looper runs work the receiver posted, so the notifications exist before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder texts = new StringBuilder();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            texts.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        // The joined notification texts are the failure message, so a wrong count shows what was
        // actually posted.
        assertEquals(texts.toString(), 2, shadowOf(manager).size());
        assertTrue(texts.toString(), texts.toString().contains(
                "Remédio de pressão vence em 3 dias, em " + items.get(0).expiryDateLabel()));
        assertTrue(texts.toString(), texts.toString().contains(
                "Remédio para dor venceu em " + items.get(1).expiryDateLabel()));
        // After firing, exactly one alarm remains, which shows the check re-armed itself.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /**
     * Builds an enabled or disabled medication whose expiry date is today shifted by daysLeft
     * days; the other constructor values are the same for every item.
     */
    private static RoutineItem medication(int id, String title, int daysLeft, boolean enabled) {
        RoutineItem item = new RoutineItem(id, title, "", "Saúde", 8, 0, 127, 0, enabled, false);
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_YEAR, daysLeft);
        item.expiryYear = expiry.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to store months as 1 to 12.
        item.expiryMonth = expiry.get(Calendar.MONTH) + 1;
        item.expiryDay = expiry.get(Calendar.DAY_OF_MONTH);
        return item;
    }
}
