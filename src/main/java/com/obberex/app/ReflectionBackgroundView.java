/*
 * Paints an animated night scene from back to front: a four-stop vertical sky gradient, a pulsing
 * glow, 34 twinkling dots, then two filled curves. One `Paint` is reused, so each layer either
 * clears its shader or sets a colour before it draws. Motion comes from a phase that repeats every
 * 12 s and is measured from construction time. Each `onDraw` asks for another frame 80 ms later,
 * so the view keeps redrawing for as long as it is drawn.
 */
package com.obberex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

public final class ReflectionBackgroundView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long startedAt = System.currentTimeMillis();

    public ReflectionBackgroundView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();

        paint.setShader(new LinearGradient(
                0, 0, 0, h,
                new int[]{
                        Color.rgb(7, 22, 50),
                        Color.rgb(43, 42, 91),
                        Color.rgb(122, 79, 101),
                        Color.rgb(216, 151, 105)
                },
                new float[]{0f, .45f, .76f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // The shader must be cleared here, or the later `setColor` fills would still be painted
        // with the gradient.
        paint.setShader(null);

        // Elapsed time modulo 12000 ms is mapped onto 0..2π. At 3000 ms the phase is π/2 and the
        // pulse is 1.
        double phase = (System.currentTimeMillis() - startedAt) % 12000L / 12000f * Math.PI * 2.0;
        float pulse = (float) ((Math.sin(phase) + 1f) / 2f);
        float cx = w * 0.74f;
        float cy = h * 0.23f;

        // The gradient radius swings between 0.19w and 0.215w, but the circle is drawn at 0.23w.
        // Beyond the radius CLAMP repeats the transparent end colour, so the glow's edge fades out
        // instead of showing a hard rim.
        paint.setShader(new RadialGradient(
                cx, cy, w * (0.19f + pulse * 0.025f),
                new int[]{Color.argb(165, 255, 226, 167), Color.argb(0, 255, 206, 145)},
                null,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, w * 0.23f, paint);
        paint.setShader(null);

        for (int i = 0; i < 34; i++) {
            // Fixed modular scatter places the dots. For i = 1, x is 83/101 of the width and y is
            // 0.47h; since i*47 % 61 is at most 60, every dot stays in the top 60% of the height.
            float x = (i * 83 % 101) / 101f * w;
            float y = (i * 47 % 61) / 100f * h;
            // Offsetting the phase by i puts each dot out of step with the others; alpha ranges
            // from 55 to 150.
            float twinkle = (float) ((Math.sin(phase + i) + 1f) / 2f);
            paint.setColor(Color.argb(55 + (int) (twinkle * 95), 246, 238, 214));
            canvas.drawCircle(x, y, UiKit.dp(getContext(), i % 3 == 0 ? 2f : 1f), paint);
        }

        // The hill is drawn before the water so that the water covers the hill's lower edge.
        Path hill = new Path();
        hill.moveTo(0, h);
        hill.lineTo(0, h * 0.78f);
        hill.cubicTo(w * 0.23f, h * 0.66f, w * 0.43f, h * 0.82f, w * 0.63f, h * 0.73f);
        hill.cubicTo(w * 0.79f, h * 0.66f, w * 0.90f, h * 0.73f, w, h * 0.68f);
        hill.lineTo(w, h);
        hill.close();
        paint.setColor(Color.argb(185, 24, 38, 67));
        canvas.drawPath(hill, paint);

        Path water = new Path();
        water.moveTo(0, h);
        water.lineTo(0, h * 0.87f);
        water.cubicTo(w * 0.30f, h * 0.78f, w * 0.48f, h * 0.91f, w * 0.70f, h * 0.82f);
        water.cubicTo(w * 0.84f, h * 0.77f, w * 0.94f, h * 0.84f, w, h * 0.80f);
        water.lineTo(w, h);
        water.close();
        paint.setColor(Color.rgb(9, 25, 43));
        canvas.drawPath(water, paint);

        // This keeps the animation running, at roughly 12 frames per second.
        postInvalidateDelayed(80L);
    }
}
