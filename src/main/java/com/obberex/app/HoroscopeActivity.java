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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Full-screen horoscope reading shown over the lock screen for a scheduled slot or after a manual
 * fetch. It plays the esoteric track, turns the orbit animation and narrates the reading once.
 */
public class HoroscopeActivity extends Activity {
    private String sign;
    private String message;
    private String sourceUrl;
    private int scheduleSlot;
    private boolean snoozed;

    private ReflectionMusicPlayer music;
    private OrbitPulseView orbit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        enterImmersiveMode();
        Intent intent = getIntent();
        sign = HoroscopeContent.validSign(intent.getStringExtra("sign"));
        message = intent.getStringExtra("message");
        if (message == null) message = "";
        sourceUrl = intent.getStringExtra("source_url");
        // Slot -1 marks a reading opened by hand, which belongs to no schedule slot.
        scheduleSlot = intent.getIntExtra("schedule_slot", -1);

        buildScreen(intent.getStringExtra("source_label"), intent.getStringExtra("source_date"));
        music = new ReflectionMusicPlayer(this, ReflectionMusicPlayer.Style.ESOTERIC);
        music.start();
        orbit.start();
        speakReading();
    }

    private void buildScreen(String sourceLabel, String sourceDate) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(18), dp(24), dp(18), dp(24));
        col.setBackground(UiKit.gradient(Color.rgb(24, 18, 64), Color.rgb(54, 43, 135),
                Color.rgb(14, 40, 84), 0, this));

        // The sign's symbol sits in the middle of the turning orbit rings.
        FrameLayout orbitFrame = new FrameLayout(this);
        orbit = new OrbitPulseView(this);
        orbitFrame.addView(orbit, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView symbol = text(HoroscopeContent.symbol(sign), 46, Color.WHITE);
        orbitFrame.addView(symbol, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        col.addView(orbitFrame, new LinearLayout.LayoutParams(dp(150), dp(150)));

        TextView title = text("Horóscopo de " + sign, 27, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, dp(12));
        col.addView(title);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(20), dp(22), dp(20));
        content.setBackground(UiKit.rounded(Color.argb(232, 20, 16, 52), 28, this));
        content.setElevation(dp(18));

        TextView reading = text(message, 18, Color.rgb(246, 244, 255));
        reading.setLineSpacing(dp(5), 1.0f);
        reading.setTextIsSelectable(true);
        content.addView(reading);

        StringBuilder source = new StringBuilder("Fonte: ")
                .append(sourceLabel == null || sourceLabel.trim().isEmpty() ? "Fonte do horóscopo" : sourceLabel);
        if (sourceDate != null && !sourceDate.trim().isEmpty()) source.append(" • ").append(sourceDate);
        TextView sourceView = text(source.toString(), 12, Color.rgb(190, 184, 236));
        sourceView.setGravity(Gravity.CENTER);
        sourceView.setPadding(0, dp(16), 0, 0);
        content.addView(sourceView);

        Button sourceButton = outlineButton("VER NA FONTE  ↗");
        sourceButton.setOnClickListener(view -> openSource());
        content.addView(sourceButton, buttonParams(12));

        scrollView.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout audioRow = new LinearLayout(this);
        audioRow.setOrientation(LinearLayout.HORIZONTAL);
        audioRow.setPadding(0, dp(12), 0, 0);

        Button repeatButton = button("🔊  OUVIR NOVAMENTE", UiKit.PURPLE);
        repeatButton.setOnClickListener(view -> speakReading());
        audioRow.addView(repeatButton, buttonRowParams(0));

        // Only a scheduled slot has an alarm to re-arm, so a manual reading offers no snooze.
        if (scheduleSlot >= 0) {
            Button snooze = button("⏰  ADIAR 10 MIN", UiKit.MAGENTA);
            snooze.setOnClickListener(view -> snooze());
            audioRow.addView(snooze, buttonRowParams(8));
        }
        col.addView(audioRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(70)));

        Button close = button("FECHAR", Color.argb(105, 255, 255, 255));
        close.setOnClickListener(view -> {
            MaleOfflineVoice.stop();
            finish();
        });
        col.addView(close, buttonParams(8));

        setContentView(col);
    }

    private void speakReading() {
        MaleOfflineVoice.speak(this, DailySpeechText.horoscope(sign, message),
                AppSettingsStore.voiceSpeed(this), null);
    }

    private void snooze() {
        snoozed = true;
        HoroscopeScheduler.scheduleSnooze(this, scheduleSlot, 10);
        MaleOfflineVoice.stop();
        finish();
    }

    private void openSource() {
        if (sourceUrl == null || sourceUrl.trim().isEmpty()) return;
        MaleOfflineVoice.stop();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl)));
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
        if (hasFocus) enterImmersiveMode();
    }

    @Override
    protected void onDestroy() {
        MaleOfflineVoice.stop();
        if (music != null) music.release();
        if (orbit != null) orbit.stop();
        if (scheduleSlot >= 0) {
            // A snoozed slot stays unmarked, so the receiver shows it again when the snooze fires.
            if (!snoozed) HoroscopePreferences.markShownToday(this, scheduleSlot);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(HoroscopeReceiver.NOTIFICATION_ID + scheduleSlot);
        }
        super.onDestroy();
    }

    private Button button(String label, int color) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setBackground(UiKit.ripple(color, Color.argb(60, 255, 255, 255), 18, this));
        return button;
    }

    private Button outlineButton(String label) {
        Button button = button(label, Color.argb(45, 255, 255, 255));
        button.setTextColor(Color.rgb(226, 222, 255));
        return button;
    }

    private LinearLayout.LayoutParams buttonParams(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        params.setMargins(0, dp(top), 0, 0);
        return params;
    }

    private LinearLayout.LayoutParams buttonRowParams(int left) {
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
        return UiKit.dp(this, value);
    }
}
