/*
 * Keeps the morning briefing's on/off switch and time of day in one private SharedPreferences
 * file, with each value under its own key.
 */
package com.obberex.app;

import android.content.Context;

public final class MorningBriefingPreferences {
    private static final String PREFS = "boletim_da_manha";
    private MorningBriefingPreferences() {}
    /**
     * Defaults when nothing is saved: off, at 07:00.
     */
    public static boolean enabled(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false); }
    public static int hour(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("hour", 7); }
    public static int minute(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("minute", 0); }
    /**
     * Values out of range are clamped, not rejected: hour 25 is stored as 23 and minute -5 as 0.
     * apply() writes to disk in the background, but the getters see the new values at once.
     */
    public static void save(Context context, boolean enabled, int hour, int minute) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).putInt("hour", Math.max(0, Math.min(23, hour))).putInt("minute", Math.max(0, Math.min(59, minute))).apply(); }
}
