/*
 * Builds a scrollable settings screen in code, with no XML layout. It has three cards: the daily
 * horoscope (switch, sign, one to three times), a daily spoken reflection (switch, one to three
 * times, a preview button) and an online lookup. Each card keeps its pending hours and minutes in
 * local arrays that the lambdas capture. Time-picker edits stay in memory until a save button
 * writes them through the matching preferences class and then schedules or cancels through its
 * scheduler. The horoscope save and the online lookup validate and store the same horoscope
 * settings. Small helpers create the shared cards, buttons, texts and layout params.
 */
package com.obberex.app;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** Configuração local do horóscopo diário e consulta opcional em fonte pública. */
public class HoroscopeSettingsActivity extends BaseActivity {
    /**
     * All visible content comes from buildScreen, which ends with setContentView, so the only work
     * done here before it is tinting the status and navigation bars.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(Color.rgb(54, 43, 135));
        getWindow().setNavigationBarColor(UiKit.BACKGROUND);
        buildScreen();
    }

    /**
     * Every call creates a fresh view tree and fresh local arrays, then replaces the content view.
     * Calling it again reloads every card from stored preferences, and edits not yet saved in any
     * card are dropped.
     */
    private void buildScreen() {
        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches the column to at least the screen height, so the background
        // covers the whole screen even when the content is short.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(UiKit.BACKGROUND);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(34));

        Button back = button("‹  Voltar", UiKit.PURPLE);
        back.setOnClickListener(view -> finish());
        root.addView(back, new LinearLayout.LayoutParams(dp(120), dp(50)));

        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(dp(20), dp(22), dp(20), dp(22));
        hero.setBackground(UiKit.gradient(Color.rgb(77, 59, 173), Color.rgb(53, 130, 220), 26, this));
        // The symbol is taken from the stored sign, not from the spinner. It changes only when the
        // screen is rebuilt after a horoscope save.
        TextView symbol = text(HoroscopeContent.symbol(HoroscopePreferences.sign(this)), 58, Color.WHITE);
        symbol.setGravity(Gravity.CENTER);
        hero.addView(symbol);
        TextView title = text("Horóscopo diário", 28, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        hero.addView(title);
        TextView subtitle = text("Escolha seu signo e receba em tela cheia até três reproduções diárias. A consulta usa uma fonte gratuita em português e a locução do dia é gerada uma vez e reutilizada.", 15, Color.rgb(235, 238, 255));
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(8), 0, 0);
        hero.addView(subtitle);
        root.addView(hero, cardParams(18));

        LinearLayout daily = card();
        Switch enabled = new Switch(this);
        enabled.setText("Quero receber o horóscopo diário");
        enabled.setTextSize(17);
        enabled.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        enabled.setChecked(HoroscopePreferences.enabled(this));
        daily.addView(enabled);

        TextView signLabel = text("MEU SIGNO", 12, UiKit.PURPLE);
        signLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        signLabel.setLetterSpacing(.1f);
        signLabel.setPadding(0, dp(18), 0, dp(7));
        daily.addView(signLabel);
        Spinner sign = new Spinner(this);
        sign.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, HoroscopeContent.SIGNS));
        // Positions line up because the adapter is backed by the same HoroscopeContent.SIGNS array
        // whose index is looked up here.
        sign.setSelection(HoroscopeContent.indexOf(HoroscopePreferences.sign(this)));
        sign.setPadding(dp(12), 0, dp(12), 0);
        sign.setBackground(UiKit.outlined(Color.rgb(250, 250, 254), UiKit.LINE, 15, this));
        daily.addView(sign, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));

        TextView countLabel = text("QUANTAS VEZES POR DIA?", 12, UiKit.PURPLE);
        countLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        countLabel.setLetterSpacing(.1f);
        countLabel.setPadding(0, dp(18), 0, dp(7));
        daily.addView(countLabel);
        Spinner count = new Spinner(this);
        String[] countOptions = {"1 vez por dia", "2 vezes por dia", "3 vezes por dia"};
        count.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, countOptions));
        // Stored counts are 1-based and spinner positions are 0-based. A stored count of 2 selects
        // position 1, "2 vezes por dia". The stored value must lie in 1..3 to hit a real position.
        count.setSelection(HoroscopePreferences.dailyCount(this) - 1);
        count.setPadding(dp(12), 0, dp(12), 0);
        count.setBackground(UiKit.outlined(Color.rgb(250, 250, 254), UiKit.LINE, 15, this));
        daily.addView(count, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));

        // Parallel arrays indexed by slot hold the pending times. Picker callbacks overwrite them
        // in place, and the save and lookup handlers read them later. They are never reassigned,
        // so the lambdas can capture them.
        int[] hours = new int[HoroscopePreferences.MAX_DAILY_TIMES];
        int[] minutes = new int[HoroscopePreferences.MAX_DAILY_TIMES];
        Button[] times = new Button[HoroscopePreferences.MAX_DAILY_TIMES];
        for (int slot = 0; slot < times.length; slot++) {
            hours[slot] = HoroscopePreferences.hour(this, slot);
            minutes[slot] = HoroscopePreferences.minute(this, slot);
            Button timeButton = outlineButton(timeLabel(slot, hours[slot], minutes[slot]));
            // A copy is needed because the lambdas cannot capture the changing loop variable slot.
            final int finalSlot = slot;
            // The picker opens on the slot's current pending time in 24-hour mode (the final
            // true). Its callback updates both arrays and relabels this same button.
            timeButton.setOnClickListener(view -> new TimePickerDialog(this, (picker, newHour, newMinute) -> {
                hours[finalSlot] = newHour;
                minutes[finalSlot] = newMinute;
                timeButton.setText(timeLabel(finalSlot, newHour, newMinute));
            }, hours[finalSlot], minutes[finalSlot], true).show());
            times[slot] = timeButton;
            daily.addView(timeButton, buttonParams(10));
        }
        // Shows only as many time buttons as the chosen count. Position 1 gives visible = 2, so
        // slots 0 and 1 show and slot 2 is GONE. Hidden slots keep their values in the arrays.
        count.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                int visible = pos + 1;
                for (int i = 0; i < times.length; i++) times[i].setVisibility(i < visible ? View.VISIBLE : View.GONE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Sets the starting visibility straight from the stored count instead of waiting for the
        // spinner listener to fire.
        for (int i = HoroscopePreferences.dailyCount(this); i < times.length; i++) times[i].setVisibility(View.GONE);

        Button save = button("SALVAR HORÓSCOPO", UiKit.MINT);
        save.setOnClickListener(v -> {
            // The adapter holds the SIGNS strings, so the selected item can be cast to String.
            String selectedSign = (String) sign.getSelectedItem();
            int selectedCount = count.getSelectedItemPosition() + 1;
            // Only the first selectedCount slots are compared, so hidden slots may repeat a
            // visible time.
            if (!timesAreUnique(hours, minutes, selectedCount)) {
                Toast.makeText(this, "Escolha horários diferentes para cada leitura.", Toast.LENGTH_LONG).show();
                return;
            }
            // The full slot arrays are passed, hidden slots included, together with the chosen
            // count.
            HoroscopePreferences.save(this, enabled.isChecked(), selectedSign, selectedCount, hours, minutes);
            if (enabled.isChecked()) {
                // Preferences are written first because schedule receives only the context, not
                // the chosen values.
                HoroscopeScheduler.schedule(this);
                Toast.makeText(this, "Horóscopo de " + selectedSign + " agendado " + selectedCount + (selectedCount == 1 ? " vez por dia." : " vezes por dia."), Toast.LENGTH_LONG).show();
            } else {
                HoroscopeScheduler.cancel(this);
                Toast.makeText(this, "Horóscopo diário desativado.", Toast.LENGTH_LONG).show();
            }
            // Rebuilding refreshes the hero symbol and all controls from what was just stored. It
            // also resets unsaved reflection edits.
            buildScreen();
        });
        daily.addView(save, buttonParams(14));
        root.addView(daily, cardParams(18));

        LinearLayout positive = card();
        TextView positiveLabel = text("REFLEXÃO INSPIRADORA", 12, UiKit.MINT);
        positiveLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        positiveLabel.setLetterSpacing(.1f);
        positive.addView(positiveLabel);
        TextView quote = text("Receba a reflexão do dia em um, dois ou três horários. A locução é gerada uma única vez e reutilizada: trecho verdadeiro da Bíblia Almeida de 1911, reflexão universal, fundo contemplativo e música instrumental suave. Sem propaganda e sem pregação religiosa.", 15, UiKit.INK);
        quote.setPadding(0, dp(9), 0, dp(12));
        quote.setLineSpacing(dp(3), 1.0f);
        positive.addView(quote);
        Switch positiveEnabled = new Switch(this);
        positiveEnabled.setText("Quero receber a reflexão falada diariamente");
        positiveEnabled.setTextSize(16);
        positiveEnabled.setChecked(PositiveMessagePreferences.enabled(this));
        positive.addView(positiveEnabled);

        TextView positiveCountLabel = text("QUANTAS VEZES POR DIA?", 12, UiKit.PURPLE);
        positiveCountLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        positiveCountLabel.setLetterSpacing(.1f);
        positiveCountLabel.setPadding(0, dp(16), 0, dp(7));
        positive.addView(positiveCountLabel);
        Spinner positiveCount = new Spinner(this);
        String[] positiveCountOptions = {"1 vez por dia", "2 vezes por dia", "3 vezes por dia"};
        positiveCount.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, positiveCountOptions));
        positiveCount.setSelection(PositiveMessagePreferences.dailyCount(this) - 1);
        positiveCount.setPadding(dp(12), 0, dp(12), 0);
        positiveCount.setBackground(UiKit.outlined(Color.rgb(250, 250, 254), UiKit.LINE, 15, this));
        positive.addView(positiveCount, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));

        // Same slot-array pattern as the horoscope card, sized by the reflection preferences' own
        // maximum.
        int[] positiveHours = new int[PositiveMessagePreferences.MAX_DAILY_TIMES];
        int[] positiveMinutes = new int[PositiveMessagePreferences.MAX_DAILY_TIMES];
        Button[] positiveTimes = new Button[PositiveMessagePreferences.MAX_DAILY_TIMES];
        for (int slot = 0; slot < positiveTimes.length; slot++) {
            positiveHours[slot] = PositiveMessagePreferences.hour(this, slot);
            positiveMinutes[slot] = PositiveMessagePreferences.minute(this, slot);
            Button timeButton = outlineButton(positiveTimeLabel(slot, positiveHours[slot], positiveMinutes[slot]));
            final int finalSlot = slot;
            timeButton.setOnClickListener(view -> new TimePickerDialog(this, (picker, newHour, newMinute) -> {
                positiveHours[finalSlot] = newHour;
                positiveMinutes[finalSlot] = newMinute;
                timeButton.setText(positiveTimeLabel(finalSlot, newHour, newMinute));
            }, positiveHours[finalSlot], positiveMinutes[finalSlot], true).show());
            positiveTimes[slot] = timeButton;
            positive.addView(timeButton, buttonParams(10));
        }
        positiveCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                int visible = pos + 1;
                for (int i = 0; i < positiveTimes.length; i++) positiveTimes[i].setVisibility(i < visible ? View.VISIBLE : View.GONE);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        for (int i = PositiveMessagePreferences.dailyCount(this); i < positiveTimes.length; i++) positiveTimes[i].setVisibility(View.GONE);

        Button savePositive = button("SALVAR REFLEXÃO DIÁRIA", UiKit.MINT);
        // Unlike the horoscope save, this handler does not rebuild the screen, so pending
        // horoscope edits stay on screen.
        savePositive.setOnClickListener(v -> {
            int selectedCount = positiveCount.getSelectedItemPosition() + 1;
            if (!timesAreUnique(positiveHours, positiveMinutes, selectedCount)) {
                Toast.makeText(this, "Escolha horários diferentes para cada reprodução.", Toast.LENGTH_LONG).show();
                return;
            }
            PositiveMessagePreferences.save(this, positiveEnabled.isChecked(), selectedCount, positiveHours, positiveMinutes);
            // Scheduling or cancelling follows the save, mirroring the horoscope flow. Both
            // handlers then toast a message matching the switch state.
            if (positiveEnabled.isChecked()) PositiveMessageScheduler.schedule(this);
            else PositiveMessageScheduler.cancel(this);
            Toast.makeText(this, positiveEnabled.isChecked() ? "Reflexão inspiradora agendada " + selectedCount + (selectedCount == 1 ? " vez por dia." : " vezes por dia.") : "Reflexão inspiradora desativada.", Toast.LENGTH_LONG).show();
        });
        positive.addView(savePositive, buttonParams(12));

        Button testPositive = outlineButton("▶  TESTAR REFLEXÃO AGORA");
        testPositive.setOnClickListener(view -> {
            // The extras mark a manual preview and pass slot 0, the first slot, to the reflection
            // screen.
            Intent intent = new Intent(this, PositiveMessageActivity.class);
            intent.putExtra("manual_preview", true);
            intent.putExtra("schedule_slot", 0);
            startActivity(intent);
        });
        positive.addView(testPositive, buttonParams(10));
        root.addView(positive, cardParams(14));

        LinearLayout online = card();
        TextView onlineLabel = text("CONSULTA ON-LINE", 12, UiKit.PURPLE);
        onlineLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        onlineLabel.setLetterSpacing(.1f);
        online.addView(onlineLabel);
        TextView note = text("O aplicativo consulta o horóscopo completo em português diretamente na Sigastra, incluindo a previsão geral, amor, trabalho, energia e os indicadores do dia. Se a fonte ou a internet estiver indisponível, nenhum texto será inventado.", 16, UiKit.INK);
        note.setLineSpacing(dp(4), 1.0f);
        note.setPadding(0, dp(10), 0, 0);
        online.addView(note);
        Button test = button("🔊  BUSCAR HORÓSCOPO DE HOJE", UiKit.PURPLE);
        // Validates and saves the horoscope settings like the save button, and schedules when
        // enabled. It does not cancel when disabled and does not rebuild the screen. The button is
        // disabled to block repeated requests while the fetch runs.
        test.setOnClickListener(view -> {
            String selectedSign = (String) sign.getSelectedItem();
            int selectedCount = count.getSelectedItemPosition() + 1;
            if (!timesAreUnique(hours, minutes, selectedCount)) {
                Toast.makeText(this, "Escolha horários diferentes para cada leitura.", Toast.LENGTH_LONG).show();
                return;
            }
            HoroscopePreferences.save(this, enabled.isChecked(), selectedSign, selectedCount, hours, minutes);
            if (enabled.isChecked()) HoroscopeScheduler.schedule(this);
            test.setEnabled(false);
            test.setText("CONSULTANDO A FONTE...");
            // Both callbacks re-enable the button. Success opens the reading through the intent
            // built by HoroscopeReceiver, and failure shows the message and relabels the button as
            // a retry.
            HoroscopeRepository.fetchAsync(this, selectedSign, true, new HoroscopeRepository.Callback() {
                @Override public void onSuccess(HoroscopeReading reading) {
                    test.setEnabled(true);
                    test.setText("🔊  BUSCAR HORÓSCOPO DE HOJE");
                    startActivity(HoroscopeReceiver.readingIntent(HoroscopeSettingsActivity.this, reading));
                }
                @Override public void onError(String message) {
                    test.setEnabled(true);
                    test.setText("TENTAR NOVAMENTE");
                    Toast.makeText(HoroscopeSettingsActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        });
        online.addView(test, buttonParams(16));

        Button source = outlineButton("FONTE OFICIAL DA API: SIGASTRA  ↗");
        // Opens the source's page with ACTION_VIEW, so the system picks the app that handles the
        // URI.
        source.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sigastra.com/partners/api"))));
        online.addView(source, buttonParams(10));
        root.addView(online, cardParams(14));

        TextView disclaimer = text("O horóscopo é opcional e destinado a entretenimento. Não possui validação científica e não substitui orientações profissionais.", 12, UiKit.MUTED);
        disclaimer.setGravity(Gravity.CENTER);
        disclaimer.setPadding(dp(8), dp(18), dp(8), 0);
        root.addView(disclaimer);

        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Shared card look: vertical white panel, 18dp padding on every side, rounded corners and a
     * small lift.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackground(UiKit.rounded(Color.WHITE, 22, this));
        UiKit.lift(card, 2f);
        return card;
    }

    private LinearLayout.LayoutParams cardParams(int top) {
        // A card fills the width and grows with its content.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only a top margin is set, so spacing between stacked cards comes from the caller's
        // value.
        parameters.setMargins(0, dp(top), 0, 0);
        return parameters;
    }

    private LinearLayout.LayoutParams buttonParams(int top) {
        // Buttons fill the width at a fixed 58dp height, with the given top margin in dp.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        parameters.setMargins(0, dp(top), 0, 0);
        return parameters;
    }

    private String timeLabel(int slot, int hour, int minute) {
        // The slot is shown 1-based and times are zero-padded. Slot 0 at 7:05 becomes "HORÁRIO 1:
        // 07:05".
        return String.format(Locale.getDefault(), "HORÁRIO %d: %02d:%02d", slot + 1, hour, minute);
    }

    private String positiveTimeLabel(int slot, int hour, int minute) {
        return String.format(Locale.getDefault(), "REFLEXÃO %d: %02d:%02d", slot + 1, hour, minute);
    }

    /**
     * Pairwise check over the first selectedCount slots. With count 2 and slots 08:00, 08:00 it
     * returns false, whatever slot 2 holds. Counts of 0 or 1 always return true.
     */
    private boolean timesAreUnique(int[] hours, int[] minutes, int selectedCount) {
        for (int first = 0; first < selectedCount; first++) {
            for (int second = first + 1; second < selectedCount; second++) {
                if (hours[first] == hours[second] && minutes[first] == minutes[second]) return false;
            }
        }
        return true;
    }

    private Button button(String label, int color) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // All-caps is off so labels keep their written casing. The ripple uses a translucent white
        // press overlay over the given colour.
        button.setAllCaps(false);
        button.setBackground(UiKit.ripple(color, Color.argb(60, 255, 255, 255), 17, this));
        return button;
    }

    private Button outlineButton(String label) {
        // Reuses the filled button's setup, then swaps in purple text and an outlined white
        // background.
        Button button = button(label, Color.WHITE);
        button.setTextColor(UiKit.PURPLE);
        button.setBackground(UiKit.outlined(Color.WHITE, UiKit.LINE, 17, this));
        return button;
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Converts dp to pixels through UiKit for this activity's display.
     */
    private int dp(int value) { return UiKit.dp(this, value); }
}
