/*
 * Obtains one day's horoscope text for a sign, trying in order a same-day cache, a Portuguese web
 * page whose embedded page JSON is parsed, an English JSON API whose text is passed through a
 * translation service, and finally a cached reading up to three days old. Every network call goes
 * through get, which applies fixed timeouts and a 2xx check. Each successful fetch overwrites the
 * single cache entry in private SharedPreferences. fetchBlocking does the work on the caller's
 * thread; fetchAsync runs it on a shared pool and reports back on the main thread.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Fetches the daily horoscope from Personare, falling back to FreeHoroscopeAPI translated via MyMemory, then to the cache. */
public final class HoroscopeRepository {
    /**
     * When called from fetchAsync both methods run on the main thread; onError receives a fixed
     * user-facing message, not the underlying cause.
     */
    public interface Callback {
        void onSuccess(HoroscopeReading reading);
        void onError(String message);
    }

    private static final String PERSONARE_BASE = "https://www.personare.com.br/horoscopo-do-dia/";
    private static final String FALLBACK_API = "https://www.freehoroscopeapi.com/api/v1/get-horoscope/daily?sign=";
    private static final String TRANSLATE_API = "https://api.mymemory.translated.net/get?q=";
    private static final String CACHE = "horoscopo_diario_cache_v3";
    /**
     * Stored with every cache write; readCache ignores an entry holding any other format value.
     */
    private static final int CACHE_FORMAT = 3;
    /**
     * Threads are created as needed and reused, so concurrent fetchAsync calls run in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private HoroscopeRepository() {}

    public static void fetchAsync(Context context, String sign, boolean force, Callback callback) {
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                HoroscopeReading reading = fetchBlocking(app, sign, force);
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(reading));
            } catch (Exception error) {
                new Handler(Looper.getMainLooper())
                        .post(() -> callback.onError(
                                "Não foi possível consultar as fontes agora. Verifique a internet e tente novamente."));
            }
        });
    }

    /**
     * On a cache miss the sources are tried in order: the web page, then the translated fallback,
     * then a stale cache entry. Only when all of them fail does it throw, carrying the first
     * source's error as the cause. force skips the same-day cache check but not the stale
     * fallback.
     */
    public static HoroscopeReading fetchBlocking(Context context, String sign, boolean force)
            throws Exception {
        // Normalised once so the fetch, the cache write and the cache lookups all use the same
        // sign value.
        String validSign = HoroscopeContent.validSign(sign);
        if (!force) {
            HoroscopeReading cached = readCache(context, validSign, true);
            if (cached != null) return cached;
        }
        try {
            HoroscopeReading reading = fetchPersonare(validSign);
            writeCache(context, reading);
            return reading;
        } catch (Exception primaryError) {
            try {
                HoroscopeReading reading = fetchTranslatedFallback(validSign);
                writeCache(context, reading);
                return reading;
            } catch (Exception fallbackError) {
                HoroscopeReading stale = readCache(context, validSign, false);
                if (stale != null) return stale;
                throw new IllegalStateException("Fontes indisponíveis", primaryError);
            }
        }
    }

    /**
     * Reads the JSON embedded in the page's data script tag and walks
     * props.pageProps.horoscopes.daily; the solar text becomes the general forecast, and the love
     * text is appended only when it is at least 30 characters long.
     */
    private static HoroscopeReading fetchPersonare(String sign) throws Exception {
        String url = PERSONARE_BASE + HoroscopeContent.webSign(sign);
        String html = get(url, "text/html,application/xhtml+xml");
        String marker = "<script id=\"__NEXT_DATA__\" type=\"application/json\">";
        int start = html.indexOf(marker);
        if (start < 0) throw new IllegalStateException("Conteúdo principal ausente");
        // Moves the index past the marker so the substring starts at the JSON; the closing tag is
        // then searched from there, so an earlier script on the page cannot end it.
        start += marker.length();
        int end = html.indexOf("</script>", start);
        if (end <= start) throw new IllegalStateException("Conteúdo incompleto");
        JSONObject root = new JSONObject(html.substring(start, end));
        JSONObject daily = root.getJSONObject("props").getJSONObject("pageProps")
                .getJSONObject("horoscopes").getJSONObject("daily");
        String general = plainText(daily.optString("solar", ""));
        String love = plainText(daily.optString("love", ""));
        // A general text under 40 characters after tag stripping counts as missing, which sends
        // fetchBlocking on to the fallback.
        if (general.length() < 40) throw new IllegalStateException("Previsão vazia");
        StringBuilder message = new StringBuilder("Previsão geral. ").append(general);
        if (love.length() >= 30) message.append("\n\nAmor. ").append(love);
        // The source date is today's local day key, not a date read from the page.
        return new HoroscopeReading(sign, message.toString(), HoroscopePreferences.dayKey(),
                "Personare • Horóscopo do Dia", url);
    }

