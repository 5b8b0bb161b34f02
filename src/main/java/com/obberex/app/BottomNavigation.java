/*
 * Builds a horizontal bar of four equal-width tabs, each showing an icon above its label, which
 * screens add to their own layout. ICONS, LABELS and SCREENS are read with the same index, so they
 * must keep the same length and order. The tab at the selected index gets bold purple text on a
 * rounded pastel background and no click listener, and every other tab opens its screen. A
 * selected value outside 0 to 3 highlights no tab and leaves all four clickable.
 */
package com.obberex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The four-tab bar at the foot of the main screens: Início, Rotinas, Histórico and Perfil. */
public final class BottomNavigation {
    private static final String[] ICONS = {"🏠", "📋", "💊", "👤"};
    private static final String[] LABELS = {"Início", "Rotinas", "Histórico", "Perfil"};
    private static final Class<?>[] SCREENS = {
            HomeActivity.class, MainActivity.class, MedicationHistoryActivity.class, ProfileActivity.class
    };

    private BottomNavigation() {
    }

    /** selected is the tab to highlight, 0 to 3; tapping it again does nothing. */
    public static View create(Activity activity, int selected) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(UiKit.dp(activity, 8), UiKit.dp(activity, 6), UiKit.dp(activity, 8), UiKit.dp(activity, 6));
        bar.setBackgroundColor(Color.WHITE);
        UiKit.lift(bar, 10);
        // The loop runs to LABELS.length, so a shorter ICONS or SCREENS array would throw
        // ArrayIndexOutOfBoundsException.
        for (int index = 0; index < LABELS.length; index++) {
            boolean current = index == selected;
            TextView tab = new TextView(activity);
            tab.setText(ICONS[index] + "\n" + LABELS[index]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(12);
            tab.setTextColor(current ? UiKit.PURPLE : UiKit.MUTED);
            tab.setTypeface(Typeface.DEFAULT, current ? Typeface.BOLD : Typeface.NORMAL);
            tab.setContentDescription(LABELS[index]);
            if (current) {
                tab.setBackground(UiKit.rounded(UiKit.pastel(UiKit.PURPLE), 16, activity));
            } else {
                // The class is copied into a local because the lambda cannot capture the changing
                // loop index.
                Class<?> screen = SCREENS[index];
                // REORDER_TO_FRONT brings back a tab already open instead of stacking a copy.
                tab.setOnClickListener(view -> activity.startActivity(new Intent(activity, screen)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
            }
            // Width 0 with weight 1 makes the four tabs share the bar's width equally after their
            // 3 dp side margins.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(UiKit.dp(activity, 3), 0, UiKit.dp(activity, 3), 0);
            bar.addView(tab, params);
        }
        return bar;
    }
}
