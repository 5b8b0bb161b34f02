/*
 * Maps any spelling of a Portuguese sign name to its index in zodiac order, then uses that index
 * to pick the canonical name, its symbol or one of two slug forms. Each of the four public lookups
 * goes through indexOf, which compares accent-free lower-case forms, so all of them agree on which
 * sign a name means.
 */
package com.obberex.app;

import java.text.Normalizer;
import java.util.Locale;

/** The twelve signs in Portuguese, in zodiac order, with their symbols and source slugs. */
public final class HoroscopeContent {
    public static final String[] SIGNS = {"Áries", "Touro", "Gêmeos", "Câncer", "Leão", "Virgem",
            "Libra", "Escorpião", "Sagitário", "Capricórnio", "Aquário", "Peixes"};
    /**
     * Index i of SYMBOLS, WEB and API belongs to SIGNS[i], so all four arrays must keep the same
     * length and order.
     */
    private static final String[] SYMBOLS = {"♈", "♉", "♊", "♋", "♌", "♍", "♎", "♏", "♐", "♑", "♒", "♓"};
    private static final String[] WEB = {"aries", "touro", "gemeos", "cancer", "leao", "virgem",
            "libra", "escorpiao", "sagitario", "capricornio", "aquario", "peixes"};
    private static final String[] API = {"aries", "taurus", "gemini", "cancer", "leo", "virgo",
            "libra", "scorpio", "sagittarius", "capricorn", "aquarius", "pisces"};

    private HoroscopeContent() {
    }

    /** Unknown or blank names count as the first sign. */
    public static int indexOf(String sign) {
        // A null name becomes "", which matches no sign and so falls through to index 0.
        String wanted = plain(sign);
        for (int index = 0; index < SIGNS.length; index++) {
            if (plain(SIGNS[index]).equals(wanted)) return index;
        }
        // For example "Ofiúco" matches nothing, so validSign returns "Áries" and apiSign returns
        // "aries".
        return 0;
    }

    public static String validSign(String sign) {
        return SIGNS[indexOf(sign)];
    }

    public static String symbol(String sign) {
        return SYMBOLS[indexOf(sign)];
    }

    public static String webSign(String sign) {
        return WEB[indexOf(sign)];
    }

    public static String apiSign(String sign) {
        return API[indexOf(sign)];
    }

    /** Lower case without accents, so "GÊMEOS" and "gemeos" match. */
    private static String plain(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
