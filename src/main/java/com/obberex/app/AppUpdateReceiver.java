/*
 * Broadcast receiver woken by the daily alarm. It fetches the update manifest on its own thread
 * and posts a notification when a newer version exists and the notification throttle allows it.
 * goAsync keeps the broadcast alive until that thread calls finish. Tapping the notification opens
 * UpdateDownloadActivity with the version code and download URL as extras.
 */
package com.obberex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AppUpdateReceiver extends BroadcastReceiver {
    /**
     * A channel's importance is fixed once it is created on the device, so changing its settings
     * here only takes effect under a new id.
     */
    private static final String CHANNEL =
            "atualizacoes_agente_rotinas_v1";
    private static final int NOTIFICATION_ID = 860086;

    @Override
    public void onReceive(
            Context context,
            Intent intent
    ) {
        // Lets the work continue after onReceive returns; finish is called in the finally block
        // below, so it runs once on every path.
        PendingResult pendingResult = goAsync();
        // The application context is used because the thread keeps running after this receiver
        // call has returned.
        Context appContext = context.getApplicationContext();

        new Thread(() -> {
            try {
                // Network I/O runs here on the worker thread, because onReceive itself runs on the
                // main thread.
                AppUpdateInfo info =
                        AppUpdateRepository.fetchBlocking();
                long currentVersion =
                        AppUpdateRepository.currentVersionCode(
                                appContext
                        );

                if (info.versionCode <= currentVersion) {
                    return;
                }
                if (!AppUpdatePreferences.shouldNotify(
                        appContext,
                        info.versionCode
                )) {
                    return;
                }

                // Marked only after the notification was posted. An exception before this point
                // leaves the throttle unchanged, so the next alarm tries again.
                showNotification(appContext, info);
                AppUpdatePreferences.markNotified(
                        appContext,
                        info.versionCode
                );
            } catch (Exception ignored) {
            } finally {
                // Runs after early returns and exceptions alike; any exception from the fetch or
                // the notification ends this run without a notification.
                pendingResult.finish();
            }
        }, "verificar-atualizacao").start();
    }

    private void showNotification(
            Context context,
            AppUpdateInfo info
    ) {
        createChannel(context);

        Intent downloadIntent =
                new Intent(context, UpdateDownloadActivity.class);
        downloadIntent.putExtra(
                "version_code",
                info.versionCode
        );
        downloadIntent.putExtra(
                "download_url",
                info.downloadUrl
        );
        downloadIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
        );
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with this request
        // code, so a tap always opens the latest URL.
        PendingIntent openIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                downloadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        // Before O the channel id is not available to the builder and the priority set below
        // controls prominence; from O on, the channel's importance does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }

        builder
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(
                        "Nova versão "
                                + info.versionName
                                + " disponível"
                )
                .setContentText(info.message)
                .setStyle(
                        new Notification.BigTextStyle()
                                .bigText(info.message)
                )
                .setContentIntent(openIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_STATUS)
                .setColor(UiKit.PURPLE);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE
                );
        if (manager != null) {
            // The fixed id makes a newer update notification replace an older one instead of
            // stacking.
            manager.notify(
                    NOTIFICATION_ID,
                    builder.build()
            );
        }
    }

    private void createChannel(Context context) {
        // Notification channels only exist from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE
                );
        if (manager == null) {
            return;
        }

        NotificationChannel channel =
                new NotificationChannel(
                        CHANNEL,
                        "Atualizações do aplicativo",
                        NotificationManager.IMPORTANCE_HIGH
                );
        channel.setDescription(
                "Avisa quando uma nova versão oficial está disponível"
        );
        // Registering an existing id again leaves the channel's importance as it was, so calling
        // this before every notification is harmless.
        manager.createNotificationChannel(channel);
    }
}
