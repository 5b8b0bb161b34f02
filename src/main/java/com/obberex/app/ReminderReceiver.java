package com.obberex.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

/**
 * Handles each reminder firing. It shows an ongoing alarm notification, opens the alarm screen or
 * the overlay, and schedules the next occurrence.
 */
public class ReminderReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "despertadores_rotina_voz_v2";

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("item_id", -1);
        long scheduledAt = intent.getLongExtra("scheduled_at", System.currentTimeMillis());
        RoutineItem item = RoutineStore.findById(context, id);
        // A missing or disabled item returns here, which also means it is not rescheduled.
        if (item == null || !item.enabled) return;

        // Follow-up scheduling uses the original scheduled time, not the time of delivery.
        MissedDoseScheduler.schedule(context, item, scheduledAt);
        createChannel(context);

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean screenLocked = keyguardManager != null && keyguardManager.isKeyguardLocked();

        Intent fullScreen = new Intent(context, AlarmActivity.class);
        fullScreen.putExtra("item_id", item.id);
        fullScreen.putExtra("title", item.title);
        fullScreen.putExtra("details", item.details);
        fullScreen.putExtra("category", item.category);
        fullScreen.putExtra("scheduled_at", scheduledAt);
        // With CLEAR_TOP and SINGLE_TOP, an alarm screen that is already open receives the new
        // extras instead of a second copy being stacked.
        fullScreen.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        ring(context, fullScreen, item.id, CHANNEL_ID, UiKit.PURPLE, screenLocked);

        // The next occurrence is scheduled only after the current alarm has been shown.
        AlarmScheduler.schedule(context, item);
    }

    /**
     * Rings the reminder whose screen is fullScreen (BirthdayScheduler rings birthdays the same
     * way): an ongoing notification with the item id as its id, and the overlay service when the
     * screen is unlocked and overlays are allowed, else the alarm screen as its full-screen intent.
     */
    static void ring(Context context, Intent fullScreen, int requestCode, String channel, int color,
                     boolean screenLocked) {
        // Each item has its own request code, so its own PendingIntent. FLAG_UPDATE_CURRENT
        // refreshes its extras on every firing.
        PendingIntent full = PendingIntent.getActivity(
                context,
                requestCode,
                fullScreen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channel)
                : new Notification.Builder(context);
        // Ongoing and not auto-cancelled, so neither swiping nor tapping removes it. The details
        // must not be null; an empty value falls back to a generic line.
        String details = fullScreen.getStringExtra("details");
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(fullScreen.getStringExtra("title"))
                .setContentText(details.isEmpty() ? "Hora da sua rotina" : details)
                .setContentIntent(full)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVibrate(new long[]{0})
                .setColor(color);

        boolean overlayAvailable = Settings.canDrawOverlays(context);
        // With the screen unlocked and overlay permission granted, the overlay service shows the alarm instead.
        boolean useOverlay = !screenLocked && overlayAvailable;
        if (!useOverlay) {
            builder.setFullScreenIntent(full, true);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(fullScreen.getIntExtra("item_id", 0), builder.build());

        if (useOverlay) {
            Intent overlay = new Intent(context, OverlayAlarmService.class);
            overlay.putExtras(fullScreen.getExtras());
            // From API 26 a background start requires startForegroundService, and the service must
            // then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(overlay);
            else context.startService(overlay);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Starts the activity directly only below API 29, where background launches are still
            // allowed; newer versions rely on the full-screen intent.
            context.startActivity(fullScreen);
        }
    }

    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Despertadores da rotina",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Avisos falados de tarefas, medicamentos e doses");
        // A channel's sound and vibration cannot be changed by the app after creation. Changing
        // these settings requires a new CHANNEL_ID.
        channel.setSound(null, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build());
        channel.enableVibration(false);
        channel.setVibrationPattern(null);
        channel.setLightColor(UiKit.PURPLE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }
}
