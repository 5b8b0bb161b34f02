/*
 * Custom view that draws three concentric arc rings rotating at different speeds and directions,
 * each with a glowing dot. A single ValueAnimator moves phase in degrees and redraws on every
 * frame. onDraw turns phase into the start angle of each ring and dot. All drawing reuses one
 * shared Paint, so each helper sets its own style and clears its shadow.
 */
package com.obberex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** Leve animação em órbita. */
public class OrbitPulseView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF orbit = new RectF();
    private ValueAnimator animator;
    /**
     * Current rotation in degrees, running from 0 to 36000 on each loop.
     */
    private float phase;

    public OrbitPulseView(Context context) {
        super(context);
        setup();
    }

    public OrbitPulseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Software layer, so the setShadowLayer glow renders on the arcs and circles drawn here.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Stops any running animator first, so repeated start calls never stack. One turn takes 2.2 s;
     * a loop of 100 turns ends with the 0.72× and 1.25× rings on whole turns too, so they do not
     * jump when it repeats until stop().
     */
    public void start() {
        stop();
        animator = ValueAnimator.ofFloat(0f, 36_000f);
        animator.setDuration(220_000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            // Stores the frame's angle and invalidates, so onDraw repaints with it.
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Radii scale with the shorter side. For example, a 200×300 view gives radii 90, 74 and 60
        // px.
        float maxDiameter = Math.min(getWidth(), getHeight());
        float outer = maxDiameter * 0.45f;
        float middle = maxDiameter * 0.37f;
        float inner = maxDiameter * 0.30f;

        drawOrbit(canvas, cx, cy, outer, phase, 105f, Color.argb(205, 105, 236, 255), 3.2f);
        // The middle ring turns the other way at 0.72× speed, and the inner ring turns at 1.25×.
        drawOrbit(canvas, cx, cy, middle, -phase * 0.72f, 82f, Color.argb(190, 255, 125, 154), 2.4f);
        drawOrbit(canvas, cx, cy, inner, phase * 1.25f, 58f, Color.argb(150, 255, 255, 255), 1.8f);

        // Using start plus sweep puts each dot at the leading end of its ring's main arc.
        drawParticle(canvas, cx, cy, outer, phase + 105f, Color.rgb(105, 236, 255), maxDiameter * 0.018f);
        drawParticle(canvas, cx, cy, middle, -phase * 0.72f + 82f, Color.rgb(255, 125, 154), maxDiameter * 0.014f);
        drawParticle(canvas, cx, cy, inner, phase * 1.25f + 58f, Color.WHITE, maxDiameter * 0.010f);
    }

    private void drawOrbit(Canvas canvas, float cx, float cy, float radius, float start, float sweep, int color, float strokeDp) {
        // Resets the style, because drawParticle leaves the shared paint on FILL.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(UiKit.dp(getContext(), strokeDp));
        paint.setColor(color);
        paint.setShadowLayer(UiKit.dp(getContext(), 5f), 0f, 0f, color);
        orbit.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(orbit, start, sweep, false, paint);
        // Adds a shorter arc opposite the main one, at 45% of its sweep. For the outer ring that
        // is 105° and then 47.25°.
        canvas.drawArc(orbit, start + 180f, sweep * 0.45f, false, paint);
        // Clears the glow, so it does not carry over to the next shape drawn with this paint.
        paint.clearShadowLayer();
    }

    private void drawParticle(Canvas canvas, float cx, float cy, float radius, float angle, int color, float radiusPx) {
        double radians = Math.toRadians(angle);
        float x = cx + (float) Math.cos(radians) * radius;
        // The angle is in degrees; because screen y points down, angles grow clockwise from the
        // right.
        float y = cy + (float) Math.sin(radians) * radius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Glow radius is 2.8× the dot radius, both in pixels, unlike the arc strokes, which are
        // converted from dp.
        paint.setShadowLayer(radiusPx * 2.8f, 0f, 0f, color);
        canvas.drawCircle(x, y, radiusPx, paint);
        paint.clearShadowLayer();
    }
}
