package com.obberex.app;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Rings each enabled birthday once a year on its day and month, at its hour and minute. It is
 * also the receiver its own alarms name: a firing opens the reminder and arms next year's.
 */
public class BirthdayScheduler extends BroadcastReceiver {
    private static final String PREFS = "assistente_diario_aniversarios";
    private static final String KEY_ITEMS = "birthday_items";
    private static final String CHANNEL_ID = "aniversarios_voz";
    private static final int CODE = 180000;

    public static void scheduleAll(Context context) {
        for (BirthdayItem item : load(context)) schedule(context, item);
    }

    /**
     * The snooze uses the birthday's own alarm slot, like AlarmScheduler.snooze. Its firing arms
     * next year's again.
     */
    public static void snooze(Context context, int itemId, int minutes) {
        scheduleAt(context, itemId, System.currentTimeMillis() + minutes * 60_000L);
    }

    private static void schedule(Context context, BirthdayItem item) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        // Cancelling first means a disabled birthday leaves no alarm behind.
        manager.cancel(pendingIntent(context, item.id, 0L));
        if (!item.enabled) return;
        Calendar when = Calendar.getInstance();
        // The stored month is 1-based, while Calendar months start at 0. A time already reached
        // this year moves to next year.
        when.set(Calendar.MONTH, item.month - 1);
        when.set(Calendar.DAY_OF_MONTH, item.day);
        when.set(Calendar.HOUR_OF_DAY, item.hour);
        when.set(Calendar.MINUTE, item.minute);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        if (when.getTimeInMillis() <= System.currentTimeMillis()) when.add(Calendar.YEAR, 1);
        scheduleAt(context, item.id, when.getTimeInMillis());
    }

    private static void scheduleAt(Context context, int itemId, long trigger) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        PendingIntent pending = pendingIntent(context, itemId, trigger);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            }
        } catch (Exception exception) {
            manager.set(AlarmManager.RTC_WAKEUP, trigger, pending);
        }
    }

    /**
     * One request code per birthday; extras are ignored when matching, so cancel finds the alarm
     * whatever its trigger.
     */
    private static PendingIntent pendingIntent(Context context, int itemId, long scheduledAt) {
        Intent intent = new Intent(context, BirthdayScheduler.class);
        intent.putExtra("item_id", itemId);
        intent.putExtra("scheduled_at", scheduledAt);
        return PendingIntent.getBroadcast(context, CODE + itemId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** An unreadable list reads as empty. */
    private static List<BirthdayItem> load(Context context) {
        List<BirthdayItem> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < array.length(); i++) items.add(BirthdayItem.fromJson(array.getJSONObject(i)));
        } catch (JSONException ignored) {
        }
        return items;
    }

    /**
     * Opens the reminder as ReminderReceiver does for a routine: the overlay when the screen is
     * unlocked and overlays are allowed, else the alarm screen through a full-screen notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("item_id", -1);
        long scheduledAt = intent.getLongExtra("scheduled_at", System.currentTimeMillis());
        BirthdayItem item = null;
        for (BirthdayItem candidate : load(context)) if (candidate.id == id) item = candidate;
        // A deleted or disabled birthday neither rings nor is armed again.
        if (item == null || !item.enabled) return;
        createChannel(context);

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean screenLocked = keyguardManager != null && keyguardManager.isKeyguardLocked();

        Intent fullScreen = new Intent(context, AlarmActivity.class);
        fullScreen.putExtra("item_id", item.id);
        fullScreen.putExtra("title", "Hora de dar os parabéns a " + item.name);
        fullScreen.putExtra("details", "Hoje é o aniversário de " + item.name + ".");
        fullScreen.putExtra("category", "Aniversário");
        fullScreen.putExtra("scheduled_at", scheduledAt);
        fullScreen.putExtra("is_birthday", true);
        fullScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ReminderReceiver.ring(context, fullScreen, CODE + item.id, CHANNEL_ID, UiKit.MAGENTA, screenLocked);

        schedule(context, item);
    }

    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Silent: the reminder screen or the overlay rings and speaks.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Aniversários",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }
}
