/*
 * Shows the reminder for one daily slot when its alarm broadcast arrives. It first re-arms all
 * slot alarms through PositiveMessageScheduler, then stops if the slot is disabled or was already
 * shown today. Otherwise it posts a high-priority, full-screen notification that opens
 * PositiveMessageActivity for that slot. When the device allows it, it also opens that activity
 * directly.
 */
package com.obberex.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class PositiveMessageReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "mensagem_positiva_voz_v1";
    static final int NOTIFICATION_ID = 140014;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The slot comes from the extra that PositiveMessageScheduler puts on each alarm. A
        // missing extra falls back to slot 0.
        int slot = intent.getIntExtra("schedule_slot", 0);
        // Scheduler alarms fire only once, so rescheduling runs before the early return. That way
        // the next alarms are set even when this slot is skipped.
        PositiveMessageScheduler.schedule(context);
        if (!PositiveMessagePreferences.isSlotEnabled(context, slot) || PositiveMessagePreferences.shownToday(context, slot)) return;
        createChannel(context);
        Intent open = new Intent(context, PositiveMessageActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("schedule_slot", slot);
        // Adding the slot gives each slot its own notification id and PendingIntent request code.
        // For example, slot 2 uses 140016, so reminders for different slots don't replace each
        // other.
        int notificationId = NOTIFICATION_ID + slot;
        PendingIntent pending = PendingIntent.getActivity(
                context, notificationId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From Android O on, the builder must use the channel created above. Older versions rely
        // on the PRIORITY_MAX set below instead.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("✦ Um minuto de reflexão • " + (slot + 1))
                .setContentText("Trecho inspirador verdadeiro, reflexão e música suave.")
                .setContentIntent(pending).setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_MAX).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true).setVibrate(new long[]{0}).setColor(UiKit.MINT)
                .setFullScreenIntent(pending, true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(notificationId, builder.build());
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as unlocked.
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();
        boolean overlay = Settings.canDrawOverlays(context);
        // The activity opens at once when the screen is unlocked and overlays are allowed, and
        // always below Android Q. In every other case only the full-screen intent on the posted
        // notification can open it.
        if (!locked && overlay) context.startActivity(open);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) context.startActivity(open);
    }

    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Reflexão inspiradora diária",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Leitura e reflexão faladas no horário escolhido");
        // Sound and vibration are cleared on the channel, so the reminder arrives silently even at
        // high importance.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setVibrationPattern(null);
        manager.createNotificationChannel(channel);
    }
}
