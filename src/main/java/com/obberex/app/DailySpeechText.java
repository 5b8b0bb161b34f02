package com.obberex.app;

/**
 * Spoken texts of the daily contents. AudioPreparationService prepares these same texts, so the
 * screens reuse the prepared audio.
 */
public final class DailySpeechText {
    private DailySpeechText() {
    }

    public static String horoscope(String sign, String text) {
        return "Horóscopo de " + sign + ". " + text;
    }

    public static String reflection(PositiveReflection reflection) {
        return PositiveMessageContent.spokenReference(reflection.reference) + ". "
                + reflection.verse + " " + reflection.reflection;
    }
}
