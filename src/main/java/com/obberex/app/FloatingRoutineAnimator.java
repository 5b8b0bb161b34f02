package com.obberex.app;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Lets the overlay's panel drift gently up and down, without end, inside the free space of the
 * overlay. stop() cancels the drift and puts the panel back where the layout placed it.
 */
public final class FloatingRoutineAnimator {
    /** One swing takes 2.6 s each way. */
    private static final long SWING_MS = 2600L;
    private final View root;
    private final View panel;
    private final Runnable swingAfterLayout = this::swing;
    private ValueAnimator animator;

    public FloatingRoutineAnimator(View root, View panel) {
        this.root = root;
        this.panel = panel;
    }

    /**
     * Waits for the first layout, since the swing depends on both sizes: at most 10 dp each way,
     * less when the panel nearly fills the overlay, and none when it fills it.
     */
    public void start() {
        stop();
        root.post(swingAfterLayout);
    }

    private void swing() {
        float room = Math.max(0, (root.getHeight() - panel.getHeight()) / 2f);
        float amplitude = Math.min(UiKit.dp(root.getContext(), 10), room);
        if (amplitude <= 0f) return;
        animator = ValueAnimator.ofFloat(-amplitude, amplitude);
        animator.setDuration(SWING_MS);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(update -> panel.setTranslationY((float) update.getAnimatedValue()));
        animator.start();
    }

    public void stop() {
        root.removeCallbacks(swingAfterLayout);
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        panel.setTranslationY(0f);
    }
}