    /**
     * Fetches the English forecast, then translates it; a failed request, a JSON responseStatus
     * other than 200, or text under 40 characters at either step throws, and fetchBlocking moves
     * on to the stale cache.
     */
    private static HoroscopeReading fetchTranslatedFallback(String sign) throws Exception {
        String url = FALLBACK_API + HoroscopeContent.apiSign(sign);
        JSONObject root = new JSONObject(get(url, "application/json"));
        JSONObject data = root.getJSONObject("data");
        String english = data.optString("horoscope", "").trim();
        if (english.length() < 40) throw new IllegalStateException("Fonte reserva vazia");
        // The whole English text is URL-encoded into the query string, and the language pair asks
        // for English to Brazilian Portuguese.
        String translationUrl = TRANSLATE_API + URLEncoder.encode(english, "UTF-8")
                + "&langpair=en%7Cpt-BR";
        JSONObject translation = new JSONObject(get(translationUrl, "application/json"));
        if (translation.optInt("responseStatus", 0) != 200) {
            throw new IllegalStateException("Tradução indisponível");
        }
        String translated = translation.getJSONObject("responseData")
                .optString("translatedText", "").trim();
        if (translated.length() < 40) throw new IllegalStateException("Tradução vazia");
        return new HoroscopeReading(sign, translated, data.optString("date", ""),
                "Free Horoscope API • tradução automática", "https://www.freehoroscopeapi.com/");
    }

    /**
     * Any status outside 200 to 299 throws before the body is read, so error pages never reach the
     * parsers; the connection is disconnected in every case.
     */
    private static String get(String address, String accept) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", accept);
            connection.setRequestProperty("Accept-Language", "pt-BR,pt;q=0.9,en;q=0.5");
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android) Agente-de-Rotinas/17.9");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Fonte respondeu com status " + status);
            }
            return readAll(connection.getInputStream());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Example: <p>Hoje&nbsp;você  brilha</p> becomes "Hoje você brilha" after tag removal,
     * non-breaking-space replacement and whitespace collapsing; null or blank input returns an
     * empty string.
     */
    private static String plainText(String html) {
        if (html == null || html.trim().isEmpty()) return "";
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
        return spanned.toString().replace('\u00A0', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * readLine drops line terminators, so lines are joined without separators: "a" and "b" on two
     * lines become "ab".
     */
    private static String readAll(InputStream stream) throws Exception {
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) output.append(line);
        }
        return output.toString();
    }

    /**
     * Holds one entry for the whole app, so each write replaces the reading for any previous sign.
     * day serves the same-day check and saved_at the three-day stale window; apply writes
     * asynchronously.
     */
    private static void writeCache(Context context, HoroscopeReading reading) {
        cache(context).edit()
                .putInt("format", CACHE_FORMAT)
                .putString("day", HoroscopePreferences.dayKey())
                .putLong("saved_at", System.currentTimeMillis())
                .putString("sign", reading.sign)
                .putString("text", reading.text)
                .putString("source_date", reading.sourceDate)
                .putString("source_label", reading.sourceLabel)
                .putString("source_url", reading.sourceUrl)
                .apply();
    }

    /**
     * With mustBeToday the stored day must equal today's key; otherwise only age is checked, up to
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms. The sign must match and the rebuilt reading must
     * pass isValid, or null is returned.
     */
    private static HoroscopeReading readCache(Context context, String sign, boolean mustBeToday) {
        SharedPreferences preferences = cache(context);
        if (preferences.getInt("format", 0) != CACHE_FORMAT) return null;
        if (mustBeToday && !HoroscopePreferences.dayKey().equals(preferences.getString("day", ""))) {
            return null;
        }
        if (!mustBeToday) {
            long savedAt = preferences.getLong("saved_at", 0L);
            // A missing saved_at reads as 0, which makes the age huge, so the entry is rejected.
            if (System.currentTimeMillis() - savedAt > 3L * 24L * 60L * 60L * 1000L) return null;
        }
        String validSign = HoroscopeContent.validSign(sign);
        if (!validSign.equals(preferences.getString("sign", ""))) return null;
        HoroscopeReading reading = new HoroscopeReading(preferences.getString("sign", sign),
                preferences.getString("text", ""), preferences.getString("source_date", ""),
                preferences.getString("source_label", "Fonte do horóscopo"),
                preferences.getString("source_url", ""));
        return reading.isValid() ? reading : null;
    }

    private static SharedPreferences cache(Context context) {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }
}
