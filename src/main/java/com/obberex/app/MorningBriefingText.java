/*
 * Builds the Portuguese spoken morning briefing. It has a greeting with the profile name, a count
 * of routine items that are enabled and not completed, the weather forecast when one is
 * configured, and today's anti-scam tip.
 */
package com.obberex.app;

import android.content.Context;

public final class MorningBriefingText {
    private MorningBriefingText() {}

    public static String build(Context context) {
        String profileName = ProfileStore.load(context).name;
        // A null or blank profile name falls back to "amigo"; otherwise the name is trimmed.
        String name = profileName == null || profileName.trim().isEmpty() ? "amigo" : profileName.trim();
        int activeCount = 0;
        for (RoutineItem item : RoutineStore.load(context)) if (item.enabled && !item.completed) activeCount++;

        StringBuilder text = new StringBuilder();
        text.append("Olá, ").append(name).append(". Bom dia. ");
        text.append("Você tem ").append(activeCount)
            .append(activeCount == 1 ? " atividade programada hoje. " : " atividades programadas hoje. ");
        try {
            if (WeatherPreferences.configured(context)) {
                String forecast = WeatherClient.forecast(context);
                // Removes the forecast's own leading "Olá, name. " greeting, so the briefing
                // greets only once.
                forecast = forecast.replaceFirst("Olá, [^.]+\\. ", "");
                text.append(forecast).append(' ');
            }
        } catch (Exception exception) {
            text.append("A previsão do tempo está temporariamente indisponível. ");
        }
        text.append("Dica de segurança: ").append(AntiScamContent.today().text);
        return text.toString();
    }
}
