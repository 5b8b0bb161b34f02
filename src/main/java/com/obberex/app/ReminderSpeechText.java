package com.obberex.app;

import java.util.Locale;

/** Monta o texto falado de um lembrete. */
public final class ReminderSpeechText {
    private ReminderSpeechText() {}

    /**
     * A null or blank title becomes "Hora da sua rotina". Titles not already starting with "hora
     * de", "hora da" or "hora do" (case-insensitive, pt-BR) get a prefix, so "Tomar remédio"
     * becomes "Hora de tomar remédio".
     */
    public static String build(String title, String details, boolean nativeVoiceActive) {
        String item = safe(title);
        if (item.isEmpty()) item = "Hora da sua rotina";
        String described = item.toLowerCase(new Locale("pt", "BR")).startsWith("hora d") ? item : ("Hora de " + item.toLowerCase(new Locale("pt", "BR")));
        StringBuilder speech = new StringBuilder("Atenção. ").append(described).append('.');
        String detail = safe(details);
        if (!detail.isEmpty()) speech.append(' ').append(detail).append('.');
        if (nativeVoiceActive) {
            speech.append(" O comando de voz permanece ativo durante todo o lembrete.");
        } else {
            speech.append(" O assistente está ouvindo sua resposta durante todo o lembrete.");
        }
        speech.append(" Este aviso continuará falando até você responder.");
        // Collapses runs of periods, so a detail already ending in "." does not produce "..".
        return speech.toString().replaceAll("\\.{2,}", ".");
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
