/*
 * Runs as a foreground service that gathers the day's spoken texts from several setting-gated
 * sources and hands them to the offline voice engine to render ahead of time, recording each stage
 * in AudioPreparationStatus. onCreate shows the progress notification, and onStartCommand re-arms
 * the next daily alarm through schedule, then starts one low-priority worker thread unless the
 * volatile working flag says one is already running. The worker builds an insertion-ordered map
 * from text to display name and passes the texts to MaleOfflineVoice. It mirrors that engine's
 * progress into the status store and the notification, and it stops the service on completion or
 * failure.
 */
package com.obberex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;

import java.util.Calendar;
import java.util.LinkedHashMap;

/** Generates the day's spoken phrases on a low-priority thread while running as a foreground service. */
public class AudioPreparationService extends Service {
    /**
     * Channel id shared by createChannel and notification; on API 26+ the builder's channel must
     * match a created channel.
     */
    private static final String CHANNEL = "preparacao_locucoes";
    /**
     * The same id is used by startForeground and updateNotification, so each progress update
     * replaces the foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 150019;
    /**
     * Fixed request code: with the same code and intent, FLAG_UPDATE_CURRENT makes each schedule
     * call replace the pending alarm rather than stack a second one.
     */
    private static final int DAILY_CODE = 150020;
    /**
     * Volatile so the flag set on the main thread is visible to later start commands; it keeps
     * repeated starts from launching a second worker.
     */
    private volatile boolean working;

    @Override public void onCreate() {
        super.onCreate();
        createChannel();
        // Called in onCreate so the service is in the foreground before onStartCommand returns, as
        // a getForegroundService start requires; max 0 means no progress bar yet.
        startForeground(NOTIFICATION_ID, notification("Preparando locuções…", 0, 0));
    }

