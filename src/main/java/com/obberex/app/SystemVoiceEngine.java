/*
 * Creates TextToSpeech bound to the device's default synthesizer package read from secure
 * settings, or the plain constructor when none is stored. It also maps an engine package name to a
 * display label by substring match.
 */
package com.obberex.app;

import android.content.Context;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

public final class SystemVoiceEngine {
    private SystemVoiceEngine() { }

    public static TextToSpeech create(Context context, TextToSpeech.OnInitListener listener) {
        String packageName = preferredPackage(context);
        return packageName.isEmpty() ? new TextToSpeech(context, listener)
                : new TextToSpeech(context, listener, packageName);
    }

    public static String preferredPackage(Context context) {
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
        // Returns an empty string when the setting is absent.
        return value == null ? "" : value.trim();
    }

    public static String manufacturerName(String enginePackage) {
        String value = enginePackage == null ? "" : enginePackage.toLowerCase();
        // The checks run in this order and the first match wins; any other name, including null,
        // yields "Sistema".
        if (value.contains("samsung") || value.contains("smt")) return "Samsung";
        if (value.contains("motorola") || value.contains("moto")) return "Motorola";
        if (value.contains("google")) return "Google";
        return "Sistema";
    }
}
