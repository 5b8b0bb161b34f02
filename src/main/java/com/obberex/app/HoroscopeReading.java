package com.obberex.app;

/** One day's horoscope text for a sign, with where and when it was published. */
public final class HoroscopeReading {
    public final String sign;
    public final String text;
    public final String sourceDate;
    public final String sourceLabel;
    public final String sourceUrl;

    public HoroscopeReading(String sign, String text, String sourceDate, String sourceLabel,
                            String sourceUrl) {
        this.sign = sign;
        this.text = text;
        this.sourceDate = sourceDate;
        this.sourceLabel = sourceLabel;
        this.sourceUrl = sourceUrl;
    }

    public boolean isValid() {
        return sign != null && !sign.trim().isEmpty() && text != null && !text.trim().isEmpty();
    }
}
