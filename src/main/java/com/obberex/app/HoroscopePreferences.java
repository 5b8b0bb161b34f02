/*
 * Keeps the horoscope switch, the chosen sign and up to three daily notification times in one
 * private SharedPreferences file. It also tracks, per slot, whether today's reading was shown and
 * how often it failed today. Every getter clamps what it reads, so an out-of-range stored value
 * still gives a usable count, hour or minute. save writes the whole schedule and compares a text
 * signature taken before and after the write to decide whether today's shown marks must be
 * cleared. Day-scoped entries are compared with dayKey, so they lapse at local midnight without
 * any cleanup.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Persisted settings for the daily horoscope. */
public final class HoroscopePreferences {
    /** File name of this SharedPreferences store; AppBackupManager backs it up by this name. */
    private static final String PREFS = "horoscopo_diario";

    /**
     * Also the number of hour/minute key pairs, with slots 0 to 2.
     */
    public static final int MAX_DAILY_TIMES = 3;
    private static final int MAX_RETRIES = 3;
    private static final int[] DEFAULT_HOURS = {8, 14, 20};

    private HoroscopePreferences() {
    }

    public static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    public static String sign(Context context) {
        // A stored name that no longer matches a sign reads back as Áries through validSign.
        return HoroscopeContent.validSign(prefs(context).getString("sign", HoroscopeContent.SIGNS[0]));
    }

    public static int dailyCount(Context context) {
        // A stored 0 reads as 1, and a stored 5 reads as 3.
        return Math.max(1, Math.min(MAX_DAILY_TIMES, prefs(context).getInt("daily_count", 1)));
    }

    /** Slot is clamped to 0..2; the defaults are 08:00, 14:00 and 20:00. */
    public static int hour(Context context, int slot) {
        int safeSlot = Math.max(0, Math.min(MAX_DAILY_TIMES - 1, slot));
        // A slot of 7 is read as slot 2, so it gives 20:00 when nothing was saved; a stored hour
        // of 30 reads as 23.
        return Math.max(0, Math.min(23, prefs(context).getInt("hour_" + safeSlot, DEFAULT_HOURS[safeSlot])));
    }

    public static int minute(Context context, int slot) {
        int safeSlot = Math.max(0, Math.min(MAX_DAILY_TIMES - 1, slot));
        return Math.max(0, Math.min(59, prefs(context).getInt("minute_" + safeSlot, 0)));
    }

    public static boolean isSlotEnabled(Context context, int slot) {
        // With a daily count of 2, slots 0 and 1 are enabled and slot 2 is not; with the switch
        // off, no slot is enabled.
        return enabled(context) && slot >= 0 && slot < dailyCount(context);
    }

    public static void save(Context context, boolean enabled, String sign, int intendedCount,
                            int[] hours, int[] minutes) {
        // Taken before any write, so it describes the old schedule.
        String previous = signature(context);
        SharedPreferences.Editor editor = prefs(context).edit()
                .putBoolean("enabled", enabled)
                .putString("sign", HoroscopeContent.validSign(sign))
                .putInt("daily_count", Math.max(1, Math.min(MAX_DAILY_TIMES, intendedCount)));
        for (int index = 0; index < MAX_DAILY_TIMES; index++) {
            // A null or short array keeps the stored value for the slots it lacks, so hours of
            // length 1 change only slot 0's hour.
            int selectedHour = hours != null && index < hours.length ? hours[index] : hour(context, index);
            int selectedMinute = minutes != null && index < minutes.length ? minutes[index] : minute(context, index);
            editor.putInt("hour_" + index, Math.max(0, Math.min(23, selectedHour)));
            editor.putInt("minute_" + index, Math.max(0, Math.min(59, selectedMinute)));
        }
        // apply updates the in-memory values at once, so the signature read just below already
        // sees the new schedule.
        editor.apply();
        // A changed schedule clears today's shown marks so the new times can fire again today.
        if (!previous.equals(signature(context))) {
            SharedPreferences.Editor clear = prefs(context).edit();
            // The failure counters are left alone; only the shown marks are removed.
            for (int index = 0; index < MAX_DAILY_TIMES; index++) clear.remove("shown_day_" + index);
            clear.apply();
        }
    }

    public static boolean shownToday(Context context, int slot) {
        // A missing mark ("") or a mark from an earlier day never equals today's key.
        return dayKey().equals(prefs(context).getString("shown_day_" + slot, ""));
    }

    public static void markShownToday(Context context, int slot) {
        if (slot >= 0 && slot < MAX_DAILY_TIMES) {
            prefs(context).edit().putString("shown_day_" + slot, dayKey()).apply();
        }
    }

    /** Counts today's failures of the slot; only the first three allow a retry. */
    public static boolean recordFailureAndShouldRetry(Context context, int slot) {
        SharedPreferences prefs = prefs(context);
        String today = dayKey();
        // A failure on an earlier day restarts the count at 1. On the same day the count goes 1,
        // 2, 3 and then 4, and the fourth call returns false.
        int failures = today.equals(prefs.getString("failure_day_" + slot, ""))
                ? prefs.getInt("failures_" + slot, 0) + 1 : 1;
        prefs.edit().putString("failure_day_" + slot, today).putInt("failures_" + slot, failures).apply();
        return failures <= MAX_RETRIES;
    }

    /** Today in local time as yyyy-MM-dd, with ASCII digits whatever the device locale. */
    public static String dayKey() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static String signature(Context context) {
        StringBuilder value = new StringBuilder();
        // The sign is not part of the signature, so changing only the sign keeps today's shown
        // marks.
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
