/*
 * Turns routine items into AlarmManager alarms that broadcast to ReminderReceiver with the item id
 * and the planned time. schedule always cancels the item's pending alarm first, then computes
 * either a one-off date/time or the next weekly occurrence, and sets nothing if no future time
 * exists. Every alarm for an item uses the item id as request code, so scheduling, snoozing and
 * cancelling all target the same single slot.
 */
package com.obberex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class AlarmScheduler {
    public static void schedule(Context context, RoutineItem item) {
        // Cancelling first means a disabled item, or one whose time has passed, ends up with no
        // pending alarm.
        cancel(context, item.id);
        if (!item.enabled) return;
        long now = System.currentTimeMillis();
        long trigger;
        if (item.specificDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, item.year);
            // Calendar months are zero-based, while item.month is one-based.
            calendar.set(Calendar.MONTH, item.month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, item.day);
            calendar.set(Calendar.HOUR_OF_DAY, item.hour);
            calendar.set(Calendar.MINUTE, item.minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            trigger = calendar.getTimeInMillis();
            if (trigger <= now) return;
        } else {
            trigger = nextWeeklyTrigger(item, now);
            // A return of 0 means no future weekly time was found.
            if (trigger == 0) return;
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        scheduleAt(context, manager, item.id, trigger);
    }

    public static void snooze(Context context, int itemId, int intervalMinutes) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // The long literal keeps the multiplication from overflowing int; a 5-minute snooze fires
        // 300000 ms from now.
        long trigger = System.currentTimeMillis() + intervalMinutes * 60_000L;
        scheduleAt(context, manager, itemId, trigger);
    }

    public static void cancel(Context context, int itemId) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent built here carries scheduled_at 0 but still matches the scheduled one,
        // because PendingIntent matching ignores extras.
        if (manager != null) manager.cancel(pendingIntent(context, itemId));
    }

    public static void scheduleAll(Context context) {
        for (RoutineItem item : RoutineStore.load(context)) schedule(context, item);
    }

    private static void scheduleAt(Context context, AlarmManager manager, int itemId, long trigger) {
        PendingIntent operation = pendingIntent(context, itemId, trigger);
        PendingIntent showIntent = PendingIntent.getActivity(context, itemId,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // From Android 12 on, without exact-alarm permission, an inexact alarm that can still
            // fire in Doze is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, operation);
                return;
            }
            // setAlarmClock fires exactly and exposes showIntent, which opens MainActivity, as the
            // alarm's info intent.
            manager.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, showIntent), operation);
        } catch (SecurityException ex) {
            // Exact alarm denied: fall back to an inexact alarm.
            try {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, operation);
            } catch (Exception ignored) {}
        }
    }

    private static long nextWeeklyTrigger(RoutineItem item, long now) {
        Calendar calendar = Calendar.getInstance();
        // Scans today plus the next seven days, so the same weekday next week is still reachable
        // when today's time has passed.
        for (int day = 0; day < 8; day++) {
            if (day > 0) calendar.add(Calendar.DAY_OF_YEAR, 1);
            // Receives the Calendar day-of-week constant of the day being scanned.
            if (!item.runsOnCalendarDay(calendar.get(Calendar.DAY_OF_WEEK))) continue;
            Calendar candidate = (Calendar) calendar.clone();
            candidate.set(Calendar.HOUR_OF_DAY, item.hour);
            candidate.set(Calendar.MINUTE, item.minute);
            candidate.set(Calendar.SECOND, 0);
            candidate.set(Calendar.MILLISECOND, 0);
            long at = candidate.getTimeInMillis();
            if (day == 0 && at <= now) {
                if (item.repeatIntervalMinutes <= 0) continue;
                // Skip up to the next interval that is still in the future.
                long step = item.repeatIntervalMinutes * 60_000L;
                // Example: base time 08:00, interval 30 min, now 09:10. Then (70/30)+1 = 3 steps,
                // giving 09:30.
                long skipped = ((now - at) / step) + 1;
                at += skipped * step;
                // A repetition that crosses midnight is dropped; the next
                // matching day is used instead.
                Calendar check = Calendar.getInstance();
                check.setTimeInMillis(at);
                if (check.get(Calendar.DAY_OF_YEAR) != candidate.get(Calendar.DAY_OF_YEAR)
                        || check.get(Calendar.YEAR) != candidate.get(Calendar.YEAR)) continue;
            }
            if (at > now) return at;
        }
        return 0;
    }

    private static PendingIntent pendingIntent(Context context, int itemId) {
        // Used only for cancelling, where the extra value has no effect on matching.
        return pendingIntent(context, itemId, 0L);
    }

    private static PendingIntent pendingIntent(Context context, int itemId, long scheduledAt) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra("item_id", itemId);
        intent.putExtra("scheduled_at", scheduledAt);
        // FLAG_UPDATE_CURRENT replaces the extras, so each reschedule carries the new
        // scheduled_at.
        return PendingIntent.getBroadcast(context, itemId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
