/*
 * Arms a wake-up alarm half an hour after a medication occurrence and, when it fires, decides
 * whether to report the dose as missed. schedule carries the item id and the occurrence time as
 * intent extras and keys the alarm by item id. onReceive reads those extras back and runs its
 * checks in order: the item still exists, the dose was not taken, not skipped, and no
 * "missed_dose" notice exists yet for that occurrence. Only then does it hand off to
 * EmergencyContactHelper.
 */
package com.obberex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Checks a medication dose 30 minutes after its time; when it was neither taken nor skipped, the
 * caregiver is told once. It is also the receiver its own alarm names.
 */
public class MissedDoseScheduler extends BroadcastReceiver {
    private static final int CODE = 170000;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms added to the occurrence time.
     */
    private static final long DELAY_MS = 30L * 60L * 1000L;

    public static void schedule(Context context, RoutineItem item, long scheduledAt) {
        // Non-medication items never get a missed-dose check.
        if (!item.isMedication()) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        Intent intent = new Intent(context, MissedDoseScheduler.class);
        intent.putExtra("item_id", item.id);
        intent.putExtra("scheduled_at", scheduledAt);
        // One request code per item, so a new firing replaces the item's pending check.
        PendingIntent pending = PendingIntent.getBroadcast(context, CODE + item.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For example, an 08:00 dose is checked at 08:30, in wall-clock time because of
        // RTC_WAKEUP.
        long trigger = scheduledAt + DELAY_MS;
        try {
            // On Android 12 and later without exact-alarm permission, the inexact while-idle alarm
            // is used, and the system may deliver it later than the trigger.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            }
        } catch (Exception exception) {
            // If the exact or while-idle call throws, a plain set is used instead, which the
            // system may defer while the device is dozing.
            manager.set(AlarmManager.RTC_WAKEUP, trigger, pending);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int itemId = intent.getIntExtra("item_id", -1);
        long scheduledAt = intent.getLongExtra("scheduled_at", 0L);
        RoutineItem item = RoutineStore.findById(context, itemId);
        // The checks run in order, and any one ends the method. The wasSent lookup for
        // "missed_dose", keyed by item and occurrence, keeps a repeated alarm from reporting
        // twice.
        if (item == null
                || MedicationHistoryStore.isOccurrenceTaken(context, itemId, scheduledAt)
                || MedicationHistoryStore.hasStatus(context, itemId, scheduledAt, "skipped")
                || AutomaticMessageSender.wasSent(context, "missed_dose", itemId, scheduledAt, -1)) return;
        EmergencyContactHelper.notifyDoseSkipped(context, itemId, scheduledAt, item.title, item.details);
    }
}
