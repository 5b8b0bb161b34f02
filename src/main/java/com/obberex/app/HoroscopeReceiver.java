/*
 * Handles each scheduled horoscope alarm by re-arming every slot's alarm, skipping slots that are
 * disabled or already shown today, then fetching the reading for the saved sign on a background
 * thread while goAsync keeps the broadcast alive. A successful fetch is posted to the main thread
 * and shown as a high-priority notification with a full-screen intent, and sometimes by opening
 * the reading screen directly. A failure records the attempt, may schedule a retry, and posts a
 * quieter unavailable notice. Both notices share one channel and add the slot to their ids, so
 * each slot keeps its own notification.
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
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class HoroscopeReceiver extends BroadcastReceiver {
    /**
     * Base id for reading notifications and their PendingIntent request codes; the slot is added,
     * so slot 2 uses 130015.
     */
    static final int NOTIFICATION_ID = 130013;
    /**
     * Base id for the per-slot failure notice; a later success for the same slot cancels
     * ERROR_NOTIFICATION_ID + slot.
     */
    private static final int ERROR_NOTIFICATION_ID = 130113;
    private static final String CHANNEL = "horoscopo_diario_voz_v2";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Slot defaults to 0 when the alarm intent carries no extra.
        int slot = intent.getIntExtra("schedule_slot", 0);
        // Re-arming comes before the early return so the next alarms exist even when this one is
        // skipped; since scheduling cancels and re-sets every slot, it also restores a slot whose
        // regular alarm a retry or snooze had replaced.
        HoroscopeScheduler.schedule(context);
        if (!HoroscopePreferences.isSlotEnabled(context, slot)
                || HoroscopePreferences.shownToday(context, slot)) return;

        // goAsync lets the broadcast outlive onReceive while the network thread runs; the finally
        // block calls finish on both outcomes.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        final Context appContext = context.getApplicationContext();
        final String sign = HoroscopePreferences.sign(appContext);
        new Thread(() -> {
            try {
                // Not forced, so a reading already cached today is returned without a network
                // call.
                final HoroscopeReading reading = HoroscopeRepository.fetchBlocking(appContext, sign, false);
                new Handler(Looper.getMainLooper()).post(() -> showReading(appContext, reading, slot));
            } catch (Exception error) {
                // The stored failure record for this slot decides whether a retry alarm is set;
                // the unavailable notice is posted either way.
                if (HoroscopePreferences.recordFailureAndShouldRetry(appContext, slot)) {
                    HoroscopeScheduler.scheduleRetry(appContext, slot);
                }
                new Handler(Looper.getMainLooper()).post(() -> showUnavailable(appContext, slot));
            } finally {
                pendingResult.finish();
            }
        }, "horoscopo-diario-online").start();
    }

    /**
     * Clears this slot's failure notice first, then posts the reading notification whose tap and
     * full-screen intent both open the reading screen with the slot passed along.
     */
    private void showReading(Context context, HoroscopeReading reading, int slot) {
        createChannel(context);
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(ERROR_NOTIFICATION_ID + slot);
        Intent open = readingIntent(context, reading, slot);
        // Request code NOTIFICATION_ID + slot keeps one PendingIntent per slot, and
        // FLAG_UPDATE_CURRENT replaces its extras with the current reading.
        PendingIntent pendingOpen = PendingIntent.getActivity(context,
                NOTIFICATION_ID + slot, open, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        // The channel constructor exists only from Android O; older versions use the plain builder
        // and rely on the priority set below.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(HoroscopeContent.symbol(reading.sign) + " Horóscopo de "
                        + reading.sign)
                .setContentText("Consulta de hoje concluída na fonte Sigastra.")
                .setContentIntent(pendingOpen).setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true)
                .setVibrate(new long[]{0}).setColor(UiKit.PURPLE);
        builder.setFullScreenIntent(pendingOpen, true);
        if (manager != null) manager.notify(NOTIFICATION_ID + slot, builder.build());

        KeyguardManager keyguard = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();
        // The screen opens at once only when the device is unlocked and overlay permission is
        // granted, or on any version below Android Q; otherwise the notification's full-screen
        // intent is the only way it appears.
        boolean canOpenNow = !locked && Settings.canDrawOverlays(context);
        if (canOpenNow || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) context.startActivity(open);
    }

    /**
     * Opens the settings screen; keyed by ERROR_NOTIFICATION_ID + slot so showReading can cancel
     * it after a later success.
     */
    private void showUnavailable(Context context, int slot) {
        createChannel(context);
        Intent open = new Intent(context, HoroscopeSettingsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingOpen = PendingIntent.getActivity(context,
                ERROR_NOTIFICATION_ID + slot, open, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Horóscopo ainda não consultado")
                .setContentText("A fonte Sigastra está indisponível. O app tentará novamente sem criar conteúdo.")
                .setContentIntent(pendingOpen).setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true).setVibrate(new long[]{0}).setColor(UiKit.PURPLE);
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(ERROR_NOTIFICATION_ID + slot, builder.build());
    }

    /**
     * Slot -1 marks a reading opened outside any scheduled slot.
     */
    public static Intent readingIntent(Context context, HoroscopeReading reading) {
        return readingIntent(context, reading, -1);
    }

    /**
     * Copies every reading field into extras; NEW_TASK is needed because the receiver starts it
     * from the application context, not from an activity.
     */
    public static Intent readingIntent(Context context, HoroscopeReading reading, int slot) {
        Intent open = new Intent(context, HoroscopeActivity.class);
        open.putExtra("sign", reading.sign);
        open.putExtra("message", reading.text);
        open.putExtra("source_date", reading.sourceDate);
        open.putExtra("source_label", reading.sourceLabel);
        open.putExtra("source_url", reading.sourceUrl);
        open.putExtra("schedule_slot", slot);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return open;
    }

    /**
     * Runs before each notification; importance, sound and vibration only take effect when the
     * channel id is first created, and later calls leave those settings as they are.
     */
    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !(context.getSystemService(Context.NOTIFICATION_SERVICE)
                instanceof NotificationManager)) {
            return;
        }
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "Horóscopo diário", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Consulta on-line opcional nos horários escolhidos pelo usuário");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setVibrationPattern(null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }
}
