/*
 * Registers one wake-up alarm per enabled daily slot, each sending a broadcast to
 * PositiveMessageReceiver with its slot number. schedule always cancels every possible slot first,
 * then re-adds only the active ones. This means lowering the daily count or disabling the feature
 * leaves no stale alarms. Alarms fire once, and the receiver calls schedule again each time one
 * fires.
 */
package com.obberex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public final class PositiveMessageScheduler {
    private static final int REQUEST_CODE = 140014;
    private PositiveMessageScheduler() { }

    public static void schedule(Context context) {
        cancel(context);
        if (!PositiveMessagePreferences.enabled(context)) return;
        // Slots run from 0 up to the configured daily count. Slots above it stay cancelled.
        for (int slot = 0; slot < PositiveMessagePreferences.dailyCount(context); slot++) {
            Calendar when = Calendar.getInstance();
            when.set(Calendar.HOUR_OF_DAY, PositiveMessagePreferences.hour(context, slot));
            when.set(Calendar.MINUTE, PositiveMessagePreferences.minute(context, slot));
            when.set(Calendar.SECOND, 0);
            when.set(Calendar.MILLISECOND, 0);
            // A time not strictly in the future moves to tomorrow. At 09:30:00, a slot set for
            // 09:30 fires tomorrow at 09:30.
            if (when.getTimeInMillis() <= System.currentTimeMillis()) {
                when.add(Calendar.DAY_OF_YEAR, 1);
            }
            scheduleAt(context, slot, when.getTimeInMillis());
        }
    }

    public static void cancel(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        // This loops over the full maximum, not the current count, so slots that were enabled
        // earlier are cleared too.
        for (int slot = 0; slot < PositiveMessagePreferences.MAX_DAILY_TIMES; slot++) {
            alarms.cancel(pendingIntent(context, slot));
        }
    }

    private static void scheduleAt(Context context, int slot, long trigger) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) return;
        PendingIntent pending = pendingIntent(context, slot);
        try {
            // On Android S and later without exact-alarm permission, it uses an inexact alarm that
            // may fire late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            } else {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            }
        } catch (SecurityException denied) {
            // If the exact call is refused with SecurityException, it retries as inexact. If that
            // also fails, the slot stays unscheduled with no error raised.
            try {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            } catch (Exception ignored) { }
        }
    }

    private static PendingIntent pendingIntent(Context context, int slot) {
        Intent intent = new Intent(context, PositiveMessageReceiver.class);
        intent.putExtra("schedule_slot", slot);
        // The request code and target match between schedule and cancel, so cancel finds the same
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the slot extra.
        return PendingIntent.getBroadcast(context, REQUEST_CODE + slot, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
