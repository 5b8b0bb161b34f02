/*
 * Shows one page with a party emoji, the congratulation text and a close button on a
 * mint-to-petrol gradient, and reads the same text aloud through the offline voice. The whole
 * layout is built in code, and closing only finishes the activity.
 */
package com.obberex.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Full-screen congratulation shown when the last of today's routines is marked done. */
public class CompletionCelebrationActivity extends BaseActivity {
    /**
     * The same string is shown on screen and spoken, so the two always match.
     */
    static final String MESSAGE = "Parabéns! Você concluiu todas as rotinas de hoje.";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The status bar takes the gradient's first color.
        getWindow().setStatusBarColor(UiKit.MINT);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_VERTICAL); page.setPadding(dp(24), dp(36), dp(24), dp(36));
        page.setBackground(UiKit.gradient(UiKit.MINT, UiKit.PETROL, 0, this));
        TextView icon = text("🎉", 64); icon.setGravity(Gravity.CENTER); page.addView(icon);
        TextView message = text(MESSAGE, 28); message.setGravity(Gravity.CENTER);
        message.setTypeface(Typeface.DEFAULT, Typeface.BOLD); message.setPadding(0, dp(18), 0, dp(28));
        page.addView(message);
        Button close = new Button(this); close.setText("FECHAR"); close.setAllCaps(false);
        close.setTextColor(UiKit.INK); close.setTextSize(15); close.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        close.setBackground(UiKit.ripple(Color.WHITE, Color.rgb(220, 235, 230), 18, this));
        close.setOnClickListener(view -> finish());
        page.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        setContentView(page);
        // The saved state is null only on a fresh start, so a recreation such as a rotation does
        // not speak the message again; the null argument passes no fallback action.
        if (state == null) MaleOfflineVoice.speak(this, MESSAGE, AppSettingsStore.voiceSpeed(this), null);
    }

    /** Stops speech so it does not go on after the screen closes. */
    @Override protected void onDestroy() { MaleOfflineVoice.stop(); super.onDestroy(); }

    private TextView text(String value, float size) {
        TextView view = new TextView(this); view.setText(value);
        view.setTextSize(size); view.setTextColor(Color.WHITE); return view;
    }
    private int dp(int value) { return UiKit.dp(this, value); }
}
