/*
 * Stores the app's user settings in one private SharedPreferences file: easy mode, speech rate and
 * system voice, the emergency contact, and the switches for automatic caregiver messages. Each
 * getter reads one key with a fixed default, and each setter writes through apply(), so the write
 * finishes in the background. The automatic-message getters are layered. automaticMessagesEnabled
 * needs an enabled contact with a nonblank phone, a recorded consent time and the saved master
 * switch, and each per-type getter adds its own saved choice on top. Consent is kept as a
 * timestamp, where zero means not accepted.
 */
package com.obberex.app;

import android.content.Context;

public final class AppSettingsStore {
    /**
     * Every accessor opens this same file, so all keys below share one namespace.
     */
    private static final String PREFS = "agente_rotina_configuracoes";
    private static final String EASY_MODE = "easy_mode";
    private static final String VOICE_SPEED = "voice_speed";
    private static final String SYSTEM_VOICE_NAME = "system_voice_name";
    private static final String SYSTEM_VOICE_ENGINE = "system_voice_engine";
    private static final String EMERGENCY_NAME = "emergency_name";
    private static final String EMERGENCY_PHONE = "emergency_phone";
    private static final String EMERGENCY_ENABLED = "emergency_enabled";
    private static final String CAREGIVER_CONSENT_AT = "caregiver_consent_at";
    private static final String AUTO_MESSAGES = "automatic_messages";
    private static final String AUTO_MISSED_DOSE = "automatic_missed_dose";
    private static final String AUTO_LOW_STOCK = "automatic_low_stock";

    private AppSettingsStore() {
    }

    public static boolean easyMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(EASY_MODE, false);
    }

    public static void setEasyMode(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(EASY_MODE, enabled)
                .apply();
    }

    /**
     * Returns 0.92 until setVoiceSpeed has stored a value; any value stored through setVoiceSpeed
     * is already clamped.
     */
    public static float voiceSpeed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getFloat(VOICE_SPEED, 0.92f);
    }

    public static void setVoiceSpeed(Context context, float speed) {
        // Keeps the rate within 0.72 to 1.12, so 1.5 is stored as 1.12 and 0.5 as 0.72.
        float clamped = Math.max(0.72f, Math.min(1.12f, speed));
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putFloat(VOICE_SPEED, clamped)
                .apply();
    }

    public static String systemVoiceName(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(SYSTEM_VOICE_NAME, "");
    }

    public static String systemVoiceEngine(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(SYSTEM_VOICE_ENGINE, "");
    }

    /**
     * Null arguments are written as empty strings, so this method never stores a null for these
     * keys.
     */
    public static void saveSystemVoice(Context context, String engine, String voiceName) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(SYSTEM_VOICE_ENGINE, engine == null ? "" : engine)
                .putString(SYSTEM_VOICE_NAME, voiceName == null ? "" : voiceName)
                .apply();
    }

    public static String emergencyName(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(EMERGENCY_NAME, "");
    }

    public static String emergencyPhone(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(EMERGENCY_PHONE, "");
    }

    /**
     * The saved switch alone is not enough: a phone that is empty or only whitespace makes this
     * false even when the switch was saved as on.
     */
    public static boolean emergencyEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(EMERGENCY_ENABLED, false)
                && !emergencyPhone(context).trim().isEmpty();
    }

    public static void saveEmergencyContact(
            Context context,
            String name,
            String phone,
            boolean enabled
    ) {
        // Name and phone are trimmed before storage, so emergencyPhone returns the trimmed number.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(EMERGENCY_NAME, name == null ? "" : name.trim())
                .putString(EMERGENCY_PHONE, phone == null ? "" : phone.trim())
                .putBoolean(EMERGENCY_ENABLED, enabled)
                .apply();
    }

    /**
     * Any positive timestamp counts as accepted; the default of 0 means consent was never given.
     */
    public static boolean caregiverConsentAccepted(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(CAREGIVER_CONSENT_AT, 0L) > 0L;
    }

    public static long caregiverConsentAt(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(CAREGIVER_CONSENT_AT, 0L);
    }

    /**
     * Master gate: clearing the phone, disabling the contact or withdrawing consent stops every
     * automatic message without rewriting the stored AUTO_MESSAGES flag.
     */
    public static boolean automaticMessagesEnabled(Context context) {
        return emergencyEnabled(context)
                && caregiverConsentAccepted(context)
                && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(AUTO_MESSAGES, false);
    }

    public static boolean automaticMissedDoseEnabled(Context context) {
        return automaticMessagesEnabled(context) && missedDoseChoice(context);
    }

    public static boolean automaticLowStockEnabled(Context context) {
        return automaticMessagesEnabled(context) && lowStockChoice(context);
    }

    /** The per-type switches as saved, whether or not the master gate is open. */
    public static boolean missedDoseChoice(Context context) {
        // Defaults to true, so each message type starts switched on but still has no effect until
        // automaticMessagesEnabled is true.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(AUTO_MISSED_DOSE, true);
    }

    public static boolean lowStockChoice(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(AUTO_LOW_STOCK, true);
    }

    public static void saveAutomaticMessageSettings(
            Context context,
            boolean enabled,
            boolean missedDose,
            boolean lowStock,
            boolean caregiverConfirmed
    ) {
        // Confirming again keeps the first acceptance time: consent stored at time T and confirmed
        // later stays T. Unconfirming resets it to 0, which also makes caregiverConsentAccepted
        // false.
        long consentAt = caregiverConsentAt(context);
        if (caregiverConfirmed) {
            if (consentAt <= 0L) {
                consentAt = System.currentTimeMillis();
            }
        } else {
            consentAt = 0L;
        }

        // The master flag is stored as on only together with confirmation. The per-type choices
        // are saved as given, so they persist while the master switch is off.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(AUTO_MESSAGES, enabled && caregiverConfirmed)
                .putBoolean(AUTO_MISSED_DOSE, missedDose)
                .putBoolean(AUTO_LOW_STOCK, lowStock)
                .putLong(CAREGIVER_CONSENT_AT, consentAt)
                .apply();
    }
}
