/*
 * Registers an inexact, daily repeating alarm that broadcasts to AppUpdateReceiver, with the first
 * run at the next 11:30 local time. Each call cancels the matching pending intent before
 * registering, so repeated calls leave a single alarm.
 */
package com.obberex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public final class AppUpdateScheduler {
    private static final int REQUEST_CODE =
            860086;

    private AppUpdateScheduler() {
    }

    public static void schedule(Context context) {
        AlarmManager manager =
                (AlarmManager) context.getSystemService(
                        Context.ALARM_SERVICE
                );
        if (manager == null) {
            return;
        }

        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, 11);
        trigger.set(Calendar.MINUTE, 30);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);

        // At 14:00 the first trigger moves to 11:30 the next day; at 09:00 it stays at 11:30
        // today; exactly at 11:30 it also moves to the next day.
        if (trigger.getTimeInMillis()
                <= System.currentTimeMillis()) {
            trigger.add(Calendar.DAY_OF_YEAR, 1);
        }

        manager.cancel(pendingIntent(context));
        // Inexact repetition lets the system shift and batch the firing time; RTC_WAKEUP wakes the
        // device to deliver it.
        manager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                trigger.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent(context)
        );
    }

    private static PendingIntent pendingIntent(
            Context context
    ) {
        Intent intent =
                new Intent(context, AppUpdateReceiver.class);
        // Built the same way on every call, so it matches the pending intent cancelled in
        // schedule.
        return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
