/*
 * Sets one single-shot alarm per configured slot, each of which broadcasts to the horoscope
 * receiver with its slot number. Each slot has one PendingIntent, so scheduling, retrying,
 * snoozing and cancelling a slot all replace or remove the same alarm. The receiver calls schedule
 * on every firing to arm the next day.
 */
package com.obberex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/** Schedules the daily horoscope alarms, one per enabled slot. */
public final class HoroscopeScheduler {
    /**
     * The slot number is added to this, giving each slot its own PendingIntent.
     */
    private static final int REQUEST_CODE = 130013;

    private HoroscopeScheduler() {}

    public static void schedule(Context context) {
        // Clearing every possible slot first removes alarms for slots beyond the current count, or
        // all of them once the feature is disabled.
        cancel(context);
        if (!HoroscopePreferences.enabled(context)) return;
        for (int slot = 0; slot < HoroscopePreferences.dailyCount(context); slot++) {
            Calendar when = Calendar.getInstance();
            when.set(Calendar.HOUR_OF_DAY, HoroscopePreferences.hour(context, slot));
            when.set(Calendar.MINUTE, HoroscopePreferences.minute(context, slot));
            when.set(Calendar.SECOND, 0);
            when.set(Calendar.MILLISECOND, 0);
            // Times not strictly in the future move to tomorrow: at 09:30, a slot set for 08:00 or
            // for 09:30 fires the next day.
            if (when.getTimeInMillis() <= System.currentTimeMillis()) {
                when.add(Calendar.DAY_OF_YEAR, 1);
            }
            scheduleAt(context, slot, when.getTimeInMillis(), true);
        }
    }

    public static void cancel(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // Loops to MAX_DAILY_TIMES, not the current count, so slots dropped by a smaller count are
        // still cleared.
        for (int slot = 0; slot < HoroscopePreferences.MAX_DAILY_TIMES; slot++) {
            manager.cancel(pendingIntent(context, slot));
        }
    }

    /**
     * Uses the slot's shared PendingIntent, so this inexact alarm replaces the slot's next regular
     * one until the receiver's schedule call restores it.
     */
    public static void scheduleRetry(Context context, int slot) {
        if (!HoroscopePreferences.isSlotEnabled(context, slot)
                || HoroscopePreferences.shownToday(context, slot)) return;
        // Retry in 45 minutes.
        scheduleAt(context, slot,
                System.currentTimeMillis() + 45L * 60L * 1000L, false);
    }

    public static void scheduleSnooze(Context context, int slot, int minutes) {
        if (!HoroscopePreferences.isSlotEnabled(context, slot)) return;
        // Minutes below 1 are raised to 1, so a snooze of 0 fires after one minute.
        scheduleAt(context, slot, System.currentTimeMillis()
                + Math.max(1, minutes) * 60L * 1000L, true);
    }

    private static void scheduleAt(Context context, int slot, long trigger, boolean exact) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        PendingIntent alarm = pendingIntent(context, slot);
        try {
            // Exact only when it is requested and, from Android S on, when exact-alarm permission
            // is granted.
            if (exact && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms())) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, alarm);
            } else {
                // Inexact alarm when an exact one is not wanted or not permitted.
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, alarm);
            }
        } catch (SecurityException denied) {
            // If the inexact call also fails, the error is swallowed and the slot has no pending
            // alarm.
            try {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, alarm);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The same component, extra and request code on every call make this match the PendingIntent
     * that AlarmManager holds, so set and cancel act on that alarm.
     */
    private static PendingIntent pendingIntent(Context context, int slot) {
        Intent intent = new Intent(context, HoroscopeReceiver.class);
        intent.putExtra("schedule_slot", slot);
        return PendingIntent.getBroadcast(context, REQUEST_CODE + slot, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
