/*
 * Stores the daily reflection schedule in a private SharedPreferences file. It holds an enabled
 * flag, a count of one to three daily times, an hour and minute per slot, and a per-slot record of
 * the day each slot was last shown. Getters clamp each stored value into range and fill gaps with
 * defaults. save compares a signature of the effective settings before and after writing, and any
 * change clears the shown-today records.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted settings for the daily positive Bible reflection. */
public final class PositiveMessagePreferences {
    private static final String PREFS = "mensagem_positiva_diaria";

    public static final int MAX_DAILY_TIMES = 3;

    private PositiveMessagePreferences() {
    }

    public static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    public static int dailyCount(Context context) {
        // Stored counts outside 1..3 are clamped, so 0 reads as 1 and 5 as 3.
        return Math.max(1, Math.min(MAX_DAILY_TIMES, prefs(context).getInt("daily_count", 1)));
    }

    public static int hour(Context context) {
        return hour(context, 0);
    }

    public static int minute(Context context) {
        return minute(context, 0);
    }

    public static int hour(Context context, int slot) {
        SharedPreferences prefs = prefs(context);
        int safeSlot = Math.max(0, Math.min(MAX_DAILY_TIMES - 1, slot));
        // Slot 0 falls back to the plain "hour" key and then to 12; slots 1 and 2 default to 17
        // and 21.
        int fallback = safeSlot == 0 ? prefs.getInt("hour", 12) : safeSlot == 1 ? 17 : 21;
        return Math.max(0, Math.min(23, prefs.getInt("hour_" + safeSlot, fallback)));
    }

    public static int minute(Context context, int slot) {
        SharedPreferences prefs = prefs(context);
        int safeSlot = Math.max(0, Math.min(MAX_DAILY_TIMES - 1, slot));
        // Slot 0 falls back to the plain "minute" key and then to 30, so the default times are
        // 12:30, 17:00 and 21:00.
        int fallback = safeSlot == 0 ? prefs.getInt("minute", 30) : 0;
        return Math.max(0, Math.min(59, prefs.getInt("minute_" + safeSlot, fallback)));
    }

    public static boolean isSlotEnabled(Context context, int slot) {
        // Slot 1, for example, counts only when the feature is on and at least two daily times are
        // set.
        return enabled(context) && slot >= 0 && slot < dailyCount(context);
    }

    public static void save(Context context, boolean enabled, int intendedCount,
                            int[] hours, int[] minutes) {
        // Taken before writing so that the check below compares old effective values against new
        // ones.
        String previous = signature(context);
        int safeCount = Math.max(1, Math.min(MAX_DAILY_TIMES, intendedCount));
        SharedPreferences.Editor editor = prefs(context).edit()
                .putBoolean("enabled", enabled)
                .putInt("daily_count", safeCount);
        for (int index = 0; index < MAX_DAILY_TIMES; index++) {
            // Missing or short arrays keep each slot's currently stored time.
            int selectedHour = hours != null && index < hours.length ? hours[index] : hour(context, index);
            int selectedMinute = minutes != null && index < minutes.length ? minutes[index] : minute(context, index);
            editor.putInt("hour_" + index, Math.max(0, Math.min(23, selectedHour)));
            editor.putInt("minute_" + index, Math.max(0, Math.min(59, selectedMinute)));
        }
        editor.apply();
        // apply updates the in-memory preferences at once, so this signature already sees the new
        // values. Any change, even to a slot beyond the count, clears the shown records so the new
        // schedule can show again today.
        if (!previous.equals(signature(context))) {
            clearTodayStates(context);
        }
    }

    /**
     * Single-time form: sets the count to one and keeps the stored times of slots 1 and 2.
     */
    public static void save(Context context, boolean enabled, int hour, int minute) {
        save(context, enabled, 1,
                new int[]{hour, hour(context, 1), hour(context, 2)},
                new int[]{minute, minute(context, 1), minute(context, 2)});
    }

    public static boolean shownToday(Context context, int slot) {
        if (slot < 0 || slot >= MAX_DAILY_TIMES) {
            return false;
        }
        return HoroscopePreferences.dayKey().equals(prefs(context).getString("shown_day_" + slot, ""));
    }

    public static void markShownToday(Context context, int slot) {
        if (slot >= 0 && slot < MAX_DAILY_TIMES) {
            prefs(context).edit().putString("shown_day_" + slot, HoroscopePreferences.dayKey()).apply();
        }
    }

    public static void clearTodayStates(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int index = 0; index < MAX_DAILY_TIMES; index++) {
            editor.remove("shown_day_" + index);
        }
        // Also removes the unsuffixed "shown_day" key alongside the per-slot ones.
        editor.remove("shown_day").apply();
    }

    private static String signature(Context context) {
        StringBuilder value = new StringBuilder();
        // Built from the clamping getters, so two stored values that clamp to the same number
        // count as unchanged.
        value.append(enabled(context)).append('|').append(dailyCount(context));
        for (int index = 0; index < MAX_DAILY_TIMES; index++) {
            value.append('|').append(hour(context, index)).append(':').append(minute(context, index));
        }
        return value.toString();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
