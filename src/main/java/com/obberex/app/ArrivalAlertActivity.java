/*
 * Full-screen alert saying that a tracked person has arrived home, shown over the lock screen with
 * the screen turned on and kept on. It builds its whole layout in code from the "name" intent
 * extra. One button opens TrackingViewerActivity and the other closes the alert.
 */
package com.obberex.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ArrivalAlertActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These methods exist from O_MR1 on; the window flags below are added on every version, so
        // older devices get the same behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
        build();
    }

    private void build() {
        String name = getIntent().getStringExtra("name");
        getIntent().getStringExtra("url");
        // A null, empty or blank name uses the generic label; any other name is shown untrimmed,
        // leading spaces included.
        String displayName = name == null || name.trim().isEmpty() ? "O usuário acompanhado" : name;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(24), dp(32), dp(24), dp(32));
        root.setBackground(UiKit.gradient(
                UiKit.PURPLE,
                UiKit.BLUE,
                UiKit.MINT_BRIGHT,
                28,
                this
        ));

        TextView emoji = createText("🏠", 72, Color.WHITE, true);
        emoji.setGravity(Gravity.CENTER);
        root.addView(emoji);

        TextView title = createText("Atenção", 22, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView message = createText(displayName + " chegou em casa.", 34, Color.WHITE, true);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(12), 0, dp(26));
        root.addView(message);

        Button openMap = button("CONFERIR NO MAPA", Color.WHITE, UiKit.PURPLE);
        // Finishing after the launch means pressing back on the map does not return to this alert.
        openMap.setOnClickListener(v -> {
            startActivity(new Intent(this, TrackingViewerActivity.class));
            finish();
        });
        root.addView(openMap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));

        // Translucent white background with alpha 45 of 255, about 18 percent.
        Button close = button("FECHAR", Color.argb(45, 255, 255, 255), Color.WHITE);
        close.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        closeParams.setMargins(0, dp(12), 0, 0);
        root.addView(close, closeParams);

        setContentView(root);
    }

    private Button button(String text, int background, int color) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(color);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextSize(17f);
        button.setBackground(UiKit.ripple(background, Color.LTGRAY, 18, this));
        return button;
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }

    /**
     * The size passed to setTextSize(float) is in sp, so it scales with the user's font setting.
     */
    private TextView createText(
            String value,
            float size,
            int color,
            boolean bold
    ) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextSize(size);
        textView.setTextColor(color);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }
}
