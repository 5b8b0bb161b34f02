/*
 * Chooses and applies a Portuguese voice and speech rate on a TextToSpeech instance, and saves the
 * chosen engine and voice name in AppSettingsStore. Voices are tried in this order: the saved
 * voice for the same engine, then the voice active before the language change, then the voice
 * active after setLanguage to pt-BR, then the highest-scoring installed voice. Every candidate
 * must pass isUsablePortugueseVoice, which rejects voices that need the network while offline.
 * currentVoiceLabel also saves the active voice when it builds its display label.
 */
package com.obberex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

public final class NaturalVoice {
    private NaturalVoice() {}

    public static int configure(Context context, TextToSpeech textToSpeech, boolean presentation) {
        return configure(context, textToSpeech, presentation, false);
    }

    /**
     * Skips the saved-voice lookup, so the voice the engine is already using wins and overwrites
     * the saved choice.
     */
    public static int captureSystemChoice(Context context, TextToSpeech textToSpeech, boolean presentation) {
        return configure(context, textToSpeech, presentation, true);
    }

    private static int configure(Context context, TextToSpeech textToSpeech, boolean presentation, boolean preserveManufacturerChoice) {
        Locale pt = new Locale("pt", "BR");
        // Read before setLanguage, because setting the language can switch the engine's voice.
        Voice currentVoice = textToSpeech.getVoice();
        // The setLanguage status is returned to callers unchanged, whichever voice is picked
        // afterwards.
        int result = textToSpeech.setLanguage(pt);
        boolean online = isOnline(context);
        String preferredPackage = SystemVoiceEngine.preferredPackage(context);
        // An empty preferred package means the engine's default is used as the key for the saved
        // voice.
        String selectedEngine = preferredPackage.isEmpty() ? textToSpeech.getDefaultEngine() : preferredPackage;
        Voice afterLanguageVoice = textToSpeech.getVoice();
        Voice savedVoice = preserveManufacturerChoice
            ? null
            : findSavedVoice(context, textToSpeech.getVoices(), selectedEngine, online);
        Voice selected = savedVoice != null
            ? savedVoice
            : (isUsablePortugueseVoice(currentVoice, online)
                ? currentVoice
                : (isUsablePortugueseVoice(afterLanguageVoice, online) ? afterLanguageVoice : chooseBestVoice(textToSpeech.getVoices(), online)));
        // The choice is saved only when setVoice reports success.
        if (selected != null && textToSpeech.setVoice(selected) == TextToSpeech.SUCCESS) {
            AppSettingsStore.saveSystemVoice(context, selectedEngine, selected.getName());
        }
        float speed = AppSettingsStore.voiceSpeed(context);
        if (!presentation) {
            // Outside presentation mode the rate gets +0.04, capped at 1.12. For example, 1.0
            // becomes 1.04, and 1.10 gives 1.12.
            speed = Math.min(1.12f, speed + 0.04f);
        }
        textToSpeech.setSpeechRate(speed);
        textToSpeech.setPitch(1.0f);
        return result;
    }

    private static Voice findSavedVoice(Context context, Set<Voice> voices, String selectedEngine, boolean online) {
        if (voices == null || selectedEngine == null) return null;
        String savedEngine = AppSettingsStore.systemVoiceEngine(context);
        // A saved voice only applies to the engine it was saved with.
        if (!selectedEngine.equals(savedEngine)) return null;
        String savedName = AppSettingsStore.systemVoiceName(context);
        if (savedName.isEmpty()) return null;
        for (Voice voice : voices) {
            if (savedName.equals(voice.getName()) && isUsablePortugueseVoice(voice, online)) {
                return voice;
            }
        }
        return null;
    }

