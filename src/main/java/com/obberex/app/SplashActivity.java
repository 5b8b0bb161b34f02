/*
 * Shows a full-screen animated intro and then hands off to HomeActivity when ProfileStore.exists
 * reports a profile, or to ProfileActivity otherwise. onCreate runs three startup calls, hides the
 * system bars, builds the views with every animated one starting in the state its animation begins
 * from, starts all animations, and schedules openApplication after 1750 ms. A tap anywhere on the
 * root also calls openApplication, and the applicationOpened flag lets only the first of the two
 * triggers act. The shared main-looper handler is cleared both on opening and in onDestroy.
 */
package com.obberex.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SplashActivity extends Activity {
    /**
     * Bound to the main looper so the delayed openApplication runs on the UI thread;
     * removeCallbacksAndMessages(null) later drops everything it holds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once by openApplication so the timer and a tap cannot both start the next screen.
     */
    private boolean applicationOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // These three calls run in this order before any view is built or shown.
        InstallationReporter.report(this);
        VoicePackageManager.disableForStartupRecovery(this);
        stopService(new Intent(this, AudioPreparationService.class));
        hideSystemBars();
        buildIntro();
        // Every intro animation is done by 1380 ms (entry fade 1080 + 300), so the screen holds
        // about 370 ms before opening on its own.
        handler.postDelayed(this::openApplication, 1750);
    }

    /**
     * The badge, title and subtitle sit in a centred vertical column, while the entry hint is
     * added straight to the root so it is pinned to the bottom edge.
     */
    private void buildIntro() {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(UiKit.gradient(Color.rgb(16, 22, 58),
                UiKit.PURPLE_DARK, Color.rgb(9, 76, 91), 0, this));
        // Lets the user skip the rest of the intro, as the bottom hint text invites.
        root.setOnClickListener(view -> openApplication());

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout badge = new FrameLayout(this);
        GradientDrawable badgeDrawable = new GradientDrawable();
        badgeDrawable.setShape(GradientDrawable.OVAL);
        badgeDrawable.setColor(Color.argb(28, 255, 255, 255));
        badgeDrawable.setStroke(dp(3), Color.rgb(34, 238, 221));
        badge.setBackground(badgeDrawable);
        // Alpha 0 and scale 0.72 match the first values of badgeFade, badgeX and badgeY, so the
        // badge does not flash at full size before its animation starts.
        badge.setAlpha(0f);
        badge.setScaleX(0.72f);
        badge.setScaleY(0.72f);
        badge.setElevation(dp(14));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.assistente_icon);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A 112 dp logo centred in the 164 dp badge leaves a 26 dp margin on each side for the
        // ring.
        badge.addView(logo, new FrameLayout.LayoutParams(dp(112), dp(112), Gravity.CENTER));
        content.addView(badge, new LinearLayout.LayoutParams(dp(164), dp(164)));

        TextView title = new TextView(this);
        title.setText("AGENTE DE ROTINAS");
        title.setTextColor(Color.WHITE);
        title.setTextSize(29);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(0.10f);
        title.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        title.setShadowLayer(dp(12), 0, 0, Color.rgb(45, 245, 224));
        // Scaling by density keeps the same perspective for the Y rotation on every screen, for
        // example 27000 at density 3.
        title.setCameraDistance(getResources().getDisplayMetrics().density * 9000f);
        // At -88 degrees the title is almost edge-on; titleReveal turns it to 0 while fading it
        // in.
        title.setRotationY(-88f);
        title.setAlpha(0f);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, dp(24), 0, 0);
        content.addView(title, titleParams);

        TextView subtitle = new TextView(this);
        subtitle.setText("Seu dia no ritmo certo.");
        subtitle.setTextColor(Color.rgb(215, 255, 250));
        subtitle.setTextSize(16);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setLetterSpacing(0.04f);
        subtitle.setAlpha(0f);
        // Starts 12 dp low and slides up to 0 during its fade-in.
        subtitle.setTranslationY(dp(12));
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.setMargins(0, dp(10), 0, 0);
        content.addView(subtitle, subtitleParams);

        TextView entry = new TextView(this);
        entry.setText("TOQUE PARA ENTRAR");
        entry.setTextColor(Color.argb(185, 255, 255, 255));
        entry.setTextSize(11);
        entry.setGravity(Gravity.CENTER);
        entry.setLetterSpacing(0.18f);
        entry.setAlpha(0f);
        FrameLayout.LayoutParams entryParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54), Gravity.BOTTOM);
        entryParams.setMargins(dp(20), 0, dp(20), dp(28));
        root.addView(entry, entryParams);

        // The views are attached before any animation is started.
        setContentView(root);

        ObjectAnimator badgeFade = ObjectAnimator.ofFloat(badge, View.ALPHA, 0f, 1f);
        ObjectAnimator badgeX = ObjectAnimator.ofFloat(badge, View.SCALE_X, 0.72f, 1f);
        ObjectAnimator badgeY = ObjectAnimator.ofFloat(badge, View.SCALE_Y, 0.72f, 1f);
        // Turns from -24 to 360 degrees, 384 in all, ending at an angle that looks the same as 0.
        ObjectAnimator badgeTurn = ObjectAnimator.ofFloat(badge, View.ROTATION, -24f, 360f);
        AnimatorSet badgeReveal = new AnimatorSet();
        badgeReveal.playTogether(badgeFade, badgeX, badgeY, badgeTurn);
        badgeReveal.setDuration(650);
        badgeReveal.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator turn = ObjectAnimator.ofFloat(title, View.ROTATION_Y, -88f, 0f);
        ObjectAnimator fade = ObjectAnimator.ofFloat(title, View.ALPHA, 0f, 1f);
        AnimatorSet titleReveal = new AnimatorSet();
        titleReveal.playTogether(turn, fade);
        // The title starts 220 ms after the badge and ends at 870 ms.
        titleReveal.setStartDelay(220);
        titleReveal.setDuration(650);
        titleReveal.setInterpolator(new DecelerateInterpolator());

        // The pulse begins at 680 ms, after badgeReveal ends at 650 ms, so two animators never
        // drive the badge scale at once. One repeat in REVERSE grows it to 1.055 and back to 1
        // over 520 ms, ending at 1200 ms.
        ObjectAnimator pulseX = ObjectAnimator.ofFloat(badge, View.SCALE_X, 1f, 1.055f);
        ObjectAnimator pulseY = ObjectAnimator.ofFloat(badge, View.SCALE_Y, 1f, 1.055f);
        pulseX.setRepeatCount(1);
        pulseX.setRepeatMode(ValueAnimator.REVERSE);
        pulseY.setRepeatCount(1);
        pulseY.setRepeatMode(ValueAnimator.REVERSE);
        pulseX.setStartDelay(680);
        pulseY.setStartDelay(680);
        pulseX.setDuration(260);
        pulseY.setDuration(260);
        pulseX.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseY.setInterpolator(new AccelerateDecelerateInterpolator());

        // The subtitle fades and rises from 820 to 1180 ms.
        subtitle.animate().alpha(1f).translationY(0f).setStartDelay(820)
                .setDuration(360).start();
        // The hint ends at 0.78 alpha rather than fully opaque, fading in from 1080 to 1380 ms.
        entry.animate().alpha(0.78f).setStartDelay(1080).setDuration(300).start();
        badgeReveal.start();
        titleReveal.start();
        pulseX.start();
        pulseY.start();
    }

    /**
     * The immersive-sticky flags keep the bars hidden; a swipe shows them only for a moment.
     */
    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void openApplication() {
        // Also skips the handoff once the activity is already finishing.
        if (applicationOpened || isFinishing()) {
            return;
        }
        applicationOpened = true;
        // After a tap this drops the pending 1750 ms callback.
        handler.removeCallbacksAndMessages(null);
        Class<?> destination = ProfileStore.exists(this)
                ? HomeActivity.class
                : ProfileActivity.class;
        startActivity(new Intent(this, destination));
        // Called right after startActivity so the fade replaces the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Removes the splash from the back stack, so Back from the next screen does not return
        // here.
        finish();
    }

    @Override
    protected void onDestroy() {
        // If the activity is destroyed before the timer fires, this keeps openApplication from
        // running on it.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Delegates to UiKit.dp with this activity as the context.
     */
    private int dp(float value) {
        return UiKit.dp(this, value);
    }
}
