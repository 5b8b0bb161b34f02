/*
 * Keeps three separate ad lists (general, alarm and lunch), each first loaded from a JSON manifest
 * saved in SharedPreferences and then refreshed from the cloud database while at least one
 * listener of that kind is registered. Adding the first listener of a kind posts a polling
 * runnable on the main thread, which calls the matching refresh every CLOUD_REFRESH_MS. Each
 * refresh fetches JSON on one background thread, parses it, saves the raw body, replaces the
 * current list and posts a copy to that kind's listeners on the main thread. Images are fetched on
 * a separate two-thread pool, cached under the app files directory by a hash of URL and update
 * time, and delivered downscaled on the main thread.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Process-wide singleton reached through get, so all screens share the same lists, polling loops
 * and image cache.
 */
public final class AdRepository {
    /**
     * The list passed in is a copy, so a listener changing it does not alter the repository's
     * current list.
     */
    public interface Listener {
        void onAdsChanged(List<AdItem> ads);
    }

    /**
     * Receives null on any failure; called at once on the caller's thread when loadImage rejects
     * the request, otherwise on the main thread.
     */
    public interface ImageCallback {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * Name of the preference file; the three keys below each hold the raw body of the last
     * manifest fetched with HTTP 200.
     */
    private static final String PREFS = "agente_publicidade";
    private static final String KEY_MANIFEST = "manifest";
    private static final String KEY_ALARM_MANIFEST = "alarm_manifest";
    private static final String KEY_LUNCH_MANIFEST = "lunch_manifest";
    /**
     * Volatile so the double-checked lock in get sees a fully built instance.
     */
    private static volatile AdRepository instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Runs the polling loops and every listener and image callback, so UI code never gets them on
     * a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the three kinds of refresh queue behind each other and never run in
     * parallel.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService imageExecutor = Executors.newFixedThreadPool(2);
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Listener> alarmListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Listener> lunchListeners = new CopyOnWriteArrayList<>();
    /**
     * Each flag, set by compareAndSet, lets at most one fetch per kind be queued or running; it is
     * cleared in the fetch's finally block.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    private final AtomicBoolean alarmRefreshing = new AtomicBoolean(false);
    private final AtomicBoolean lunchRefreshing = new AtomicBoolean(false);

    /**
     * Each list is replaced whole, never changed in place, and is read without locking by the add
     * methods and the notifiers.
     */
    private volatile List<AdItem> currentAds = Collections.emptyList();
    private volatile List<AdItem> currentAlarmAds = Collections.emptyList();
    private volatile List<AdItem> currentLunchAds = Collections.emptyList();
    /**
     * The loop reposts itself only while listeners exist; once the last one is gone, the next run
     * returns without reposting and the loop ends.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (listeners.isEmpty()) {
                return;
            }
            refresh();
            mainHandler.postDelayed(this, AdsCloudConfig.CLOUD_REFRESH_MS);
        }
    };
    private final Runnable alarmPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (alarmListeners.isEmpty()) {
                return;
            }
            refreshAlarmAds();
            mainHandler.postDelayed(this, AdsCloudConfig.CLOUD_REFRESH_MS);
        }
    };
    private final Runnable lunchPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (lunchListeners.isEmpty()) {
                return;
            }
            refreshLunchAds();
            mainHandler.postDelayed(this, AdsCloudConfig.CLOUD_REFRESH_MS);
        }
    };

    /**
     * Parsing the saved manifests here lets new listeners get the last known ads before any
     * network reply arrives.
     */
    private AdRepository(Context context) {
        // Keeping the application context stops the long-lived singleton from holding on to an
        // activity.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        currentAds = parseManifest(preferences.getString(KEY_MANIFEST, "{}"));
        currentAlarmAds = parseManifest(preferences.getString(KEY_ALARM_MANIFEST, "{}"));
        currentLunchAds = parseManifest(preferences.getString(KEY_LUNCH_MANIFEST, "{}"));
    }

    /**
     * Only the context of the first call is used; later calls return the existing instance
     * unchanged.
     */
    public static AdRepository get(Context context) {
        if (instance == null) {
            synchronized (AdRepository.class) {
                if (instance == null) {
                    instance = new AdRepository(context);
                }
            }
        }
        return instance;
    }

