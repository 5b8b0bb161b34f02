/*
 * Builds an anti-scam checklist screen entirely in code: a bold title, a warning line, one row per
 * check and three full-width buttons stacked in a vertical layout. The same checks array feeds
 * both the visible rows and the spoken text, so the two always match. One button reads the list
 * aloud with the offline voice at the speed taken from settings, one opens an external guidance
 * page and one closes the screen. onDestroy stops the voice, so speech does not go on after the
 * screen is gone.
 */
package com.obberex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Checklist de segurança contra golpes antes de pagar ou fornecer dados. */
public class SafetyCheckActivity extends BaseActivity {
    /**
     * Converts dp to pixels for this activity's display, so padding and heights scale with screen
     * density.
     */
    private int dp(int value) { return UiKit.dp(this, value); }
    private TextView text(String text, float size, int color) {
        TextView view = new TextView(this); view.setText(text);
        view.setTextSize(size); view.setTextColor(color); return view;
    }
    /**
     * All buttons share white bold 15sp text and a ripple background that UiKit builds from the
     * given color and the dark purple.
     */
    private Button button(String text, int color) {
        Button button = new Button(this); button.setText(text);
        button.setTextColor(Color.WHITE); button.setTextSize(15f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setBackground(UiKit.ripple(color, UiKit.PURPLE_DARK, 18f, this)); return button;
    }
    private LinearLayout.LayoutParams buttonParams(int top) {
        // Every button has a fixed height of 56dp, with only the top margin varying.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        params.setMargins(0, dp(top), 0, 0); return params;
    }
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(22), dp(28), dp(22), dp(30));
        root.setBackgroundColor(UiKit.BACKGROUND);
        TextView title = text("🛡 Estou desconfiado", 28, UiKit.INK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); root.addView(title);
        root.addView(text("Pare antes de pagar ou fornecer dados.", 18, UiKit.CORAL));
        String[] checks = {"Não clique em links recebidos por mensagem.",
                "Não informe senha, código ou token — bancos nunca pedem isso.",
                "Confirme pelo telefone oficial, digitado por você.",
                "Confira nome e CPF/CNPJ antes de fazer Pix.",
                "Na dúvida, não transfira e converse com alguém de confiança."};
        for (String item : checks) {
            // Each row gets 14dp of top padding to separate the checks; the check mark is added
            // only for display and is not spoken.
            TextView text = text("✓  " + item, 17, UiKit.INK); text.setPadding(0, dp(14), 0, 0);
            root.addView(text);
        }
        Button listen = button("🔊 OUVIR ESTE CHECKLIST", UiKit.PETROL);
        // The checks are joined with single spaces into one utterance.
        listen.setOnClickListener(v -> MaleOfflineVoice.speak(this, String.join(" ", checks),
                AppSettingsStore.voiceSpeed(this), null));
        // The 24dp margin sets the first button apart from the list; the other two use 10dp.
        root.addView(listen, buttonParams(24));
        Button bank = button("ABRIR ORIENTAÇÕES DO BANCO CENTRAL", UiKit.PURPLE);
        // The link opens in an external app. If no app can handle ACTION_VIEW, a message says so.
        bank.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bcb.gov.br/meubc/faqs/s/golpes")));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Nenhum aplicativo deste aparelho abre links.", Toast.LENGTH_LONG).show();
            }
        });
        root.addView(bank, buttonParams(10));
        Button close = button("ESTOU SEGURO, FECHAR", UiKit.MINT);
        // Closing only finishes this activity; speech is stopped in onDestroy.
        close.setOnClickListener(v -> finish()); root.addView(close, buttonParams(10));
        setContentView(root);
    }
    @Override protected void onDestroy() { MaleOfflineVoice.stop(); super.onDestroy(); }
}