    /**
     * Arms the next daily start at 00:20, the review that AudioPreparationStatus announces; each
     * start arms the next one. Without exact-alarm permission the alarm is inexact.
     */
    public static void schedule(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, 0);
        trigger.set(Calendar.MINUTE, 20);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        // If the call happens at 00:30, today's 00:20 has passed, so the trigger moves to 00:20
        // tomorrow; exactly 00:20:00.000 also moves forward because the test uses <=.
        if (trigger.getTimeInMillis() <= System.currentTimeMillis()) trigger.add(Calendar.DAY_OF_YEAR, 1);
        Intent service = new Intent(context, AudioPreparationService.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From API 26 a foreground-service PendingIntent is needed to start the service from the
        // background; onCreate's startForeground fulfils its obligation.
        PendingIntent pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, DAILY_CODE, service, flags)
                : PendingIntent.getService(context, DAILY_CODE, service, flags);
        // canScheduleExactAlarms exists only from API 31, so older devices always take the exact
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), pending);
        } else {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), pending);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-armed first so the daily chain continues even if this run fails or finds the voice
        // package missing.
        schedule(this);
        if (!working) {
            working = true;
            new Thread(this::prepare, "motor-locucoes-baixa-prioridade").start();
        }
        // Not sticky: if the process is killed, the system does not restart the service, and the
        // next daily alarm becomes the retry.
        return START_NOT_STICKY;
    }

    private void prepare() {
        // Lowers this worker thread's scheduling priority so generation competes less with the
        // foreground UI.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Total 0 while the texts are still being gathered; the real count is written again once
        // the map is complete.
        AudioPreparationStatus.start(this, 0);
        try {
            // Without the voice package, the failure is recorded and the service stops before any
            // source is queried.
            if (!VoicePackageManager.isInstalled(this)) {
                AudioPreparationStatus.fail(this,
                        "Instale o pacote Voz Natural para gerar os áudios."
                );
                stopForeground(true);
                stopSelf();
                return;
            }
            // Keys are the texts and values the display names, so identical texts collapse into
            // one entry; a later put keeps the first position but replaces the name.
            LinkedHashMap<String, String> phrases = new LinkedHashMap<>();
            put(phrases, "aviso do horóscopo",
                    "Hora do horóscopo. Aperte o botão para ouvir seu horóscopo de hoje.");
            // A horoscope failure omits only that phrase; the other sources are still collected.
            try {
                String sign = HoroscopePreferences.sign(this);
                HoroscopeReading reading =
                        HoroscopeRepository.fetchBlocking(this, sign, true);
                put(phrases, "horóscopo de " + sign,
                        DailySpeechText.horoscope(sign, reading.text));
            } catch (Exception ignored) { }
            // Exceptions from the reflection fetch are not caught here, so they reach the outer
            // catch and fail the whole run.
            if (PositiveMessagePreferences.enabled(this)) {
                for (int index = 0;
                        index < PositiveMessagePreferences.dailyCount(this);
                        index++) {
                    put(phrases, "reflexão " + (index + 1),
                            DailySpeechText.reflection(PositiveMessageRepository
                                    .fetchBlocking(this, index)));
                }
            }
            // Same handling as the horoscope: a forecast error drops only the forecast phrase.
            if (WeatherPreferences.configured(this)) {
                try {
                    put(phrases, "previsão do tempo", WeatherClient.refreshForecast(this));
                } catch (Exception ignored) { }
            }
            if (AntiScamPreferences.enabled(this)) {
                put(phrases, "dica antigolpe", AntiScamContent.today().spokenText());
            }
            // Only enabled routine items are spoken, each named by its title for the progress
            // display.
            for (RoutineItem item : RoutineStore.load(this)) {
                if (item.enabled) {
                    put(phrases, "rotina " + item.title, ReminderSpeechText.build(
                            item.title, item.details, item.isMedication()));
                }
            }
            if (MorningBriefingPreferences.enabled(this)) {
                put(phrases, "boletim da manhã", MorningBriefingText.build(this));
            }
            // The array keeps the map's insertion order, which becomes the generation order.
            String[] texts = phrases.keySet().toArray(new String[0]);
            AudioPreparationStatus.start(this, texts.length);
            // The callback reports the text being rendered, so the map is consulted again to find
            // the display name, with a generic name when the text is not found.
            MaleOfflineVoice.preparePhrasesWithProgress(this, texts, (index, total, text, itemPercent) -> {
                String name = phrases.get(text);
                if (name == null) name = "áudio do dia";
                AudioPreparationStatus.progress(this, index, total, name, itemPercent);
                updateNotification(index, total, name, itemPercent);
            }, () -> {
                // Success is decided by checking that every text's audio is actually prepared, not
                // just by the engine reporting completion.
                if (MaleOfflineVoice.arePhrasesPrepared(this, texts)) {
                    AudioPreparationStatus.finish(this, texts.length);
                } else {
                    AudioPreparationStatus.fail(this,
                            "A geração não terminou. O aplicativo tentará novamente."
                    );
                }
                stopForeground(true);
                stopSelf();
            });
        } catch (Throwable error) {
            // Catches Throwable, including errors; a null message makes fail fall back to its
            // default retry text.
            AudioPreparationStatus.fail(this, error.getMessage());
            stopForeground(true);
            stopSelf();
        }
    }

    private void put(
            LinkedHashMap<String, String> phrases,
            String name,
            String text
    ) {
        // Null or whitespace-only texts are skipped, so a source that returns nothing adds no item
        // and no count.
        if (text != null && !text.trim().isEmpty()) phrases.put(text, name);
    }

    private void updateNotification(int done, int total, String name, int itemPercent) {
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Progress uses hundredths of items: with 2 of 5 done and the current item at 40%, the
            // bar shows 240 of 500.
            manager.notify(NOTIFICATION_ID, notification("Gerando " + name + " — " + itemPercent + "%", done * 100 + itemPercent,
                    total * 100));
        }
    }

    private Notification notification(String text, int progress, int max) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Voz Natural do Agente")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE);
        // A max of 0 leaves out the progress bar, as in the first notification from onCreate.
        if (max > 0) builder.setProgress(max, progress, false);
        return builder.build();
    }

    private void createChannel() {
        // Notification channels exist only from API 26; older builders take no channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Low importance shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Preparação das locuções",
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Started only; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