    /**
     * Null and duplicate listeners are ignored; a new listener gets the current ads at once on the
     * caller's thread, and only the first one starts polling.
     */
    public void addListener(Listener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        listener.onAdsChanged(new ArrayList<AdItem>(currentAds));
        if (listeners.size() == 1) {
            // Removing any pending run before posting keeps a single polling loop even if the last
            // listener left and a new one arrived before the old post ran.
            mainHandler.removeCallbacks(pollRunnable);
            mainHandler.post(pollRunnable);
        }
    }

    /**
     * Cancelling the pending run when the list empties stops polling without waiting for the next
     * cycle.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            mainHandler.removeCallbacks(pollRunnable);
        }
    }

    /**
     * Same flow as addListener, for the alarm list and its own polling loop.
     */
    public void addAlarmListener(Listener listener) {
        if (listener == null || alarmListeners.contains(listener)) {
            return;
        }
        alarmListeners.add(listener);
        listener.onAdsChanged(new ArrayList<AdItem>(currentAlarmAds));
        if (alarmListeners.size() == 1) {
            mainHandler.removeCallbacks(alarmPollRunnable);
            mainHandler.post(alarmPollRunnable);
        }
    }

    public void removeAlarmListener(Listener listener) {
        alarmListeners.remove(listener);
        if (alarmListeners.isEmpty()) {
            mainHandler.removeCallbacks(alarmPollRunnable);
        }
    }

    /**
     * Same flow as addListener, for the lunch list and its own polling loop.
     */
    public void addLunchListener(Listener listener) {
        if (listener == null || lunchListeners.contains(listener)) {
            return;
        }
        lunchListeners.add(listener);
        listener.onAdsChanged(new ArrayList<AdItem>(currentLunchAds));
        if (lunchListeners.size() == 1) {
            mainHandler.removeCallbacks(lunchPollRunnable);
            mainHandler.post(lunchPollRunnable);
        }
    }

    public void removeLunchListener(Listener listener) {
        lunchListeners.remove(listener);
        if (lunchListeners.isEmpty()) {
            mainHandler.removeCallbacks(lunchPollRunnable);
        }
    }

    public void refresh() {
        if (!AdsCloudConfig.isConfigured() || !refreshing.compareAndSet(false, true)) {
            return;
        }
        networkExecutor.execute(() -> {
            try {
                String baseUrl = AdsCloudConfig.DATABASE_URL.replaceAll("/+$", "");
                String url = baseUrl + "/ads.json";
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setUseCaches(false);
                // Any status other than 200 leaves the current list, the saved manifest and the
                // listeners untouched.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Bodies over 5,000,000 bytes throw inside readLimited; the catch below then
                    // keeps the current ads.
                    String body = readLimited(connection.getInputStream(), 5_000_000);
                    List<AdItem> ads = parseManifest(body);
                    // apply writes asynchronously; the saved body is what the constructor parses
                    // on the next start.
                    preferences.edit().putString(KEY_MANIFEST, body).apply();
                    // Set before notifying, so a listener added in the meantime already gets the
                    // new list.
                    currentAds = ads;
                    notifyListeners(ads);
                }
                connection.disconnect();
            } catch (Exception ignored) {
                // Em caso de falha, os anúncios atuais continuam em uso.
            } finally {
                // Cleared even after an exception, otherwise every later refresh of this kind
                // would be skipped.
                refreshing.set(false);
            }
        });
    }

