/*
 * Uploads an installation record as a JSON PUT, at most once per twelve hours after a successful
 * send, on one background thread. report first checks configuration and claims an atomic flag so
 * only one upload runs at a time, then applies a throttle stored in SharedPreferences. The worker
 * builds the id, first-seen time and version info, sends them, and stamps the last-sent time only
 * on a 2xx response. The id is a SHA-256 hex digest of the package name and ANDROID_ID, cached in
 * the same preferences.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Registra uma métrica de instalação (id com hash, datas, versão e SDK) em um banco do Firebase.
 * Não usa IMEI, nome, e-mail, número de telefone ou tabelas/dados do aplicativo.
 */
public final class InstallationReporter {
    private static final String PREFS = "agente_instalacao";
    private static final String KEY_ID = "installation_id";
    private static final String KEY_FIRST_SEEN = "first_seen";
    private static final String KEY_LAST_SENT = "last_sent";
    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms.
     */
    private static final long REPORT_INTERVAL_MS = 12L * 60L * 60L * 1000L;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Claimed in report and released on every exit path: the throttle return and the worker's
     * finally block.
     */
    private static final AtomicBoolean REPORTING = new AtomicBoolean(false);

    private InstallationReporter() {}

    public static String installationId(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return installationId(app, prefs);
    }

    public static void report(Context context) {
        // When configuration is missing, the flag is never touched. Otherwise compareAndSet makes
        // a concurrent second call return at once.
        if (!AdsCloudConfig.isConfigured() || !REPORTING.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastSent = prefs.getLong(KEY_LAST_SENT, 0);
        // With no stored time, lastSent is 0 and the check passes. If the clock moved back before
        // lastSent, the negative difference also skips the send.
        if (now - lastSent < REPORT_INTERVAL_MS) {
            REPORTING.set(false);
            return;
        }
        EXECUTOR.execute(() -> {
            try {
                String id = installationId(app, prefs);
                long first = prefs.getLong(KEY_FIRST_SEEN, 0);
                // First-seen is recorded on the first attempt, even if that upload later fails.
                if (first <= 0) {
                    first = now;
                    prefs.edit().putLong(KEY_FIRST_SEEN, first).apply();
                }
                // API 33 and newer use the PackageInfoFlags overload; older releases use the
                // int-flags form.
                PackageInfo packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.PackageInfoFlags.of(0))
                        : app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                // On API 28 and later the long version code is used; earlier releases fall back to
                // the int versionCode.
                long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode()
                        : packageInfo.versionCode;
                JSONObject installation = new JSONObject();
                installation.put("id", id);
                installation.put("firstSeen", first);
                installation.put("lastSeen", now);
                installation.put("appVersion", packageInfo.versionName == null ? "desconhecida" : packageInfo.versionName);
                installation.put("versionCode", version);
                installation.put("sdk", Build.VERSION.SDK_INT);

                // Trailing slashes are stripped before the path is appended. The id is hex only,
                // so it needs no escaping.
                String endpoint = "https://rotina-database.example".replaceAll("/+$", "")
                        + "/installations/" + id + ".json";
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(10_000);
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] body = installation.toString().getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                // Reading the status completes the request. A non-2xx status leaves lastSent
                // unchanged, so the next report call tries again.
                int status = connection.getResponseCode();
                connection.disconnect();
                if (status >= 200 && status < 300) {
                    prefs.edit().putLong(KEY_LAST_SENT, now).apply();
                }
            } catch (Exception ignored) {
                // Falhas no envio são ignoradas.
            } finally {
                REPORTING.set(false);
            }
        });
    }

    private static String installationId(Context app, SharedPreferences prefs) {
        String id = prefs.getString(KEY_ID, "");
        // A cached id is reused only if it is exactly 64 characters. Anything else is regenerated
        // and overwritten.
        if (id != null && id.length() == 64) return id;
        String material;
        try {
            String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            // With no ANDROID_ID, a random UUID is used. That id cannot be rederived, but it
            // persists once stored.
            if (androidId == null || androidId.trim().isEmpty()) androidId = UUID.randomUUID().toString();
            material = app.getPackageName() + ":" + androidId;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(64);
            // Masking with 0xff avoids sign extension, so byte -1 prints as "ff". The 32 digest
            // bytes give 64 hex characters.
            for (byte value : digest) builder.append(String.format("%02x", value & 0xff));
            id = builder.toString();
        } catch (Exception ignored) {
            String random = UUID.randomUUID().toString().replace("-", "");
            // A dash-free UUID has 32 hex characters. Doubling it reaches the 64 that the cache
            // check expects.
            id = random + random;
        }
        prefs.edit().putString(KEY_ID, id).apply();
        return id;
    }
}
