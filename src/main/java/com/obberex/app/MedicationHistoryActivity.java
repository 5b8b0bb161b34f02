/*
 * Builds a scrolling list once, in onCreate, with one card per recorded answer from
 * MedicationHistoryStore.newestFirst. Each card shows the dose's scheduled time, the medication
 * title, optional details and a colored answer line translated from the status. The list is not
 * rebuilt on resume, so answers recorded while the screen stays open appear only after it is
 * opened again.
 */
package com.obberex.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Every answer to a medication reminder, newest first. */
public class MedicationHistoryActivity extends BaseActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(UiKit.PURPLE_DARK);
        getWindow().setNavigationBarColor(UiKit.BACKGROUND);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(UiKit.BACKGROUND);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(28));
        scroll.addView(root);
        TextView title = text("Histórico de medicamentos", 26, UiKit.INK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(title);
        TextView subtitle = text("Suas respostas aos lembretes de remédio, das mais recentes às mais antigas.", 15, UiKit.MUTED);
        subtitle.setPadding(0, dp(4), 0, dp(6));
        root.addView(subtitle);

        List<MedicationEvent> events = MedicationHistoryStore.newestFirst(this);
        // For an empty history only this message is added, and the loop below adds no cards.
        if (events.isEmpty()) {
            TextView empty = text("Nenhuma dose registrada ainda.", 17, UiKit.MUTED);
            empty.setPadding(0, dp(24), 0, 0);
            root.addView(empty);
        }
        // The time shown is the dose's scheduled time, so a late answer still reads as that dose.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", Locale.getDefault());
        for (MedicationEvent event : events) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.setBackground(UiKit.rounded(Color.WHITE, 20, this));
            UiKit.lift(card, 2);
            card.addView(text(format.format(new Date(event.scheduledAt)), 13, UiKit.MUTED));
            TextView name = text(event.title, 18, UiKit.INK);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            card.addView(name);
            // An empty details string adds no line to the card.
            if (!event.details.isEmpty()) card.addView(text(event.details, 14, UiKit.MUTED));
            // Taken is shown in mint and skipped in coral; acknowledged, snoozed and any unknown
            // status all share amber.
            TextView answer = text(answer(event), 16, "taken".equals(event.status) ? UiKit.MINT
                    : "skipped".equals(event.status) ? UiKit.CORAL : UiKit.AMBER);
            answer.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            answer.setPadding(0, dp(6), 0, 0);
            card.addView(answer);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, dp(12), 0, 0);
            root.addView(card, params);
        }
        AdFooter.setContentView(this, scroll);
    }

    private String answer(MedicationEvent event) {
        switch (event.status) {
            case "taken": return "✓ Tomado";
            case "skipped": return "✗ Não tomado";
            case "acknowledged": return "Aviso ouvido, dose não confirmada";
            // A snooze of 10 minutes reads "Adiado por 10 minutos".
            case "snoozed": return "Adiado por " + event.minutes + " minutos";
            // An unrecognized status is shown as its raw text rather than hidden.
            default: return event.status;
        }
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private int dp(int value) { return UiKit.dp(this, value); }
}
