/*
 * Form screen that creates or edits the user's profile: name, age, weight and height. It shows a
 * live BMI preview while weight or height is typed. On save it validates the ranges and stores the
 * profile through ProfileStore. It then makes sure the water reminder routine exists, reschedules
 * all routine alarms, and returns to HomeActivity. Whether the screen is in edit mode depends on
 * whether a stored profile already exists; this changes the titles and pre-fills the fields.
 */
package com.obberex.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class ProfileActivity extends BaseActivity {
    private EditText nameInput;
    private EditText ageInput;
    private EditText weightInput;
    private EditText heightInput;
    private TextView bmiPreview;
    /**
     * Set once in onCreate from ProfileStore.exists. It chooses the titles, the button text and
     * whether the fields are pre-filled.
     */
    private boolean editing;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editing = ProfileStore.exists(this);
        getWindow().setStatusBarColor(UiKit.PURPLE_DARK);
        getWindow().setNavigationBarColor(UiKit.BACKGROUND);
        buildScreen();
    }

    private void buildScreen() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(UiKit.BACKGROUND);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(36));
        scroll.addView(root);

        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER);
        hero.setPadding(dp(18), dp(18), dp(18), dp(22));
        hero.setBackground(UiKit.gradient(UiKit.PURPLE_DARK, UiKit.MAGENTA, UiKit.CORAL, 28, this));
        UiKit.lift(hero, 4);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.assistente_icon);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setBackground(UiKit.rounded(Color.WHITE, 22, this));
        hero.addView(logo, new LinearLayout.LayoutParams(dp(92), dp(92)));
        TextView title = text(editing ? "Seus dados" : "Vamos começar", 27, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(12), 0, dp(5));
        hero.addView(title);
        TextView subtitle = text("Essas informações ajudam a personalizar sua meta diária de cuidado.", 14, Color.WHITE);
        subtitle.setGravity(Gravity.CENTER);
        hero.addView(subtitle);
        root.addView(hero);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(18), dp(18), dp(20));
        card.setBackground(UiKit.rounded(Color.WHITE, 24, this));
        UiKit.lift(card, 2);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, dp(18), 0, 0);
        root.addView(card, cardParams);

        TextView section = text("Informações pessoais", 18, UiKit.INK);
        section.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        section.setPadding(dp(2), 0, 0, dp(8));
        card.addView(section);

        nameInput = field("Nome", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        ageInput = field("Idade", InputType.TYPE_CLASS_NUMBER);
        weightInput = field("Peso em kg — exemplo: 72,5", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        heightInput = field("Altura em cm — exemplo: 170", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        card.addView(nameInput, fieldParams());
        card.addView(ageInput, fieldParams());
        card.addView(weightInput, fieldParams());
        card.addView(heightInput, fieldParams());

        bmiPreview = text("IMC: informe peso e altura", 16, UiKit.PURPLE);
        bmiPreview.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        bmiPreview.setGravity(Gravity.CENTER);
        bmiPreview.setPadding(dp(14), dp(14), dp(14), dp(14));
        bmiPreview.setBackground(UiKit.gradient(Color.rgb(238, 233, 255), Color.rgb(230, 248, 246), 18, this));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76));
        previewParams.setMargins(0, dp(12), 0, 0);
        card.addView(bmiPreview, previewParams);
        // Only the weight and height fields drive the preview, so typing a name or age doesn't
        // recompute it.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateBmiPreview(); }
            @Override public void afterTextChanged(Editable s) { }
        };
        weightInput.addTextChangedListener(watcher); heightInput.addTextChangedListener(watcher);

        // Fields are filled after the watcher is attached, so setting weight and height already
        // refreshes the preview. The explicit call afterwards repeats it once more.
        if (editing) {
            ProfileStore.Profile profile = ProfileStore.load(this);
            nameInput.setText(profile.name);
            ageInput.setText(String.valueOf(profile.age));
            // Whole numbers appear without decimals, and fractions use a comma, matching the
            // decimal format shown in the hints.
            weightInput.setText(formatNumber(profile.weight));
            heightInput.setText(formatNumber(profile.heightCm));
            updateBmiPreview();
        }
        Button save = new Button(this);
        save.setText(editing ? "Salvar alterações" : "Criar minha rotina");
        save.setTextColor(Color.WHITE); save.setTextSize(16); save.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        save.setAllCaps(false); save.setBackground(UiKit.ripple(UiKit.PURPLE, Color.argb(70, 255, 255, 255), 18, this));
        save.setOnClickListener(v -> saveProfile());
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        saveParams.setMargins(0, dp(18), 0, 0);
        root.addView(save, saveParams);
        TextView health = text("IMC e consumo de água são estimativas gerais para adultos. Condições de saúde podem exigir orientação profissional específica.", 12, UiKit.MUTED);
        health.setGravity(Gravity.CENTER); health.setPadding(dp(8), dp(16), dp(8), 0); root.addView(health);
        // The scroll view is handed to AdFooter rather than to setContentView directly.
        AdFooter.setContentView(this, scroll);
    }

    private void updateBmiPreview() {
        // Returns early if any view it touches hasn't been created yet.
        if (bmiPreview == null || weightInput == null || heightInput == null) return;
        try {
            // Comma decimals are turned into dots before parsing, so "72,5" parses as 72.5. Empty
            // or malformed text throws NumberFormatException.
            float weight = Float.parseFloat(weightInput.getText().toString().trim().replace(',', '.'));
            float height = Float.parseFloat(heightInput.getText().toString().trim().replace(',', '.'));
            // Invalid values reuse the same exception path, so zero weight or a height under 100
            // cm shows the placeholder text.
            if (weight <= 0 || height < 100) throw new NumberFormatException();
            // Throwaway profile with an empty name and age 18, built only to reuse ProfileStore's
            // BMI, label and healthy-range calculations.
            ProfileStore.Profile preview = new ProfileStore.Profile("", 18, weight, height);
            // The default locale sets the decimal separator in the BMI figure.
            bmiPreview.setText(String.format(Locale.getDefault(), "IMC %.1f • %s\nFaixa de peso adequada: %s",
                    preview.bmi(), preview.bmiLabel(), preview.healthyWeightRange()));
        } catch (NumberFormatException notEnoughData) {
            bmiPreview.setText("IMC: informe peso e altura");
        }
    }

    private EditText field(String hint, int inputType) {
        EditText input = new EditText(this); input.setHint(hint); input.setHintTextColor(Color.rgb(145, 150, 173));
        input.setTextColor(UiKit.INK); input.setInputType(inputType); input.setTextSize(16); input.setSingleLine(true);
        input.setPadding(dp(15), 0, dp(15), 0); input.setBackground(UiKit.outlined(Color.rgb(250, 250, 254), UiKit.LINE, 15, this));
        return input;
    }
    private LinearLayout.LayoutParams fieldParams() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)); params.setMargins(0, dp(10), 0, 0); return params; }

    private void saveProfile() {
        String name = nameInput.getText().toString().trim();
        int age; float weight; float height;
        try {
            // All three numbers are parsed before any range check. One bad number shows a single
            // toast and nothing is saved.
            age = Integer.parseInt(ageInput.getText().toString().trim());
            weight = Float.parseFloat(weightInput.getText().toString().trim().replace(',', '.'));
            height = Float.parseFloat(heightInput.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException ex) { Toast.makeText(this, "Preencha idade, peso e altura corretamente.", Toast.LENGTH_LONG).show(); return; }
        // Checks run in field order and stop at the first failure. Only that field gets an error
        // message.
        if (name.isEmpty()) { nameInput.setError("Digite o nome."); return; }
        // Accepted ranges are age 18 to 120, weight 25 to 350 kg and height 100 to 230 cm. All
        // bounds are inclusive, so a height of 230 passes and 231 fails.
        if (age < 18 || age > 120) { ageInput.setError("Informe uma idade adulta entre 18 e 120 anos."); return; }
        if (weight < 25 || weight > 350) { weightInput.setError("Confira o peso informado."); return; }
        if (height < 100 || height > 230) { heightInput.setError("Informe a altura em centímetros."); return; }
        ProfileStore.save(this, new ProfileStore.Profile(name, age, weight, height));
        // The profile and the water routine are both saved before scheduleAll. This way the
        // rescheduled alarms include the updated reminder.
        ensureWaterReminder();
        AlarmScheduler.scheduleAll(this);
        Intent home = new Intent(this, HomeActivity.class);
        // CLEAR_TOP removes anything above an existing HomeActivity. finish then drops this
        // screen, so Back does not return to the form.
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home); finish();
    }

    private void ensureWaterReminder() {
        List<RoutineItem> items = RoutineStore.load(this);
        RoutineItem existing = null;
        // Matches the first item with id 101 or the title "Beber água" in any case, so a renamed
        // or re-added copy isn't duplicated.
        for (RoutineItem item : items) if (item.id == 101 || item.title.equalsIgnoreCase("Beber água")) { existing = item; break; }
        // A missing reminder is inserted at the top of the list with id 101.
        if (existing == null) items.add(0, new RoutineItem(101, "Beber água", "Beba um copo de água.", "Saúde", 8, 0, 127, 40, true, false));
        else { existing.repeatIntervalMinutes = 40; existing.daysMask = 127; existing.enabled = true; if (existing.details.trim().isEmpty()) existing.details = "Beba um copo de água."; }
        RoutineStore.save(this, items);
    }

    /**
     * Exact whole values print without decimals, so 72.0 gives "72". Others use a comma separator,
     * so 72.5 gives "72,5", which parses back correctly in this form.
     */
    private String formatNumber(float value) { if (value == Math.round(value)) return String.valueOf(Math.round(value)); return String.valueOf(value).replace('.', ','); }
    private TextView text(String value, float size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }
    private int dp(int value) { return UiKit.dp(this, value); }
}
