package com.obberex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Target of MorningBriefingScheduler. Re-arms the next alarm, then builds the briefing off the main
 * thread, posts it as a notification and reads it aloud.
 */
public class MorningBriefingReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 150017;
    private static final String CHANNEL = "boletim_da_manha_voz_v1";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms fire once, so the next one is set before the enabled check; schedule() itself
        // stops when the briefing is off.
        MorningBriefingScheduler.schedule(context);
        if (!MorningBriefingPreferences.enabled(context)) return;

        // The forecast inside the briefing may need the network, so the text is built on a worker
        // thread while goAsync keeps the broadcast alive.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                final String text = MorningBriefingText.build(appContext);
                new Handler(Looper.getMainLooper()).post(() -> show(appContext, text));
            } finally {
                pendingResult.finish();
            }
        }, "boletim-da-manha").start();
    }

    private void show(Context context, String text) {
        createChannel(context);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("☀️ Boletim da manhã")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true).setColor(UiKit.PETROL);
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ID, builder.build());
        MaleOfflineVoice.speak(context, text, AppSettingsStore.voiceSpeed(context), null);
    }

    /**
     * The briefing is spoken, so the channel plays no sound of its own. Its settings are fixed
     * once created; changing them needs a new CHANNEL id.
     */
    private void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Boletim da manhã",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Resumo falado do dia: atividades, previsão do tempo e dica de segurança");
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }
}
