package com.obberex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * Checks once a day, at 09:00, for enabled medications that expire within a week and posts one
 * notification for each. It is also the receiver its own alarm names.
 */
public class MedicationExpiryScheduler extends BroadcastReceiver {
    private static final int CODE = 170200;
    private static final String CHANNEL = "validade_medicamentos_v1";
    /** Notifications are tagged, so the item id can serve as the id without meeting reminders. */
    private static final String TAG = "validade_medicamento";
    private static final int WARN_DAYS = 7;

    /**
     * The same PendingIntent replaces the pending check. 09:00 at or before now moves to
     * tomorrow. The check needs no exact time, so an inexact alarm that still fires in Doze is
     * used.
     */
    public static void schedule(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, 9);
        trigger.set(Calendar.MINUTE, 0);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        if (trigger.getTimeInMillis() <= System.currentTimeMillis()) trigger.add(Calendar.DAY_OF_YEAR, 1);
        PendingIntent pending = PendingIntent.getBroadcast(context, CODE,
                new Intent(context, MedicationExpiryScheduler.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            createChannel(manager);
            // Items without a valid expiry date report Long.MAX_VALUE days and are never warned.
            for (RoutineItem item : RoutineStore.load(context)) {
                long days = item.daysUntilExpiry();
                if (item.enabled && days <= WARN_DAYS) manager.notify(TAG, item.id, notification(context, item, days));
            }
        }
        schedule(context);
    }

    private static Notification notification(Context context, RoutineItem item, long days) {
        String when = days < 0 ? "venceu em " + item.expiryDateLabel()
                : days == 0 ? "vence hoje, " + item.expiryDateLabel()
                : "vence em " + days + (days == 1 ? " dia" : " dias") + ", em " + item.expiryDateLabel();
        String text = item.title + " " + when + ". Confira a embalagem e, se preciso, providencie outra.";
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        return builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(days < 0 ? "💊 Medicamento vencido" : "💊 Medicamento perto da validade")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true).setColor(UiKit.CORAL)
                .build();
    }

    private static void createChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Validade dos medicamentos",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Avisa quando um medicamento vence em até 7 dias");
        manager.createNotificationChannel(channel);
    }
}
