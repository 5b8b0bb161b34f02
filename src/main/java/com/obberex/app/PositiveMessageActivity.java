/*
 * Shows a full-screen reflection screen that can appear over the lock screen and wake the display,
 * then plays background music and reads the day's reflection aloud. onCreate builds the views with
 * placeholder text, starts the music player and voice setup, and asks PositiveMessageRepository
 * for the reflection for the schedule slot; showReflection receives it, fills the views, enables
 * the listen and source buttons and starts one automatic narration. Narration goes through
 * MaleOfflineVoice, while the system TextToSpeech engine is created, stopped and shut down
 * alongside it. onStop and onDestroy stop narration, and onDestroy also releases the engine and
 * music and clears this slot's notification.
 */
package com.obberex.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class PositiveMessageActivity extends Activity {
    /**
     * Null until showReflection runs; every speak and source action checks it first.
     */
    private PositiveReflection reflection;
    private TextToSpeech speech;
    /**
     * Gates automatic narration together with reflection and spokeAutomatically.
     */
    private boolean voiceReady;
    /**
     * Set on the first automatic narration so later calls to maybeSpeakAutomatically never repeat
     * it; the listen button still can.
     */
    private boolean spokeAutomatically;

    private ReflectionMusicPlayer music;
    private TextView referenceView;
    private TextView verseView;
    private TextView reflectionView;
    private TextView sourceStatusView;
    private Button repeatButton;
    private Button musicButton;
    private Button sourceButton;
    /**
     * Which scheduled delivery opened the screen, read from the "schedule_slot" extra (0 if
     * absent); used for the shown-today mark and the notification id.
     */
    private int scheduleSlot;
    /**
     * True when the screen is opened as a preview; then nothing is marked as shown and no
     * notification is cancelled.
     */
    private boolean manualPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // From Android 8.1 the lock-screen and wake behaviour is also set through these Activity
        // methods, in addition to the window flags above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        enterImmersiveMode();
        scheduleSlot = getIntent().getIntExtra("schedule_slot", 0);
        manualPreview = getIntent().getBooleanExtra("manual_preview", false);
        // Only real scheduled displays count as shown for this slot, so a preview does not use up
        // the day's delivery.
        if (!manualPreview) PositiveMessagePreferences.markShownToday(this, scheduleSlot);

        buildScreen();
        music = new ReflectionMusicPlayer(this);
        music.start();
        // Called before the fetch starts, so voiceReady is already true when showReflection later
        // tries the automatic narration.
        initializeVoice();
        // The reflection arrives through this callback; until then the views keep their
        // placeholder text and the listen button stays disabled.
        PositiveMessageRepository.fetchToday(this, scheduleSlot, this::showReflection);
    }

    private void buildScreen() {
        FrameLayout root = new FrameLayout(this);
        // Added first so it sits behind the column that is added last to the FrameLayout.
        root.addView(new ReflectionBackgroundView(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(18), dp(28), dp(18), dp(24));

        TextView kicker = text("✦  1 MINUTO E 30 DE REFLEXÃO  ✦", 12, Color.rgb(197, 241, 227));
        kicker.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        kicker.setLetterSpacing(0.11f);
        kicker.setGravity(Gravity.CENTER);
        col.addView(kicker);

        TextView title = text("Respire e escute", 29, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(7), 0, dp(14));
        col.addView(title);

        // Given height 0 and weight 1 below, the scroll area takes whatever space is left between
        // the title and the audio row, so long verses scroll while the buttons stay on screen.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(23), dp(22), dp(23), dp(22));
        content.setBackground(UiKit.rounded(Color.argb(238, 10, 28, 48), 28, this));
        content.setElevation(dp(18));

        TextView badge = text("TRECHO INSPIRADOR", 11, Color.rgb(188, 230, 216));
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setLetterSpacing(0.10f);
        content.addView(badge);

        referenceView = text("Consultando a fonte...", 18, Color.rgb(255, 213, 151));
        referenceView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        referenceView.setGravity(Gravity.CENTER);
        referenceView.setPadding(0, dp(8), 0, dp(9));
        content.addView(referenceView);

        verseView = text("Aguarde um instante para a leitura de hoje.", 19, Color.rgb(249, 250, 255));
        verseView.setGravity(Gravity.CENTER);
        verseView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
        verseView.setLineSpacing(dp(5), 1.0f);
        verseView.setTextIsSelectable(true);
        content.addView(verseView);

        TextView divider = text("✦", 18, Color.rgb(255, 213, 151));
        divider.setGravity(Gravity.CENTER);
        divider.setPadding(0, dp(14), 0, dp(10));
        content.addView(divider);

        reflectionView = text("Preparando sua pausa de reflexão...", 16, Color.rgb(222, 235, 244));
        reflectionView.setGravity(Gravity.CENTER);
        reflectionView.setLineSpacing(dp(5), 1.0f);
        content.addView(reflectionView);

        sourceStatusView = text("Texto bíblico em domínio público, apresentado como reflexão de valores humanos, sem orientação religiosa.", 11, Color.rgb(166, 194, 209));
        sourceStatusView.setGravity(Gravity.CENTER);
        sourceStatusView.setPadding(0, dp(17), 0, 0);
        content.addView(sourceStatusView);

        sourceButton = outlineButton("VER TEXTO NA FONTE  ↗");
        // Hidden until a reflection with a source URL has loaded.
        sourceButton.setVisibility(View.GONE);
        sourceButton.setOnClickListener(view -> openSource());
        content.addView(sourceButton, buttonParams(12));

        scrollView.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout audioRow = new LinearLayout(this);
        audioRow.setOrientation(LinearLayout.HORIZONTAL);
        audioRow.setPadding(0, dp(12), 0, 0);

        repeatButton = button("🔊  OUVIR", UiKit.PURPLE);
        repeatButton.setEnabled(false);
        repeatButton.setOnClickListener(view -> speakReflection());
        audioRow.addView(repeatButton, buttonRowParams(0));

        // Starts with the pause label because music.start() runs right after the screen is built.
        musicButton = button("♫  PAUSAR MÚSICA", Color.rgb(45, 116, 119));
        musicButton.setOnClickListener(view -> toggleMusic());
        audioRow.addView(musicButton, buttonRowParams(8));
        col.addView(audioRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(70)));

        Button close = button("FECHAR", Color.argb(105, 255, 255, 255));
        // Overrides the label passed to button(); the click stops narration before finishing so
        // speech does not continue after the screen closes.
        close.setText("JÁ OUVI • PARAR");
        close.setOnClickListener(view -> {
            stopNarration();
            finish();
        });
        col.addView(close, buttonParams(8));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    private void showReflection(PositiveReflection loaded) {
        // The fetch finishes later than onCreate, so the user may already have closed the screen;
        // updating views then would be pointless.
        if (isFinishing() || isDestroyed()) return;
        reflection = loaded;
        referenceView.setText(loaded.reference);
        verseView.setText("“" + loaded.verse + "”");
        reflectionView.setText(loaded.reflection);
        // Tells the user whether the text came from the online source or from the copy bundled in
        // the app, based on fromOnlineSource.
        String prefix = loaded.fromOnlineSource
                ? "Consultado on-line hoje. "
                : "Fonte on-line indisponível; foi usada a cópia verificada do aplicativo. ";
        sourceStatusView.setText(prefix.concat("João Ferreira de Almeida, 1911 — domínio público. Reflexão universal, sem orientação religiosa."));
        sourceButton.setVisibility(View.VISIBLE);
        repeatButton.setEnabled(true);
        repeatButton.setText("🔊  OUVIR NOVAMENTE");
        // Only the first loaded reflection triggers speech; later calls are blocked by
        // spokeAutomatically.
        maybeSpeakAutomatically();
    }

    private void initializeVoice() {
        // Set before the engine reports its status, so automatic narration does not wait for, or
        // depend on, the system engine's setup. At this point reflection is still null, so the
        // call below returns without speaking.
        voiceReady = true;
        maybeSpeakAutomatically();
        speech = SystemVoiceEngine.create(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                // On success the engine is configured and slowed to 0.94 of normal rate; on
                // failure only a toast is shown and narration still goes through MaleOfflineVoice.
                NaturalVoice.configure(this, speech, false);
                speech.setSpeechRate(0.94f);
                voiceReady = true;
            } else {
                Toast.makeText(this, "A voz do celular não está disponível.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void maybeSpeakAutomatically() {
        if (reflection == null || spokeAutomatically || !voiceReady) return;
        spokeAutomatically = true;
        speakReflection();
    }

    private void speakReflection() {
        if (reflection == null) return;
        // Stops any system-engine speech so it cannot overlap the narration started next.
        if (speech != null) speech.stop();
        speakReflectionWithNativeVoice();
    }

    private void speakReflectionWithNativeVoice() {
        if (reflection == null) return;
        // Speaks the text built by DailySpeechText at the speed from the app settings.
        MaleOfflineVoice.speak(this, DailySpeechText.reflection(reflection),
                AppSettingsStore.voiceSpeed(this), null);
    }

    private void speakReflectionSentences(String text, Bundle parameters, String id) {
        // The lookbehind splits on whitespace after ., ! or ? while keeping the mark on its
        // sentence; "Calma. Respire! Ouça?" gives "Calma.", "Respire!" and "Ouça?".
        String[] sentences = text.split("(?<=[.!?])\\s+");
        for (int i = 0; i < sentences.length; i++) {
            String sentence = sentences[i].trim();
            if (sentence.isEmpty()) continue;
            // Requires speech to be non-null. QUEUE_ADD queues each sentence after the previous
            // one, and the index in the id keeps ids distinct.
            speech.speak(sentence, TextToSpeech.QUEUE_ADD, parameters, "reflexao_frase_" + id + "_" + i);
            // Adds a 650 ms pause after every second sentence but never after the last; with the
            // three sentences above, only index 1 is followed by a pause.
            if (i < sentences.length - 1 && i % 2 == 1) {
                speech.playSilentUtterance(650, TextToSpeech.QUEUE_ADD, "reflexao_pausa_natural_" + id + "_" + i);
            }
        }
    }

    private void toggleMusic() {
        if (music == null) return;
        // isWanted() decides the direction, and the label is set to the action the next tap will
        // perform.
        if (music.isWanted()) {
            music.pause();
            musicButton.setText("♫  TOCAR MÚSICA");
        } else {
            music.resume();
            musicButton.setText("♫  PAUSAR MÚSICA");
        }
    }

    private void stopNarration() {
        // Stops both voice paths, since narration may come from MaleOfflineVoice or the system
        // engine.
        MaleOfflineVoice.stop();
        if (speech != null) speech.stop();
    }

    private void openSource() {
        if (reflection == null) return;
        if (speech != null) speech.stop();
        // Pauses music and updates the label before opening the page; once the page hides this
        // screen, onStop also stops the narration.
        if (music != null && music.isWanted()) {
            music.pause();
            musicButton.setText("♫  TOCAR MÚSICA");
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reflection.sourcePageUrl)));
    }

    private void enterImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the immersive flags each time the window regains focus, for example on
        // returning from the source page.
        if (hasFocus) enterImmersiveMode();
    }

    @Override
    protected void onStop() {
        stopNarration();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Shuts down the system engine after stopping it, and releases the music player so it does
        // not keep playing after the screen is gone.
        MaleOfflineVoice.stop();
        if (speech != null) {
            speech.stop();
            speech.shutdown();
        }
        if (music != null) music.release();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids for this screen are offset by the schedule slot.
        if (manager != null && !manualPreview) manager.cancel(scheduleSlot + PositiveMessageReceiver.NOTIFICATION_ID);
        super.onDestroy();
    }

    private Button button(String label, int color) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Keeps labels exactly as written instead of forcing them to upper case.
        button.setAllCaps(false);
        // Ripple background in the given color with a translucent white press highlight and corner
        // radius 18.
        button.setBackground(UiKit.ripple(color, Color.argb(60, 255, 255, 255), 18, this));
        return button;
    }

    private Button outlineButton(String label) {
        // Same as button() but with a faint translucent fill and softer text color, used for the
        // secondary source link.
        Button button = button(label, Color.argb(45, 255, 255, 255));
        button.setTextColor(Color.rgb(217, 237, 239));
        return button;
    }

    private LinearLayout.LayoutParams buttonParams(int top) {
        // Full-width 54 dp button with a top margin given in dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        params.setMargins(0, dp(top), 0, 0);
        return params;
    }

    private LinearLayout.LayoutParams buttonRowParams(int left) {
        // Width 0 with weight 1 makes the two audio buttons share the row equally; the left margin
        // spaces the second from the first.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(58), 1f);
        params.setMargins(dp(left), 0, 0, 0);
        return params;
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels for this screen through UiKit, used for all padding, margins and
        // sizes above.
        return UiKit.dp(this, value);
    }
}