    public static String currentVoiceLabel(Context context, TextToSpeech textToSpeech) {
        if (textToSpeech == null) return "Voz do sistema ainda não carregada";
        Voice voice = textToSpeech.getVoice();
        String selectedEngine = SystemVoiceEngine.preferredPackage(context);
        if (selectedEngine.isEmpty()) selectedEngine = textToSpeech.getDefaultEngine();
        // With no voice active, the label is the engine package or a generic text, and nothing is
        // saved.
        if (voice == null) return selectedEngine == null ? "Motor de voz do aparelho" : selectedEngine;
        AppSettingsStore.saveSystemVoice(context, selectedEngine, voice.getName());
        Locale locale = voice.getLocale();
        return SystemVoiceEngine.manufacturerName(selectedEngine)
            + " • " + locale.getDisplayName(new Locale("pt", "BR"))
            + " • " + readableVoiceName(voice.getName());
    }

    private static String readableVoiceName(String rawName) {
        if (rawName == null || rawName.trim().isEmpty()) return "voz padrão";
        String cleaned = rawName.trim();
        // Keeps the text after the last '#' or ':'. For example, "x#female_1" becomes "female_1".
        // The whole name is kept if the separator is the last character, and the result is cut to
        // 42 characters.
        int separator = Math.max(cleaned.lastIndexOf('#'), cleaned.lastIndexOf(':'));
        if (separator >= 0 && separator + 1 < cleaned.length()) cleaned = cleaned.substring(separator + 1);
        if (cleaned.length() > 42) cleaned = cleaned.substring(0, 42);
        return cleaned;
    }

    private static Voice chooseBestVoice(Set<Voice> source, boolean online) {
        if (source == null || source.isEmpty()) return null;
        Voice best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Voice voice : source) {
            if (!isUsablePortugueseVoice(voice, online)) continue;
            Locale locale = voice.getLocale();
            // Quality×10 minus latency is the base score. A Brazilian voice gets +5000, which
            // outweighs every other bonus. For example, a local pt-BR voice with quality 400,
            // latency 300 and "pt-br" in its name scores 4000−300+5000+1000+1200 = 10900. A
            // network voice gets +1800 more. With the strict > below, ties keep the first voice in
            // iteration order.
            int score = voice.getQuality() * 10;
            score -= voice.getLatency();
            if (isBrazil(locale)) score += 5_000;
            String name = voice.getName().toLowerCase(Locale.US);
            if (name.contains("pt-br") || name.contains("pt_br") || name.contains("por-bra") || name.contains("por_bra")) score += 1_000;
            if (name.contains("samsung")) score += 1_500;
            if (voice.isNetworkConnectionRequired()) score += 1_800;
            if (voice.getQuality() >= Voice.QUALITY_HIGH) score += 1_200;
            if (score > bestScore) {
                best = voice;
                bestScore = score;
            }
        }
        return best;
    }

    private static boolean isUsablePortugueseVoice(Voice voice, boolean online) {
        if (voice == null || voice.getLocale() == null || !isPortuguese(voice.getLocale())) return false;
        // Network voices are only usable while a validated connection is present.
        if (voice.isNetworkConnectionRequired() && !online) return false;
        Set<String> features = voice.getFeatures();
        // Voices flagged "notInstalled" are rejected; a null feature set counts as installed.
        return features == null || !features.contains("notInstalled");
    }

    private static boolean isPortuguese(Locale locale) {
        String language = locale.getLanguage();
        if ("pt".equalsIgnoreCase(language) || "por".equalsIgnoreCase(language)) return true;
        String tag = locale.toLanguageTag().toLowerCase(Locale.US);
        // Falls back to the language tag when the language field alone does not say Portuguese.
        return tag.equals("pt") || tag.startsWith("pt-") || tag.equals("por") || tag.startsWith("por-");
    }

    private static boolean isBrazil(Locale locale) {
        String country = locale.getCountry();
        // Accepts both the two-letter and the three-letter country code for Brazil.
        return "BR".equalsIgnoreCase(country) || "BRA".equalsIgnoreCase(country);
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // Counts as online only if the active network has internet access and the system has
        // validated it; null capabilities count as offline.
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
