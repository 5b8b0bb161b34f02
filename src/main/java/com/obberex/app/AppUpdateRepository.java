/*
 * Fetches and validates the update manifest and reads the installed version code. fetchBlocking
 * performs one HTTP GET, requires a 2xx status, parses the JSON into AppUpdateInfo, and throws
 * when any step fails or the result is invalid. fetchAsync runs it on a background thread shared
 * by all callers and posts either onResult or onError to the main thread. The receiver calls
 * fetchBlocking and currentVersionCode directly from its own thread.
 */
package com.obberex.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AppUpdateRepository {
    public static final String MANIFEST_URL =
            "https://rotinas-updates.example/app/latest.json";
    /**
     * A single thread, so overlapping fetchAsync calls run one after another rather than in
     * parallel.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor();

    public interface Callback {
        void onResult(AppUpdateInfo info, long currentVersionCode);
        void onError();
    }

    private AppUpdateRepository() {
    }

    public static void fetchAsync(
            Context context,
            Callback callback
    ) {
        // Only the application context is used for the version lookup on the background thread.
        Context appContext =
                context.getApplicationContext();

        EXECUTOR.execute(() -> {
            try {
                AppUpdateInfo info = fetchBlocking();
                long currentVersion =
                        currentVersionCode(appContext);

                // Posting to the main looper lets callbacks touch views and show dialogs or
                // toasts.
                new Handler(Looper.getMainLooper())
                        .post(() -> callback.onResult(
                                info,
                                currentVersion
                        ));
            } catch (Exception error) {
                // Every failure ends here and reaches the callback as onError without detail:
                // network, status, JSON, an invalid manifest or the package lookup.
                new Handler(Looper.getMainLooper())
                        .post(callback::onError);
            }
        });
    }

    public static AppUpdateInfo fetchBlocking()
            throws Exception {
        HttpURLConnection connection = null;
        try {
            // The timestamp parameter bypasses intermediate caches
            URL url = new URL(
                    MANIFEST_URL
                            + "?time="
                            + System.currentTimeMillis()
            );
            connection =
                    (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Each timeout is 6 s: one for connecting and one for each wait on incoming data.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setUseCaches(false);
            connection.setRequestProperty(
                    "Accept",
                    "application/json"
            );
            connection.setRequestProperty(
                    "Cache-Control",
                    "no-cache"
            );
            connection.setRequestProperty(
                    "User-Agent",
                    "Agente-de-Rotinas-Android/8.6"
            );

            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404 or 500, is turned into an exception, so
            // callers see it like a network failure.
            if (code < 200 || code >= 300) {
                throw new IllegalStateException(
                        "Manifesto indisponível"
                );
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader reader =
                         new BufferedReader(
                                 new InputStreamReader(
                                         connection.getInputStream(),
                                         StandardCharsets.UTF_8
                                 )
                         )) {
                String line;
                // Line breaks are dropped while joining. This does not change the JSON, because
                // unescaped newlines may only appear between tokens.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            JSONObject json =
                    new JSONObject(response.toString());
            // versionCode, versionName and downloadUrl are required, since getLong and getString
            // throw when they are missing. title, message and mandatory fall back to defaults.
            AppUpdateInfo info = new AppUpdateInfo(
                    json.getLong("versionCode"),
                    json.getString("versionName"),
                    json.optString(
                            "title",
                            "Nova versão disponível"
                    ),
                    json.optString(
                            "message",
                            "Atualize para receber as novidades."
                    ),
                    json.getString("downloadUrl"),
                    json.optBoolean("mandatory", false)
            );
            // Throwing makes a malformed manifest take the same error path as a failed request.
            if (!info.isValid()) {
                throw new IllegalStateException(
                        "Manifesto inválido"
                );
            }
            return info;
        } finally {
            // Runs on every exit path, including the exceptions thrown above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static long currentVersionCode(
            Context context
    ) throws Exception {
        PackageManager packageManager =
                context.getPackageManager();
        PackageInfo packageInfo;
        // From Android 13 the flags-object overload is used; older releases take an int flags
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.PackageInfoFlags.of(0L)
            );
        } else {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(),
                    0
            );
        }

        // From Android P the long version code is read; earlier releases only have the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }
}
