/*
 * Holds the app's colour palette and builds rounded, outlined, gradient and ripple backgrounds.
 * Every radius, stroke and elevation goes through dp(), which converts density-independent pixels
 * to rounded physical pixels.
 */
package com.obberex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

/** Shared colors and drawables for the native screens. */
public final class UiKit {
  public static final int PETROL = Color.rgb(15, 79, 103);
  public static final int PURPLE = Color.rgb(92, 73, 214);
  public static final int PURPLE_DARK = Color.rgb(31, 39, 82);
  public static final int MAGENTA = Color.rgb(198, 65, 144);
  public static final int BLUE = Color.rgb(31, 122, 219);
  public static final int CYAN = Color.rgb(0, 157, 177);
  public static final int CORAL = Color.rgb(239, 83, 95);
  public static final int AMBER = Color.rgb(181, 116, 17);
  public static final int YELLOW = Color.rgb(255, 183, 62);
  public static final int MINT = Color.rgb(0, 148, 116);
  public static final int MINT_BRIGHT = Color.rgb(31, 190, 160);
  public static final int SURFACE = Color.WHITE;
  public static final int INK = Color.rgb(32, 38, 72);
  public static final int MUTED = Color.rgb(90, 93, 122);
  public static final int BACKGROUND = Color.rgb(247, 245, 255);
  public static final int LINE = Color.rgb(224, 220, 239);

  /**
   * The private constructor leaves only the static members.
   */
  private UiKit() {}

  public static GradientDrawable rounded(int color, float radiusDp, Context context) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, radiusDp));
    return drawable;
  }

  public static GradientDrawable outlined(int fill, int stroke, float radiusDp, Context context) {
    GradientDrawable drawable = rounded(fill, radiusDp, context);
    // The stroke is 1 dp wide, drawn over the rounded fill.
    drawable.setStroke(dp(context, 1), stroke);
    return drawable;
  }

  public static GradientDrawable gradient(int start, int end, float radiusDp, Context context) {
    // The two-colour gradient runs from top left to bottom right.
    GradientDrawable drawable = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR, new int[]{start, end});
    drawable.setCornerRadius(dp(context, radiusDp));
    return drawable;
  }

  public static GradientDrawable gradient(int start, int middle, int end, float radiusDp, Context context) {
    // The same diagonal as the two-colour version, with the middle colour at the centre.
    GradientDrawable drawable = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR, new int[]{start, middle, end});
    drawable.setCornerRadius(dp(context, radiusDp));
    return drawable;
  }

  /** Soft tint: blends each channel seven eighths of the way toward white. */
  public static int pastel(int color) {
    // 1785 is 7 × 255. For example, red 31 gives (31 + 1785) / 8 = 227 with integer division;
    // black becomes 223 and white stays 255.
    return Color.rgb((Color.red(color) + 1785) / 8,
        (Color.green(color) + 1785) / 8, (Color.blue(color) + 1785) / 8);
  }

  /**
   * The parameter fill is the fill colour and ink is the ripple colour. The rounded SURFACE mask
   * clips the ripple to the same corners; only the mask's shape counts, not its colour.
   */
  public static RippleDrawable ripple(int fill, int ink, float radiusDp, Context context) {
    // The ink colour applies to every state through ColorStateList.valueOf.
    return new RippleDrawable(ColorStateList.valueOf(ink), rounded(fill, radiusDp, context),
        rounded(SURFACE, radiusDp, context));
  }

  public static void lift(View view, float elevationDp) {
    // The elevation is converted from dp and rounded to whole pixels before it is set.
    view.setElevation(dp(view.getContext(), elevationDp));
  }

  public static int dp(Context context, float value) {
    // For example, at density 2.75, 17 dp is 46.75 and rounds to 47 px; Math.round of a float
    // returns an int.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }
}
