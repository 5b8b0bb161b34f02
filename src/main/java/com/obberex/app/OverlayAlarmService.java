/*
 * Runs a full-screen reminder overlay over other apps, from an Intent whose extras name the
 * routine item, title, details, category and time. onStartCommand tears down any previous alert,
 * classifies the reminder as medication, birthday or plain routine, raises the alarm and music
 * volumes, shows the overlay and starts a loop driven by the main-looper handler. The loop speaks
 * the phrase, listens for a voice command, and repeats after a pause when no command arrives.
 * Buttons and voice callbacks all end in the same outcome methods, which write history, completion
 * or snooze records unless in test mode, then call finishReminder to stop audio, restore volumes,
 * remove the window and stop the service.
 */
package com.obberex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OverlayAlarmService extends Service implements TextToSpeech.OnInitListener {

    /**
     * Notification channel id for the foreground notification; createChannel registers it on
     * Android O and later, and serviceNotification builds against it.
     */
    private static final String CHANNEL = "aviso_sobre_apps_voz_v2";

    private WindowManager windowManager;
    private View overlay;
    private TextToSpeech speech;
    private AudioManager audioManager;
    private VoiceCommandListener voiceCommands;
    private FloatingRoutineAnimator floatingAnimator;
    private TextView voiceStatus;
    /**
     * -1 means no volume has been saved. restoreVoiceVolume acts only when the alarm value is 0 or
     * higher, so -1 keeps it from writing an unsaved level back.
     */
    private int previousAlarmVolume = -1;
    private int previousMusicVolume = -1;
    /**
     * True from a successful start until finishReminder, resetForNewReminder or onDestroy clears
     * it; every step of the speak and listen loop returns early when it is false, so handler posts
     * that are already queued do nothing after the reminder ends.
     */
    private boolean active;
    private boolean medication;
    private boolean birthday;
    private boolean photoConfirmationRequired;
    private int itemId;
    private long scheduledAt;
    private String title = "";
    private String details = "";
    private String category = "";
    /**
     * Set by the first "taken" confirmation that finds a recent dose; the next confirmation then
     * records the dose instead of warning again. onStartCommand clears it for each new reminder.
     */
    private boolean duplicateOverrideArmed;
    /**
     * Bound to the main looper, so work posted from the speech engine or voice recognizer
     * callbacks runs on the UI thread, where views and window changes are allowed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean testMode;
    /**
     * The loop's steps are kept as fixed Runnable fields because removeCallbacks matches by
     * instance; a new method reference per post could never be cancelled.
     */
    private final Runnable repeatCycle = this::startAlertCycle;
    private final Runnable speakAfterTone = this::speak;
    private final Runnable toneAndListen = this::startToneAndListen;
    private final Runnable listen = () -> {
        if (voiceCommands != null) voiceCommands.startListening();
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no reminder to show, so the service returns without setting
        // anything up and asks not to be restarted.
        if (intent == null) return START_NOT_STICKY;
        // Runs before any field is overwritten, so a reminder that is still alerting is silenced,
        // its recognizer and speech engine are released, and its saved volumes are restored first.
        resetForNewReminder();
        itemId = intent.getIntExtra("item_id", -1);
        title = intent.getStringExtra("title");
        details = intent.getStringExtra("details");
        category = intent.getStringExtra("category");
        scheduledAt = intent.getLongExtra("scheduled_at", System.currentTimeMillis());
        birthday = intent.getBooleanExtra("is_birthday", false);
        testMode = intent.getBooleanExtra("is_test", false);
        // Blank or missing titles fall back to a generic spoken title, and null details become ""
        // because the overlay builders and the speech text call methods on both.
        if (title == null || title.trim().isEmpty()) title = "Hora da sua rotina";
        if (details == null) details = "";

        RoutineItem item = RoutineStore.findById(this, itemId);
        if ((category == null || category.isEmpty()) && item != null) category = item.category;
        if (category == null) category = "";

        // Category and title are joined and normalized for keyword checks. For example, category
        // "Remédio" with title "Tomar às 8h" gives "remedio tomar as 8h", which contains "remedio"
        // and marks the reminder as medication.
        String normalizedText = normalize(category + " " + title);
        // A dose só é encerrada por foto quando a caixa do medicamento já foi validada.
        boolean boxReady = item != null && item.photoConfirmationRequired && item.medicationBoxValidated
                && item.medicationBoxSignature != null && !item.medicationBoxSignature.isEmpty();
        // A birthday is never treated as medication. Otherwise the stored item's own flag, a
        // validated medicine box, or any of four keywords in the normalized text is enough.
        medication = !birthday && (item != null && item.isMedication() || boxReady
                || normalizedText.contains("medicamento") || normalizedText.contains("remedio")
                || normalizedText.contains("comprimido") || normalizedText.contains("capsula"));
        // Photo confirmation applies only to medication reminders whose box is ready, so it is
        // always off for birthdays.
        photoConfirmationRequired = medication && boxReady;
        duplicateOverrideArmed = false;

        // Volumes are saved and raised before the overlay permission check. If the check fails,
        // stopSelf leads to onDestroy, which restores the saved levels.
        boostVoiceVolume();
        // The foreground notification is posted before the early-exit path, so startForeground is
        // reached even when the overlay cannot be drawn.
        startForeground(9001, serviceNotification());
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        active = true;
        showCompactOverlay();
        setupVoiceCommands();
        startAlertCycle();
        // The speech engine is created after the first cycle is posted. The posted speak step runs
        // only after this method returns, by which time speech is assigned for the fallback call
        // in speakWithNativeVoice.
        speech = SystemVoiceEngine.create(this, this);
        // START_REDELIVER_INTENT asks the system to restart the service with this same intent if
        // the process is killed, so the reminder is rebuilt from its extras.
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds the overlay that onStartCommand shows: the AlarmAdView fills the screen, and a
     * centered card holds the title, details and buttons. voiceStatus is left null here, so status
     * text updates elsewhere are skipped.
     */
    private void showCompactOverlay() {
        removeOverlay();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        FrameLayout root = new FrameLayout(this);
        AlarmAdView ad = new AlarmAdView(this, AlarmAdView.eventKey(itemId, scheduledAt, birthday));
        root.addView(ad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(18), dp(16), dp(18), dp(16));
        panel.setBackground(UiKit.rounded(Color.argb(238, 8, 25, 64), 24, this));
        panel.setElevation(dp(12));
        // Clears any status view from an earlier overlay, so later setText calls do not write to a
        // detached view.
        voiceStatus = null;

        TextView header = text(title, 23, Color.WHITE);
        header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.setGravity(Gravity.CENTER);
        // The header gets more bottom padding when no details line follows, so the buttons keep
        // the same gap below the text.
        header.setPadding(0, 0, 0, details.isEmpty() ? dp(10) : dp(5));
        panel.addView(header);

        if (!details.isEmpty()) {
            TextView body = text(details, 17, Color.rgb(225, 236, 255));
            body.setGravity(Gravity.CENTER);
            body.setPadding(0, 0, 0, dp(10));
            panel.addView(body);
        }

        // Medication with photo confirmation offers only the photo button, so snooze and "not
        // taken" cannot end that dose from the overlay. Other medication gets taken, snooze and
        // skip buttons; plain routines and birthdays get confirm and snooze.
        if (medication) {
            if (photoConfirmationRequired) {
                Button confirm = actionButton("📷 CONFIRMAR DOSE", UiKit.MINT, Color.WHITE);
                confirm.setOnClickListener(view -> confirmMedicationTaken());
                panel.addView(confirm, compactButtonParams());
            } else {
                Button taken = actionButton("JÁ TOMEI", UiKit.MINT, Color.WHITE);
                taken.setOnClickListener(view -> confirmMedicationTaken());
                panel.addView(taken, compactButtonParams());

                Button snooze = actionButton("ADIAR 10 MIN", Color.WHITE, UiKit.PURPLE);
                snooze.setOnClickListener(view -> snoozeReminder(10));
                panel.addView(snooze, compactButtonParams());

                Button skip = actionButton("NÃO TOMEI", UiKit.CORAL, Color.WHITE);
                skip.setOnClickListener(view -> skipMedication());
                panel.addView(skip, compactButtonParams());
            }
        } else {
            Button done = actionButton("CONFIRMAR", UiKit.CORAL, Color.WHITE);
            done.setOnClickListener(view -> completeRoutine());
            panel.addView(done, compactButtonParams());

            Button snooze = actionButton("ADIAR 10 MIN", Color.WHITE, UiKit.PURPLE);
            snooze.setOnClickListener(view -> snoozeReminder(10));
            panel.addView(snooze, compactButtonParams());
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The card is at most 320 dp wide and leaves 16 dp on each side. At density 2.0 on a 720
        // px screen: min(640, 720 - 64) = 640 px; on a 600 px screen: min(640, 536) = 536 px.
        int panelWidth = Math.min(dp(320), metrics.widthPixels - dp(32));
        root.addView(panel, new FrameLayout.LayoutParams(
                panelWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // TYPE_APPLICATION_OVERLAY is required for app overlays from Android O on; earlier
        // releases use TYPE_PHONE.
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // A full-screen translucent window that keeps the screen on, turns it on, and shows over
        // the lock screen, so the reminder appears even when the device is asleep.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;

        overlay = root;
        // addView needs the overlay permission that onStartCommand already checked. The animator
        // is started only after the view is attached and is stopped by removeOverlay.
        windowManager.addView(overlay, params);
        floatingAnimator = new FloatingRoutineAnimator(root, panel);
        floatingAnimator.start();
    }

    /**
     * Compact button layout: full width, 52 dp tall, with a 4 dp gap above each button.
     */
    private LinearLayout.LayoutParams compactButtonParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(52));
        params.setMargins(0, dp(4), 0, 0);
        return params;
    }

    /**
     * Larger variant of the overlay with a pulsing icon, a voice status line and a scrollable
     * card, so long details stay reachable on short screens. Its buttons lead to the same outcome
     * methods as the compact overlay.
     */
    private void showOverlay() {
        removeOverlay();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        FrameLayout root = new FrameLayout(this);
        AlarmAdView ad = new AlarmAdView(this, AlarmAdView.eventKey(itemId, scheduledAt, birthday));
        root.addView(ad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(22), dp(20), dp(22), dp(22));
        panel.setBackground(UiKit.rounded(Color.argb(232, 8, 25, 64), 28, this));

        ImageView mascot = new ImageView(this);
        mascot.setImageResource(R.drawable.assistente_icon);
        panel.addView(mascot, new LinearLayout.LayoutParams(dp(108), dp(108)));
        // The pulse starts before the panel is attached; view animations begin once the view is
        // drawn.
        pulse(mascot);

        // Unlike the compact overlay, this one keeps voiceStatus, so the loop, the recognizer
        // callbacks and the duplicate-dose warning can show text here.
        voiceStatus = text("Microfone ativo: diga “desligue” ou “pare” a qualquer momento.", 14, Color.rgb(255, 230, 80));
        voiceStatus.setGravity(Gravity.CENTER);
        voiceStatus.setPadding(0, dp(5), 0, dp(8));
        panel.addView(voiceStatus);

        TextView header = text(title, 27, Color.WHITE);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, dp(10), 0, dp(5));
        panel.addView(header);

        if (!details.isEmpty()) {
            TextView body = text(details, 19, Color.WHITE);
            body.setGravity(Gravity.CENTER);
            body.setPadding(0, 0, 0, dp(12));
            panel.addView(body);
        }

        if (medication) {
            if (photoConfirmationRequired) {
                Button confirm = actionButton("📷  CONFIRMAR DOSE", UiKit.MINT, Color.WHITE);
                confirm.setOnClickListener(v -> confirmMedicationTaken());
                panel.addView(confirm, buttonParams());
            } else {
                Button taken = actionButton("✓  JÁ TOMEI", UiKit.MINT, Color.WHITE);
                taken.setOnClickListener(v -> confirmMedicationTaken());
                panel.addView(taken, buttonParams());

                Button snooze = actionButton("ADIAR 10 MINUTOS", Color.WHITE, UiKit.PURPLE);
                snooze.setOnClickListener(v -> snoozeReminder(10));
                panel.addView(snooze, buttonParams());

                // Here the skip button uses a faint translucent white background, so it stands out
                // less than the mint "taken" button.
                Button skip = actionButton("NÃO TOMEI", Color.argb(52, 255, 255, 255), Color.WHITE);
                skip.setOnClickListener(v -> skipMedication());
                panel.addView(skip, buttonParams());
            }
        } else {
            // Birthdays are only acknowledged; completeRoutine never marks them completed, so the
            // label says "ENTENDI" rather than "activity done".
            String label = birthday ? "ENTENDI" : "✓  ATIVIDADE CONCLUÍDA";
            Button done = actionButton(label, UiKit.CORAL, Color.WHITE);
            done.setOnClickListener(v -> completeRoutine());
            panel.addView(done, buttonParams());

            Button snooze = actionButton("FALAR NOVAMENTE EM 10 MINUTOS", Color.WHITE, UiKit.PURPLE);
            snooze.setOnClickListener(v -> snoozeReminder(10));
            panel.addView(snooze, buttonParams());
        }

        scroll.addView(panel);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // The 54 dp top margin keeps the card clear of the top of the full-screen window.
        panelParams.setMargins(dp(18), dp(54), dp(18), dp(24));
        root.addView(scroll, panelParams);

        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;

        overlay = root;
        windowManager.addView(overlay, params);
        floatingAnimator = new FloatingRoutineAnimator(root, scroll);
        floatingAnimator.start();
    }

    /**
     * Scales the icon between 88% and 108% around its center while fading between 72% and 100%
     * opacity. Each leg lasts 850 ms and reverses forever, so one full pulse takes 1.7 s.
     */
    private void pulse(ImageView image) {
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(
                0.88f, 1.08f, 0.88f, 1.08f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(850);
        scale.setRepeatMode(Animation.REVERSE);
        scale.setRepeatCount(Animation.INFINITE);
        AlphaAnimation alpha = new AlphaAnimation(0.72f, 1f);
        alpha.setDuration(850);
        alpha.setRepeatMode(Animation.REVERSE);
        alpha.setRepeatCount(Animation.INFINITE);
        set.addAnimation(scale);
        set.addAnimation(alpha);
        image.startAnimation(set);
    }

    /**
     * Speech engine init callback. On failure only the status text changes; the loop still calls
     * MaleOfflineVoice, and the engine fallback is skipped wherever speech cannot speak.
     */
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            if (voiceStatus != null) voiceStatus.setText("Voz indisponível. Use os botões para responder.");
            return;
        }
        NaturalVoice.configure(this, speech, true);
        // USAGE_ALARM sends the spoken fallback through the alarm stream, which boostVoiceVolume
        // has raised to maximum.
        speech.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        // Progress callbacks are posted to the main handler rather than run directly, and only
        // while active. onDone starts listening; onError also schedules a full repeat 6.5 s later.
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String utteranceId) {}
            public void onDone(String utteranceId) {
                if (active) handler.post(toneAndListen);
            }
            public void onError(String utteranceId) {
                if (active) {
                    handler.post(toneAndListen);
                    handler.postDelayed(repeatCycle, 6500);
                }
            }
        });
    }

    /**
     * Starts one round of the loop. It first cancels queued steps and stops any current utterance,
     * so a repeat never overlaps a round still running. Speaking is posted at once and the listen
     * step 650 ms later.
     */
    private void startAlertCycle() {
        if (!active) return;
        handler.removeCallbacks(repeatCycle);
        handler.removeCallbacks(speakAfterTone);
        handler.removeCallbacks(toneAndListen);
        if (speech != null) speech.stop();
        if (voiceStatus != null) {
            voiceStatus.setText("🗣️ Falando a atividade agora em voz alta.");
            voiceStatus.setTextColor(Color.rgb(255, 230, 80));
        }
        handler.post(speakAfterTone);
        handler.postDelayed(toneAndListen, 650);
    }

    /**
     * Opens the microphone 350 ms after this step when the recognizer is available. Without it,
     * nothing can end the alert by voice, so the whole round is scheduled again 6.5 s later, and
     * repeats until a button is pressed.
     */
    private void startToneAndListen() {
        if (!active) return;
        if (voiceStatus != null) {
            voiceStatus.setText("🎤 Diga “desligue”, “já entendi” ou “adiar”.");
            voiceStatus.setTextColor(Color.WHITE);
        }
        if (voiceCommands != null && voiceCommands.isAvailable()) {
            handler.postDelayed(listen, 350);
        } else {
            handler.postDelayed(repeatCycle, 6500);
        }
    }

    /**
     * Every callback posts its work to the main handler, because results may arrive off the UI
     * thread and the outcome methods touch views and the window.
     */
    private void setupVoiceCommands() {
        voiceCommands = new VoiceCommandListener(this, new VoiceCommandListener.Callback() {
            public void onListening() {
                handler.post(() -> {
                    if (voiceStatus != null) {
                        voiceStatus.setText("🎤 Estou ouvindo: diga “OK, já tomei”, “já escutei” ou “adiar”.");
                        voiceStatus.setTextColor(Color.WHITE);
                    }
                });
            }

            public void onConfirm(String spoken) {
                handler.post(() -> {
                    // Medication that needs a photo always goes to photo confirmation. Otherwise
                    // only an explicit phrase such as "já tomei" records the dose; a generic
                    // confirmation records just an acknowledgment.
                    if (medication) {
                        if (photoConfirmationRequired || explicitlyTaken(spoken)) confirmMedicationTaken();
                        else acknowledgeMedication();
                    } else {
                        completeRoutine();
                    }
                });
            }

            public void onSnooze(int minutes, String spoken) {
                handler.post(() -> {
                    // A voice snooze cannot end a dose that needs photo confirmation. The user is
                    // told so, and the round restarts so the alert keeps going.
                    if (photoConfirmationRequired) {
                        Toast.makeText(OverlayAlarmService.this,
                                "Esta dose só pode ser encerrada mostrando a caixa cadastrada.",
                                Toast.LENGTH_LONG).show();
                        handler.post(repeatCycle);
                    } else {
                        snoozeReminder(minutes);
                    }
                });
            }

            public void onSkip(String spoken) {
                handler.post(() -> {
                    if (medication && photoConfirmationRequired) {
                        Toast.makeText(OverlayAlarmService.this,
                                "Confirme esta dose com a caixa cadastrada.",
                                Toast.LENGTH_LONG).show();
                        handler.post(repeatCycle);
                    } else if (medication) {
                        skipMedication();
                    } else {
                        // For a non-medication reminder, a spoken skip just ends the alert,
                        // without marking the routine completed and without rescheduling.
                        finishReminder();
                    }
                });
            }

            public void onNotUnderstood() {
                handler.post(() -> {
                    if (active) {
                        if (voiceStatus != null) voiceStatus.setText("🎤 Continuo ouvindo. Diga “pode desligar” ou “já tomei”.");
                        // An unrecognized phrase keeps the reminder open and listens again after
                        // 350 ms, without repeating the spoken phrase.
                        if (voiceCommands != null) handler.postDelayed(listen, 350);
                    }
                });
            }

            public void onUnavailable() {
                handler.post(() -> {
                    if (voiceStatus != null) {
                        voiceStatus.setText("Comando de voz indisponível. A voz continuará; use os botões.");
                    }
                    // When recognition cannot be used, the loop keeps speaking, restarting every 5
                    // s after this point until a button is pressed.
                    handler.postDelayed(repeatCycle, 5000);
                });
            }
        });
    }

    private void speak() {
        if (!active) return;
        // Cancels a pending repeat and a duplicate speak step, so a repeat scheduled by an earlier
        // error or timeout does not restart the cycle while this phrase is playing.
        handler.removeCallbacks(repeatCycle);
        handler.removeCallbacks(speakAfterTone);
        String phrase = ReminderSpeechText.build(title, details, medication);
        if (voiceStatus != null) voiceStatus.setText("🎤 Pode dizer “desligue” ou “pare” durante a fala.");
        speakWithNativeVoice(phrase);
    }

    private void speakWithNativeVoice(String phrase) {
        if (!active) return;
        // Hands the phrase and the configured speed to MaleOfflineVoice. The lambda it receives
        // speaks the same phrase through the system engine with QUEUE_FLUSH, under an utterance id
        // tied to the item.
        MaleOfflineVoice.speak(this, phrase, AppSettingsStore.voiceSpeed(this), () -> {
            if (speech != null) {
                speech.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, "overlay_fallback_" + itemId);
            }
        });
    }

    /**
     * The notification's tap target reopens the alarm screen with the same extras the service
     * received.
     */
    private Notification serviceNotification() {
        Intent open = new Intent(this, AlarmActivity.class);
        open.putExtra("item_id", itemId);
        open.putExtra("title", title);
        open.putExtra("details", details);
        open.putExtra("category", category);
        open.putExtra("scheduled_at", scheduledAt);
        open.putExtra("is_birthday", birthday);
        open.putExtra("is_test", testMode);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using itemId as the request code keeps one PendingIntent per item. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one, and FLAG_IMMUTABLE keeps them from being changed
        // by the receiver.
        PendingIntent pending = PendingIntent.getActivity(this, itemId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Agente de Rotina")
                .setContentText(title)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
    }

    /**
     * The channel is low importance with no sound or vibration, so the foreground notification
     * stays silent and the audible alert comes only from the spoken phrase.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Avisos sobre outros aplicativos", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setVibrationPattern(null);
        nm.createNotificationChannel(channel);
    }

    /**
     * Checks run in order: photo requirement, test mode (nothing written), occurrence already
     * taken, and a recent dose not yet overridden. Only after all of them is the dose recorded,
     * the item marked completed, and one unit taken from stock.
     */
    private void confirmMedicationTaken() {
        if (photoConfirmationRequired) {
            openPhotoConfirmation();
            return;
        }
        if (testMode) {
            finishReminder();
            return;
        }
        if (MedicationHistoryStore.isOccurrenceTaken(this, itemId, scheduledAt)) {
            Toast.makeText(this, "Esta dose já foi registrada como tomada.", Toast.LENGTH_LONG).show();
            finishReminder();
            return;
        }
        MedicationEvent recent = MedicationHistoryStore.recentTaken(this, itemId, scheduledAt);
        // The first confirmation after a recent dose only warns and arms the override, leaving the
        // overlay up with the loop stopped. For example, a dose logged at 08:05 shows "Dose
        // registrada às 08:05", and a second tap goes on to record.
        if (recent != null && !duplicateOverrideArmed) {
            duplicateOverrideArmed = true;
            stopAlertForDecision();
            String hour = new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date(recent.timestamp));
            if (voiceStatus != null) {
                voiceStatus.setText("⚠ Dose registrada às " + hour
                        + ". Se for realmente outra dose, toque novamente em JÁ TOMEI.");
                voiceStatus.setTextColor(Color.rgb(255, 230, 80));
            }
            Toast.makeText(this,
                    "Possível dose duplicada. Confirme novamente somente se tomou outra dose.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        MedicationHistoryStore.record(this, itemId, scheduledAt, title, details, "taken", 0);
        RoutineStore.markCompleted(this, itemId, true);
        // The item is read after the completion is saved, and its lowStockAt threshold is compared
        // with the count consumeMedicationDose returns.
        RoutineItem taken = RoutineStore.findById(this, itemId);
        int remaining = RoutineStore.consumeMedicationDose(this, itemId);
        // A warning is sent only for a non-negative count at or below the threshold. With
        // lowStockAt 5, remaining 3 notifies the contact and shows "Restam 3 unidade(s)";
        // remaining 6 shows the plain message.
        if (taken != null && remaining >= 0 && remaining <= taken.lowStockAt) {
            EmergencyContactHelper.notifyLowStock(this, taken, remaining);
            Toast.makeText(this, "Dose registrada. Restam " + remaining + " unidade(s).", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Dose registrada como tomada.", Toast.LENGTH_LONG).show();
        }
        finishReminder();
    }

    /**
     * Hands the dose to AlarmActivity with the flag that opens photo confirmation, then stops the
     * service. active is not cleared here; stopAlertForDecision has already cancelled every queued
     * step, and onDestroy clears the flag and restores volumes.
     */
    private void openPhotoConfirmation() {
        stopAlertForDecision();
        Intent screen = new Intent(this, AlarmActivity.class);
        screen.putExtra("item_id", itemId);
        screen.putExtra("title", title);
        screen.putExtra("details", details);
        screen.putExtra("category", category);
        screen.putExtra("scheduled_at", scheduledAt);
        screen.putExtra("is_birthday", birthday);
        screen.putExtra("is_test", testMode);
        screen.putExtra("open_photo_confirmation", true);
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(screen);
        removeOverlay();
        // stopForeground(false) leaves the service notification posted, unlike finishReminder,
        // which removes it.
        stopForeground(false);
        stopSelf();
    }

    /**
     * Outside test mode, a skip records "skipped", marks the item not completed, and alerts the
     * emergency contact, in that order, before the alert ends.
     */
    private void skipMedication() {
        if (!testMode) MedicationHistoryStore.record(this, itemId, scheduledAt, title, details, "skipped", 0);
        if (!testMode) RoutineStore.markCompleted(this, itemId, false);
        if (!testMode) EmergencyContactHelper.notifyDoseSkipped(this, itemId, scheduledAt, title, details);
        finishReminder();
    }

    /**
     * Records only an "acknowledged" history entry; the item is not marked completed and no stock
     * is consumed.
     */
    private void acknowledgeMedication() {
        if (!testMode) MedicationHistoryStore.record(this, itemId, scheduledAt, title, details, "acknowledged", 0);
        finishReminder();
    }

    private void completeRoutine() {
        // Birthdays and test runs end without changing the item's completion state.
        if (!birthday && !testMode) RoutineStore.markCompleted(this, itemId, true);
        finishReminder();
    }

    private void snoozeReminder(int minutes) {
        // Only medication reminders write a "snoozed" history entry with the minutes; birthdays
        // and other routines are rescheduled through their own schedulers.
        if (medication && !testMode) MedicationHistoryStore.record(this, itemId, scheduledAt, title, details, "snoozed", minutes);
        if (!testMode) {
            if (birthday) BirthdayScheduler.snooze(this, itemId, minutes);
            else AlarmScheduler.snooze(this, itemId, minutes);
        }
        finishReminder();
    }

    /**
     * Matches "ja tomei", "medicamento tomado" or "remedio tomado" anywhere, but "tomei" only as
     * the whole phrase. For example, "Já tomei!" normalizes to "ja tomei!" and matches, while
     * "tomei agora" does not.
     */
    private boolean explicitlyTaken(String value) {
        String normalized = normalize(value);
        return normalized.contains("ja tomei") || normalized.equals("tomei")
                || normalized.contains("medicamento tomado")
                || normalized.contains("remedio tomado");
    }

    /**
     * Lowercases with Brazilian Portuguese rules, decomposes accented letters (NFD), strips the
     * combining marks, collapses runs of whitespace and trims. For example, "  Remédio   Cápsula "
     * becomes "remedio capsula".
     */
    private String normalize(String value) {
        String lower = value.toLowerCase(new Locale("pt", "BR"));
        return Normalizer.normalize(lower, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Silences voice and microphone and cancels every queued step but leaves active, the overlay
     * and the volumes alone, so the user can still tap a button after the duplicate-dose warning.
     */
    private void stopAlertForDecision() {
        MaleOfflineVoice.stop();
        handler.removeCallbacks(repeatCycle);
        handler.removeCallbacks(speakAfterTone);
        handler.removeCallbacks(toneAndListen);
        handler.removeCallbacks(listen);
        if (voiceCommands != null) voiceCommands.stopListening();
        if (speech != null) speech.stop();
    }

    /**
     * The common end of every outcome: it stops audio and recognition first, then restores
     * volumes, removes the window, and drops the foreground notification along with the service.
     */
    private void finishReminder() {
        active = false;
        MaleOfflineVoice.stop();
        handler.removeCallbacks(repeatCycle);
        handler.removeCallbacks(speakAfterTone);
        handler.removeCallbacks(toneAndListen);
        handler.removeCallbacks(listen);
        if (voiceCommands != null) voiceCommands.stopListening();
        if (speech != null) speech.stop();
        if (floatingAnimator != null) {
            floatingAnimator.stop();
            floatingAnimator = null;
        }
        restoreVoiceVolume();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears any notification posted under the item id; the service's own notification, id
        // 9001, is removed by stopForeground(true).
        if (nm != null) nm.cancel(itemId);
        removeOverlay();
        stopForeground(true);
        stopSelf();
    }

    private void removeOverlay() {
        if (floatingAnimator != null) {
            floatingAnimator.stop();
            floatingAnimator = null;
        }
        if (overlay != null && windowManager != null) {
            // removeView throws if the view is no longer attached, so the error is ignored and the
            // field is still cleared, making repeated calls harmless.
            try { windowManager.removeView(overlay); } catch (Exception ignored) {}
            overlay = null;
        }
    }

    /**
     * Releases the recognizer and speech engine rather than only stopping them, because
     * onStartCommand builds new ones. Volumes are restored here so the next boost saves the user's
     * levels, not the raised maximums.
     */
    private void resetForNewReminder() {
        active = false;
        MaleOfflineVoice.stop();
        handler.removeCallbacks(repeatCycle);
        handler.removeCallbacks(speakAfterTone);
        handler.removeCallbacks(toneAndListen);
        handler.removeCallbacks(listen);
        if (voiceCommands != null) {
            voiceCommands.destroy();
            voiceCommands = null;
        }
        if (speech != null) {
            speech.shutdown();
            speech = null;
        }
        removeOverlay();
        restoreVoiceVolume();
    }

    @Override
    public void onDestroy() {
        active = false;
        MaleOfflineVoice.stop();
        handler.removeCallbacks(repeatCycle);
        handler.removeCallbacks(speakAfterTone);
        handler.removeCallbacks(toneAndListen);
        handler.removeCallbacks(listen);
        // The engine and recognizer are released in full here, since the service is being
        // destroyed.
        if (speech != null) speech.shutdown();
        if (voiceCommands != null) voiceCommands.destroy();
        voiceCommands = null;
        restoreVoiceVolume();
        removeOverlay();
        super.onDestroy();
    }

    /**
     * Saves the current alarm and music levels, then sets both to their maximum with no flags, so
     * no volume UI appears. Any exception leaves whatever was saved so far for restoreVoiceVolume.
     */
    private void boostVoiceVolume() {
        try {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager == null) {
                return;
            }
            previousAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            previousMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    0);
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    0);
        } catch (Exception ignored) {}
    }

    private void restoreVoiceVolume() {
        // Nothing is restored unless an alarm level was saved.
        if (audioManager == null || previousAlarmVolume < 0) {
            return;
        }
        try {
            audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    previousAlarmVolume,
                    0);
            if (previousMusicVolume >= 0) {
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        previousMusicVolume,
                        0);
            }
        } catch (Exception ignored) {}
        // Resetting both values to -1 makes later calls do nothing, since finishReminder and
        // onDestroy both run this on the same stop.
        previousAlarmVolume = -1;
        previousMusicVolume = -1;
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private Button actionButton(String value, int background, int textColor) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(16);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(textColor);
        // setAllCaps(false) keeps each label's own mixed case and emoji as written.
        button.setAllCaps(false);
        button.setBackground(UiKit.ripple(background, Color.argb(70, 255, 255, 255), 18, this));
        return button;
    }

    private LinearLayout.LayoutParams buttonParams() {
        // Full-screen overlay buttons are 58 dp tall with 6 dp above and below, larger than the
        // compact layout's 52 dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        params.setMargins(0, dp(6), 0, dp(6));
        return params;
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds to the nearest pixel. At density 2.75, dp(18) = 49.5,
        // which rounds to 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
