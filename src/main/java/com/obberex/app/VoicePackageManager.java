/*
 * Downloads, verifies and installs a voice model package into app storage on a background thread,
 * reporting through a Listener. install fetches four numbered parts, each retried and
 * size-checked, and joins them into one archive. It checks the archive's SHA-256 against the
 * constant, then unzips into a staging directory that must hold every REQUIRED entry. Only then is
 * staging renamed to the versioned model directory and a ".ready" marker written, and isInstalled
 * needs both. All tasks run on one static executor, so install calls queue rather than overlap,
 * and Listener methods are called on that thread.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class VoicePackageManager {
    public static final String VERSION = "agente-voz-brasileira-faber-full-v2";
    /**
     * Equals the sum of PART_SIZES; it is used for the final length check and as the progress
     * denominator.
     */
    public static final long DOWNLOAD_SIZE = 67_497_642L;
    /**
     * Lowercase hex; install compares it ignoring case.
     */
    public static final String SHA256 = "2c5f18abc65867d5032b0a66126a3a0afdd93af4988c094a43610932e23163e3";
    public static final String URL = "https://voice-downloads.example/voices/"
            + VERSION + ".zip";
    /**
     * Parts are fetched as PART_BASE plus 1 to 4, and each downloaded part must match its size
     * exactly.
     */
    private static final long[] PART_SIZES = {16_874_411L, 16_874_411L, 16_874_410L, 16_874_410L};
    private static final String PART_BASE =
            "https://voice-downloads.example/voice-parts/" + VERSION + ".part";
    /**
     * Entries that must exist in the unpacked package; install checks them after unzip and
     * isInstalled checks them again.
     */
    private static final String[] REQUIRED = {
            "pt_BR-faber-medium.onnx", "tokens.txt", "espeak-ng-data", "MODEL_CARD"
    };
    /**
     * A single thread keeps installs sequential, so the shared archive, staging and temporary part
     * files are never written by two tasks at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface Listener {
        void onProgress(int percent, long done, long total);
        void onReady();
        void onError(String message);
    }

    private VoicePackageManager() {}

    public static File modelDirectory(Context context) {
        // The path includes VERSION, so each version installs into its own directory.
        return new File(context.getFilesDir(), "voice_models/" + VERSION);
    }

    public static boolean isInstalled(Context context) {
        File directory = modelDirectory(context);
        // The marker is created last in install, so a directory left by an interrupted install
        // reads as not installed.
        if (!new File(directory, ".ready").isFile()) return false;
        for (String item : REQUIRED) {
            if (!new File(directory, item).exists()) return false;
        }
        return true;
    }

    /**
     * Quarantines the installed voice once by renaming its ready marker, keeping all model files
     * intact. Completion is remembered in preferences so this runs only a single time.
     */
    public static void disableForStartupRecovery(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("voice_startup_recovery", Context.MODE_PRIVATE);
        if (preferences.getBoolean("neural_quarantine_completed", false)) return;

        File directory = modelDirectory(context);
        File ready = new File(directory, ".ready");
        File disabled = new File(directory, ".disabled-for-recovery");
        // An existing disabled marker means an earlier run already quarantined the voice, so only
        // the flag is recorded.
        if (disabled.isFile()) {
            preferences.edit().putBoolean("neural_quarantine_completed", true).apply();
            return;
        }
        // With no ready marker nothing is renamed, but the run is still recorded as complete
        // below.
        if (ready.isFile()) {
            if (disabled.exists()) disabled.delete();
            ready.renameTo(disabled);
        }
        preferences.edit().putBoolean("neural_quarantine_completed", true).apply();
    }

    public static void install(Context context, Listener listener) {
        // The task keeps the application context rather than the passed one, because it runs later
        // on the executor.
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            File parent = new File(app.getFilesDir(), "voice_models");
            File archive = new File(parent, VERSION + ".download");
            File staging = new File(parent, VERSION + ".installing");
            try {
                parent.mkdirs();
                // Leftovers from a failed earlier install are cleared before anything is unpacked.
                deleteTree(staging);
                download(archive, listener);
                // The hash covers the whole assembled archive; a mismatch aborts before anything
                // is unpacked.
                if (!SHA256.equalsIgnoreCase(hash(archive))) throw new Exception("O arquivo da voz chegou incompleto.");
                staging.mkdirs();
                unzip(archive, staging);
                for (String required : REQUIRED) {
                    if (!new File(staging, required).exists()) {
                        throw new Exception("O pacote da voz não contém " + required + ".");
                    }
                }
                File destination = modelDirectory(app);
                // Any earlier copy of this version is removed before the rename. From here until
                // the marker exists, the voice reads as not installed.
                deleteTree(destination);
                if (!staging.renameTo(destination)) throw new Exception("Não foi possível ativar a nova voz.");
                new File(destination, ".ready").createNewFile();
                // Every other directory under voice_models, such as older versions, is deleted;
                // plain files are left alone.
                File[] old = parent.listFiles();
                if (old != null) {
                    for (File item : old) {
                        if (item.isDirectory() && !item.equals(destination)) deleteTree(item);
                    }
                }
                archive.delete();
                listener.onReady();
            } catch (Throwable error) {
                deleteTree(staging);
                // Uses a generic message when the error carries none.
                listener.onError(error.getMessage() == null ? "Falha ao instalar a voz." : error.getMessage());
            }
        });
    }

    private static void download(File destination, Listener listener) throws Exception {
        // The archive is rebuilt from scratch each time; no earlier bytes are resumed.
        destination.delete();
        long completedBefore = 0L;
        try (FileOutputStream output = new FileOutputStream(destination, false)) {
            for (int partIndex = 0; partIndex < PART_SIZES.length; partIndex++) {
                // One temporary file is reused across parts and attempts. A part is appended to
                // the archive only after downloadPart has confirmed its full size.
                File temporary = new File(destination.getParentFile(), VERSION + ".part-download");
                Exception lastError = null;
                // Each part is retried on its own, up to three attempts.
                for (int attempt = 1; attempt <= 3; attempt++) {
                    temporary.delete();
                    try {
                        downloadPart(partIndex + 1, temporary, PART_SIZES[partIndex],
                                completedBefore, listener);
                        lastError = null;
                        break;
                    } catch (Exception error) {
                        lastError = error;
                    }
                }
                // After three failed attempts, the last error propagates to install, which reports
                // it.
                if (lastError != null) throw lastError;
                try (FileInputStream input = new FileInputStream(temporary)) {
                    byte[] buffer = new byte[128 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
                // completedBefore offsets the progress, so during part 2 the downloaded count
                // starts at 16,874,411.
                completedBefore += PART_SIZES[partIndex];
                temporary.delete();
            }
        }
        // The assembled file must have the full package size before it is used.
        if (destination.length() != DOWNLOAD_SIZE) {
            throw new Exception("Download incompleto. Toque em tentar novamente para continuar.");
        }
    }

    private static void downloadPart(int partNumber, File destination, long expectedSize,
                                     long completedBefore, Listener listener) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PART_BASE + partNumber).openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(60_000);
        // Asks for an uncompressed body, so the bytes received can equal the part size checked at
        // the end.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setUseCaches(false);
        connection.connect();
        // Any status other than 200 fails this attempt, and download retries it.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("Servidor da voz indisponível no bloco " + partNumber + ".");
        }
        try {
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(destination, false)) {
                byte[] buffer = new byte[128 * 1024];
                long downloadedInPart = 0L;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    downloadedInPart += count;
                    long downloaded = completedBefore + downloadedInPart;
                    // Example: 33,748,822 of 67,497,642 bytes gives 50 percent; min caps the value
                    // at 100.
                    listener.onProgress((int) Math.min(100, downloaded * 100 / DOWNLOAD_SIZE),
                            downloaded, DOWNLOAD_SIZE);
                }
            }
        } finally {
            connection.disconnect();
        }
        // Checked after both streams are closed, so the file length is final.
        if (destination.length() != expectedSize) {
            throw new Exception("Bloco " + partNumber + " chegou incompleto.");
        }
    }

    private static void unzip(File archive, File directory) throws Exception {
        // Entries whose canonical path resolves outside staging, such as names containing "../",
        // are rejected. The trailing separator stops a sibling whose name only starts with the
        // same prefix from passing.
        String rootPath = directory.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            byte[] buffer = new byte[128 * 1024];
            while ((entry = zip.getNextEntry()) != null) {
                File output = new File(directory, entry.getName());
                if (!output.getCanonicalPath().startsWith(rootPath)) throw new SecurityException("Pacote inválido.");
                if (entry.isDirectory()) {
                    output.mkdirs();
                } else {
                    // Parent directories are created for file entries that come without their own
                    // directory entries.
                    if (output.getParentFile() != null) output.getParentFile().mkdirs();
                    try (FileOutputStream stream = new FileOutputStream(output)) {
                        int count;
                        while ((count = zip.read(buffer)) != -1) stream.write(buffer, 0, count);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[128 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder result = new StringBuilder();
        // Two lowercase hex digits per byte, 64 characters in all for SHA-256, which makes it
        // comparable with the constant.
        for (byte item : digest.digest()) result.append(String.format(Locale.US, "%02x", item));
        return result.toString();
    }

    private static void deleteTree(File file) {
        // Depth-first: children are deleted before their directory, because File.delete cannot
        // remove a non-empty directory. Failed deletes are not reported.
        if (!file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
