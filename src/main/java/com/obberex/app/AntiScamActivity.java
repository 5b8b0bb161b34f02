/*
 * Full-screen page showing the day's anti-scam tip, which can appear over the lock screen and wake
 * the display. The tip is fetched once in onCreate, so the text on screen and the spoken text
 * always come from the same tip. Speech runs on creation and again on demand, and it is stopped
 * when the activity is destroyed. Buttons replay the tip, open the official source in a browser,
 * or close the page.
 */
package com.obberex.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Screen showing today's anti-scam tip, read aloud when opened. */
public class AntiScamActivity extends BaseActivity {
   private AntiScamContent.Tip tip;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Lets the page appear over the lock screen and turn the screen on.
        setShowWhenLocked(true); setTurnScreenOn(true);
        getWindow().setStatusBarColor(UiKit.PURPLE_DARK);
       tip = AntiScamContent.today();
        buildScreen(); speak();
    }

    private void buildScreen() {
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_VERTICAL); page.setPadding(dp(24), dp(36), dp(24), dp(36));
        page.setBackground(UiKit.gradient(UiKit.PURPLE_DARK, UiKit.PETROL, 0, this));
        TextView icon = text("🛡", 54, Color.WHITE); icon.setGravity(Gravity.CENTER); page.addView(icon);
        TextView label = text("DICA ANTIGOLPE DE HOJE", 13, Color.rgb(190, 238, 224));
        label.setGravity(Gravity.CENTER); label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        label.setLetterSpacing(0.12f); page.addView(label);
        TextView title = text(tip.title, 28, Color.WHITE); title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setPadding(0, dp(14), 0, dp(18));
        page.addView(title);
       TextView body = text(tip.text, 20, Color.WHITE);
        body.setGravity(Gravity.CENTER); body.setLineSpacing(dp(5), 1); page.addView(body);
        // Shows a fixed source attribution line below the tip text.
        TextView source = text("Fonte: Banco Central do Brasil", 13, Color.rgb(190, 238, 224));
        source.setGravity(Gravity.CENTER); source.setPadding(0, dp(22), 0, dp(14));
        page.addView(source);
       Button voice = button("🔊  OUVIR NOVAMENTE");
        voice.setOnClickListener(view -> speak()); page.addView(voice, buttonLp(0));
        Button official = button("ABRIR FONTE OFICIAL");
        // Opens the fixed official source page through any app that handles ACTION_VIEW.
        official.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.bcb.gov.br/meubc/faqs/s/golpes"))));
        page.addView(official, buttonLp(10));
       Button close = button("ENTENDI");
        close.setOnClickListener(view -> finish()); page.addView(close, buttonLp(10));
        setContentView(page);
    }

    private void speak() {
        // Speaks the tip's spoken form at the speed saved in settings. The last argument is null,
        // so no completion callback is passed.
        MaleOfflineVoice.speak(this, tip.spokenText(), AppSettingsStore.voiceSpeed(this), null);
    }

    /**
     * Stops speech, so it does not continue after the page is gone.
     */
    @Override protected void onDestroy() { MaleOfflineVoice.stop(); super.onDestroy(); }

    private Button button(String label) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false);
        button.setTextColor(UiKit.INK); button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setBackground(UiKit.ripple(Color.WHITE, Color.rgb(220, 235, 230), 18, this));
        return button;
    }
    private LinearLayout.LayoutParams buttonLp(int topDp) {
        // Full-width buttons 56 dp tall, with a top margin in dp that separates them from the
        // previous view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        params.setMargins(0, dp(topDp), 0, 0); return params;
    }
    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this); view.setText(value);
        view.setTextSize(size); view.setTextColor(color); return view;
    }
    private int dp(int value) { return UiKit.dp(this, value); }
}
