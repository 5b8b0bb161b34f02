/*
 * Builds a scrolling screen in code with a title, a button that opens AgentActivity, and a list
 * that holds one card per routine loaded from RoutineStore. The list is the only view kept in a
 * field, because onResume and each done button clear and refill it. Each card's switch and done
 * button write through RoutineStore at once, and the switch also hands the item to AlarmScheduler.
 * The test button launches the reminder screen or overlay service directly, with no alarm
 * involved.
 */
package com.obberex.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

/**
 * "Minhas Rotinas": every routine with its time, days or date and details, a switch that arms or
 * cancels its alarm, a done button and a test that plays the reminder without recording anything.
 */
public class MainActivity extends BaseActivity {
    private LinearLayout list;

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
        TextView title = text("Minhas Rotinas", 28, UiKit.INK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(title);
        TextView subtitle = text("Ligue, desligue, teste ou marque como feita cada atividade do seu dia.", 15, UiKit.MUTED);
        subtitle.setPadding(0, dp(4), 0, dp(12));
        root.addView(subtitle);
        Button agent = button("💬  Criar rotina com o Agente", UiKit.PURPLE, Color.WHITE);
        agent.setOnClickListener(view -> startActivity(new Intent(this, AgentActivity.class)));
        root.addView(agent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        // The whole ScrollView is passed on, so the header, the agent button and the cards scroll
        // together.
        AdFooter.setContentView(this, scroll);
    }

    /** The list is rebuilt on each return, so routines created in the Agent show up. */
    @Override protected void onResume() {
        super.onResume();
        showRoutines();
    }

    private void showRoutines() {
        // Old cards are removed first; otherwise each resume would append a second copy of every
        // routine.
        list.removeAllViews();
        // Cards appear in the order RoutineStore.load returns them.
        for (RoutineItem item : RoutineStore.load(this)) list.addView(card(item));
    }

    private LinearLayout card(RoutineItem item) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(UiKit.rounded(Color.WHITE, 20, this));
        UiKit.lift(card, 2);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, dp(12), 0, 0);
        card.setLayoutParams(cardParams);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Hour and minute are zero-padded to two digits, so 7 and 5 show as 07:05.
        TextView time = text(String.format(Locale.getDefault(), "%02d:%02d", item.hour, item.minute), 24, UiKit.PURPLE);
        time.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        top.addView(time);
        TextView name = text(item.title, 18, UiKit.INK);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setPadding(dp(12), 0, dp(8), 0);
        // Zero width with weight 1 lets the title take the space left between the time and the
        // switch, so a long title wraps instead of pushing the switch off the card.
        top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch enabled = new Switch(this);
        enabled.setChecked(item.enabled);
        enabled.setContentDescription("Ativar " + item.title);
        // A disabled item is only cancelled; schedule does that when enabled is false.
        enabled.setOnCheckedChangeListener((view, checked) -> {
            // The captured item is updated too, so the AlarmScheduler call below sees the new
            // state and not the one the card was built with.
            item.enabled = checked;
            RoutineStore.setEnabled(this, item.id, checked);
            AlarmScheduler.schedule(this, item);
        });
        top.addView(enabled);
        card.addView(top);

        // A one-off routine shows its date as day/month/year, and a repeating one shows its
        // weekdays from daysMask.
        String when = item.specificDate
                ? String.format(Locale.getDefault(), "%02d/%02d/%04d", item.day, item.month, item.year)
                : daysLabel(item.daysMask);
        // A positive interval is appended, so 30 adds " • a cada 30 minutos"; zero or less adds
        // nothing.
        if (item.repeatIntervalMinutes > 0) when += " • a cada " + item.repeatIntervalMinutes + " minutos";
        TextView schedule = text(item.category + " • " + when, 14, UiKit.MUTED);
        schedule.setPadding(0, dp(6), 0, 0);
        card.addView(schedule);
        // An empty details string adds no line to the card.
        if (!item.details.isEmpty()) {
            TextView details = text(item.details, 15, UiKit.INK);
            details.setPadding(0, dp(4), 0, 0);
            card.addView(details);
        }

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, dp(10), 0, 0);
        // The label and both colors switch together on completed: filled mint with white text when
        // done, pastel mint with mint text when not.
        Button done = button(item.completed ? "✓ Feita hoje" : "Marcar como feita",
                item.completed ? UiKit.MINT : UiKit.pastel(UiKit.MINT), item.completed ? Color.WHITE : UiKit.MINT);
        // Tapping a done routine undoes it.
        done.setOnClickListener(view -> {
            // The new state is the negation of this card's copy. The whole list is then rebuilt
            // from the store, so the card picks up its new label and colors.
            RoutineStore.markCompleted(this, item.id, !item.completed);
            showRoutines();
        });
        actions.addView(done, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button test = button("🔊 Testar", UiKit.pastel(UiKit.PURPLE), UiKit.PURPLE);
        test.setOnClickListener(view -> playTest(item));
        LinearLayout.LayoutParams testParams = new LinearLayout.LayoutParams(dp(116), dp(48));
        testParams.setMargins(dp(10), 0, 0, 0);
        actions.addView(test, testParams);
        card.addView(actions);
        return card;
    }

    /**
     * Plays the reminder as ReminderReceiver does, with is_test set so that no answer is recorded
     * and nothing is completed or snoozed.
     */
    private void playTest(RoutineItem item) {
        // With overlay permission the reminder goes to OverlayAlarmService, and without it to
        // AlarmActivity; both get the same extras.
        boolean overlay = Settings.canDrawOverlays(this);
        Intent reminder = new Intent(this, overlay ? OverlayAlarmService.class : AlarmActivity.class);
        reminder.putExtra("item_id", item.id);
        reminder.putExtra("title", item.title);
        reminder.putExtra("details", item.details);
        reminder.putExtra("category", item.category);
        // A test has no real occurrence, so the current time is sent as scheduled_at.
        reminder.putExtra("scheduled_at", System.currentTimeMillis());
        reminder.putExtra("is_test", true);
        if (!overlay) startActivity(reminder);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(reminder);
        else startService(reminder);
    }

    /** Bit 0 is Sunday; 127 is every day, 62 Monday to Friday and 65 the weekend. */
    private String daysLabel(int mask) {
        if (mask == 127) return "todos os dias";
        if (mask == 62) return "de segunda a sexta";
        if (mask == 65) return "no fim de semana";
        String[] names = {"domingo", "segunda", "terça", "quarta", "quinta", "sexta", "sábado"};
        StringBuilder result = new StringBuilder();
        // Any other mask lists its set days starting from Sunday, so 10 (bits 1 and 3) gives
        // "segunda, quarta" and 0 gives an empty string.
        for (int i = 0; i < 7; i++) {
            if ((mask & (1 << i)) == 0) continue;
            if (result.length() > 0) result.append(", ");
            result.append(names[i]);
        }
        return result.toString();
    }

    private Button button(String label, int background, int textColor) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(textColor);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Only the label and colors vary per call; the ripple overlay color and the corner radius
        // of 16 are the same for every button.
        button.setBackground(UiKit.ripple(background, Color.argb(70, 255, 255, 255), 16, this));
        return button;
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
