/*
 * Loads the verse for a given daily slot from the bible-api.com service in the "almeida"
 * translation, with a per-slot, per-day cache in SharedPreferences. The async entry point runs the
 * blocking fetch on a new thread and posts the result back to the main looper. The blocking fetch
 * tries the cache first, then the network. On any failure it returns the bundled entry's own
 * reference and verse, passing false to PositiveMessageContent.build.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PositiveMessageRepository {
    public interface Callback { void onReady(PositiveReflection reflection); }
    private static final String PREFS = "reflexao_inspiradora_cache";
    /**
     * Cap on the response body, counted in characters as read, not bytes.
     */
    private static final int MAX_RESPONSE = 120_000;
    private PositiveMessageRepository() { }

    public static void fetchToday(Context context, Callback callback) {
        fetchToday(context, 0, callback);
    }

    /**
     * Only the application context is captured by the background thread. The callback always runs
     * on the main thread, including when the fetch fell back to bundled text.
     */
    public static void fetchToday(Context context, int slot, Callback callback) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            PositiveReflection result = fetchBlocking(app, slot);
            main.post(() -> callback.onReady(result));
        }, "reflexao-fonte-almeida").start();
    }

    public static PositiveReflection fetchBlocking(Context context, int slot) {
        Context app = context.getApplicationContext();
        // Clamps the slot to 0..2, so -1 becomes 0 and 5 becomes 2. Each clamped slot gets its own
        // cache keys through the suffix.
        int safeSlot = Math.max(0, Math.min(2, slot));
        String suffix = "_" + safeSlot;
        PositiveMessageContent.Entry entry = PositiveMessageContent.entryForToday(safeSlot);
        SharedPreferences cache = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String today = HoroscopePreferences.dayKey();
        // A cache hit needs both today's day key and the same API reference. If the bundled entry
        // for the slot changes during the day, the cache is bypassed and refetched.
        if (today.equals(cache.getString("day" + suffix, "")) && entry.apiReference.equals(cache.getString("api_reference" + suffix, ""))) {
            // Cached values are rebuilt with true, the same as a fresh successful fetch.
            return PositiveMessageContent.build(entry, cache.getString("reference" + suffix, entry.displayReference),
                    cache.getString("verse" + suffix, entry.verifiedVerse), true);
        }
        HttpURLConnection connection = null;
        try {
            String encoded = URLEncoder.encode(entry.apiReference, StandardCharsets.UTF_8.name());
            URL url = new URL("https://bible-api.com/" + encoded + "?translation=almeida");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Agente-de-Rotinas-Android/10.1");
            int code = connection.getResponseCode();
            // Non-2xx codes throw into the catch below, which produces the bundled fallback.
            if (code < 200 || code >= 300) throw new IllegalStateException("Fonte indisponível: " + code);
            JSONObject json = new JSONObject(readLimited(connection.getInputStream()));
            String translation = json.optString("translation_id", "");
            // Runs of whitespace and newlines in the returned text collapse to single spaces.
            String verse = json.optString("text", "").replaceAll("\\s+", " ").trim();
            String reference = json.optString("reference", entry.displayReference).trim();
            // The cache is written only after this check passes, so a wrong translation or an
            // empty text is never stored.
            if (!"almeida".equalsIgnoreCase(translation) || verse.isEmpty()) {
                throw new IllegalStateException("Resposta sem o texto Almeida esperado");
            }
            cache.edit().putString("day" + suffix, today)
                    .putString("api_reference" + suffix, entry.apiReference)
                    .putString("reference" + suffix, reference)
                    .putString("verse" + suffix, verse).apply();
            return PositiveMessageContent.build(entry, reference, verse, true);
        } catch (Exception ignored) {
            return PositiveMessageContent.build(entry, entry.displayReference, entry.verifiedVerse, false);
        } finally {
            // Runs on every path, including the early-return paths.
            if (connection != null) connection.disconnect();
        }
    }

    private static String readLimited(InputStream input) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                // The check runs before appending. With 118,000 characters already read, a full
                // 4,096-character chunk would pass 120,000 and throw, so oversized bodies are
                // rejected rather than cut short.
                if (out.length() + read > MAX_RESPONSE) throw new IllegalStateException("Resposta maior do que o esperado");
                out.append(buffer, 0, read);
            }
        }
        return out.toString();
    }
}
