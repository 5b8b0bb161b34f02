/*
 * Schedules a single, non-repeating wake-up broadcast to MorningBriefingReceiver at the hour and
 * minute stored in MorningBriefingPreferences. Both cancel and schedule build the same
 * PendingIntent, with the same request code and target, so cancel removes exactly the alarm that
 * schedule set. Each call to schedule replaces the earlier alarm.
 */
package com.obberex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public final class MorningBriefingScheduler {
    /**
     * Request code shared by cancel and schedule; the PendingIntent only matches the existing
     * alarm if this stays the same.
     */
    private static final int CODE = 150017;

    private MorningBriefingScheduler() {}

    public static void cancel(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) manager.cancel(alarmPendingIntent(context));
    }

    private static PendingIntent alarmPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, CODE,
            new Intent(context, MorningBriefingReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void schedule(Context context) {
        // Cancelling first means that turning the briefing off, or changing its time, leaves no
        // stale alarm behind.
        cancel(context);
        if (!MorningBriefingPreferences.enabled(context)) return;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, MorningBriefingPreferences.hour(context));
        calendar.set(Calendar.MINUTE, MorningBriefingPreferences.minute(context));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to tomorrow. For example, 07:30 set at 08:00 fires at
        // 07:30 the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_YEAR, 1);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        PendingIntent pending = alarmPendingIntent(context);
        try {
            // From Android 12, without exact-alarm permission, this uses an inexact alarm that
            // still fires during idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
            }
        } catch (Exception exception) {
            // If either call throws, a plain set is used instead, which the system may defer while
            // the device is idle.
            manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
        }
    }
}