    /**
     * Same steps as refresh, but reads /alarmAds.json into the alarm list and its saved key.
     */
    public void refreshAlarmAds() {
        if (!AdsCloudConfig.isConfigured() || !alarmRefreshing.compareAndSet(false, true)) {
            return;
        }
        networkExecutor.execute(() -> {
            try {
                String baseUrl = AdsCloudConfig.DATABASE_URL.replaceAll("/+$", "");
                String url = baseUrl + "/alarmAds.json";
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setUseCaches(false);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String body = readLimited(connection.getInputStream(), 5_000_000);
                    List<AdItem> ads = parseManifest(body);
                    preferences.edit().putString(KEY_ALARM_MANIFEST, body).apply();
                    currentAlarmAds = ads;
                    notifyAlarmListeners(ads);
                }
                connection.disconnect();
            } catch (Exception ignored) {
                // Em caso de falha, os anúncios atuais continuam em uso.
            } finally {
                alarmRefreshing.set(false);
            }
        });
    }

    /**
     * Same steps as refresh, but reads /lunchAds.json into the lunch list and its saved key.
     */
    public void refreshLunchAds() {
        if (!AdsCloudConfig.isConfigured() || !lunchRefreshing.compareAndSet(false, true)) {
            return;
        }
        networkExecutor.execute(() -> {
            try {
                String baseUrl = AdsCloudConfig.DATABASE_URL.replaceAll("/+$", "");
                String url = baseUrl + "/lunchAds.json";
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setUseCaches(false);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String body = readLimited(connection.getInputStream(), 5_000_000);
                    List<AdItem> ads = parseManifest(body);
                    preferences.edit().putString(KEY_LUNCH_MANIFEST, body).apply();
                    currentLunchAds = ads;
                    notifyLunchListeners(ads);
                }
                connection.disconnect();
            } catch (Exception ignored) {
                // Em caso de falha, os anúncios atuais continuam em uso.
            } finally {
                lunchRefreshing.set(false);
            }
        });
    }

    /**
     * Only https URLs shorter than 2048 characters are fetched; anything else gets a null callback
     * without touching the cache.
     */
    public void loadImage(AdItem item, ImageCallback callback) {
        if (item == null || callback == null || !isSafeImageUrl(item.imageUrl)) {
            if (callback != null) {
                callback.onLoaded(null);
            }
            return;
        }
        imageExecutor.execute(() -> {
            Bitmap bitmap = null;
            try {
                File directory = new File(context.getFilesDir(), "publicidade");
                if (!directory.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    directory.mkdirs();
                }
                // Because updatedAt is part of the hash, a changed ad gets a new file name and is
                // downloaded again.
                String key = sha256(item.imageUrl + ':' + item.updatedAt);
                File image = new File(directory, key + ".img");
                // An empty file is treated as missing and downloaded again, by one thread at a time.
                synchronized (key.intern()) {
                    if (!image.exists() || image.length() == 0) {
                        downloadImage(item.imageUrl, image);
                    }
                }
                // decodeFile returns null when the bytes are not an image, and that null reaches
                // the callback.
                bitmap = decodeScaled(image);
            } catch (Exception ignored) {
                bitmap = null;
            }
            Bitmap result = bitmap;
            // Copied into a final local so the lambda can capture it.
            mainHandler.post(() -> callback.onLoaded(result));
        });
    }

    /**
     * Downloads into a ".tmp" file beside the target and renames it only after every size check
     * passes, so a partial download never takes the target name.
     */
    private void downloadImage(String imageUrl, File target) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "image/*");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Imagem indisponível");
            }
            // getContentLength returns -1 when the length is unknown, so this only rejects
            // declared sizes above 10,000,000; the streaming loop checks again while reading.
            int contentLength = connection.getContentLength();
            if (contentLength > 10_000_000) {
                throw new IllegalStateException("Imagem muito grande");
            }
            File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
            int downloaded;
            // Database-hosted images come as JSON with base64 text in "data"; the reply is capped
            // at 500,000 bytes and the decoded image must be 1 to 300,000 bytes. A missing field
            // decodes to zero bytes and is rejected.
            if (isDatabaseImageUrl(imageUrl)) {
                String payload = readLimited(connection.getInputStream(), 500_000);
                byte[] bytes = Base64.decode(new JSONObject(payload).optString("data", ""), Base64.DEFAULT);
                if (bytes.length <= 0 || bytes.length > 300_000) {
                    throw new IllegalStateException("Imagem inválida");
                }
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(bytes);
                }
                downloaded = bytes.length;
            } else {
                // Bytes are counted while copying, and the copy aborts once the total passes
                // 10,000,000.
                downloaded = 0;
                byte[] buffer = new byte[16 * 1024];
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temporary)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        downloaded += read;
                        if (downloaded > 10_000_000) {
                            throw new IllegalStateException("Imagem muito grande");
                        }
                        output.write(buffer, 0, read);
                    }
                }
            }
            // An existing target is deleted before the rename; if that fails, the temporary file
            // is removed and the download fails.
            if (target.exists() && !target.delete()) {
                temporary.delete();
                throw new IllegalStateException("Falha ao substituir imagem");
            }
            // An empty body is rejected, so a zero-length file is never cached as a valid image.
            if (downloaded <= 0 || !temporary.renameTo(target)) {
                temporary.delete();
                throw new IllegalStateException("Falha ao salvar imagem");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The first pass reads only the dimensions. The sample doubles until the longer side divided
     * by it is at most 2048: for 5000 px, 5000 then 2500 then 1250 gives a sample of 4. RGB_565
     * uses two bytes per pixel and drops alpha.
     */
    private Bitmap decodeScaled(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int size = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (size / sample > 2048) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * The manifest is one JSON object keyed by ad id; non-object values, disabled items and items
     * with rejected image URLs are left out. A null or blank body gives an empty list.
     */
    private List<AdItem> parseManifest(String body) {
        List<AdItem> result = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(body == null || body.trim().isEmpty() ? "{}" : body);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject child = object.optJSONObject(key);
                if (child == null) {
                    continue;
                }
                AdItem item = AdItem.fromJson(key, child);
                if (item.enabled && isSafeImageUrl(item.imageUrl)) {
                    result.add(item);
                }
            }
            // The sort runs only after the whole loop, so a list cut short by an exception comes
            // back in key order; equal order values keep their key order.
            Collections.sort(result, (first, second) -> Integer.compare(first.order, second.order));
        } catch (Exception ignored) {
            // Em caso de erro, devolve os itens lidos até o momento.
        }
        return result;
    }

    /**
     * Used both when parsing manifests and before loading an image, so only https URLs below 2048
     * characters ever get through.
     */
    private boolean isSafeImageUrl(String value) {
        return value != null && value.startsWith("https://") && value.length() < 2048;
    }

    /**
     * Matches URLs under the three image folders of the base URL ending in ".json"; downloadImage
     * reads these as JSON with base64 data instead of raw bytes.
     */
    private boolean isDatabaseImageUrl(String value) {
        String baseUrl = AdsCloudConfig.DATABASE_URL.replaceAll("/+$", "");
        return value != null && (value.startsWith(baseUrl + "/adImages/")
                || value.startsWith(baseUrl + "/alarmAdImages/")
                || value.startsWith(baseUrl + "/lunchAdImages/"))
                && value.endsWith(".json");
    }

    /**
     * Closes the given stream when done and decodes the bytes as UTF-8; with a limit of 500,000, a
     * reply of 500,001 bytes throws.
     */
    private String readLimited(InputStream input, int limit) throws Exception {
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = source.read(buffer)) != -1) {
                total += read;
                if (total > limit) {
                    throw new IllegalStateException("Resposta muito grande");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * The 32 digest bytes become 64 lowercase hex characters; %02x prints a negative byte such as
     * -1 as "ff".
     */
    private String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte item : digest) {
            builder.append(String.format("%02x", item));
        }
        return builder.toString();
    }

    /**
     * One copy is shared by every listener of this kind and delivered on the main thread; a
     * listener removing itself during the loop does not disturb it.
     */
    private void notifyListeners(List<AdItem> ads) {
        List<AdItem> snapshot = new ArrayList<>(ads);
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onAdsChanged(snapshot);
            }
        });
    }

    /**
     * Same delivery as notifyListeners, to the alarm listeners.
     */
    private void notifyAlarmListeners(List<AdItem> ads) {
        List<AdItem> snapshot = new ArrayList<>(ads);
        mainHandler.post(() -> {
            for (Listener listener : alarmListeners) {
                listener.onAdsChanged(snapshot);
            }
        });
    }

    /**
     * Same delivery as notifyListeners, to the lunch listeners.
     */
    private void notifyLunchListeners(List<AdItem> ads) {
        List<AdItem> snapshot = new ArrayList<>(ads);
        mainHandler.post(() -> {
            for (Listener listener : lunchListeners) {
                listener.onAdsChanged(snapshot);
            }
        });
    }
}
