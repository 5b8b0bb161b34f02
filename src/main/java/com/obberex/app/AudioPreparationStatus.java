/*
 * Keeps the progress of the daily audio generation in a private SharedPreferences file, so a
 * screen can read it later, even after the generating service has stopped. start, progress, finish
 * and fail each overwrite the whole record through write with a fresh timestamp. read turns the
 * stored keys back into an immutable Snapshot, with defaults when nothing has been written yet.
 * Writes use apply, so they reach disk asynchronously.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Durable state for background text-to-speech generation.
 */
public final class AudioPreparationStatus {
    private static final String PREFS = "audio_preparation_status";

    /**
     * Immutable copy of one stored record; done counts finished items and itemPercent is the share
     * of the current one.
     */
    public static final class Snapshot {
        public final boolean running;
        public final int done;
        public final int total;
        public final int itemPercent;
        public final String message;
        public final String detail;
        public final long updated;

        Snapshot(
                boolean running,
                int done,
                int total,
                int itemPercent,
                String message,
                String detail,
                long updated
        ) {
            this.running = running;
            this.done = done;
            this.total = total;
            this.itemPercent = itemPercent;
            this.message = message;
            this.detail = detail;
            this.updated = updated;
        }

        /**
         * Same formula as progress: done 2, itemPercent 40, total 5 gives 240 / 5 = 48; total 0
         * (never started or failed) gives 0.
         */
        public int percent() {
            if (total <= 0) return 0;
            return Math.min(100, (done * 100 + itemPercent) / total);
        }
    }

    private AudioPreparationStatus() { }

    /**
     * Resets done and itemPercent; the service calls this once with 0 and again with the real item
     * count.
     */
    public static void start(Context context, int total) {
        write(context, true, 0, total, 0, "Preparando as locuções do dia…",
                "Iniciando o motor de voz");
    }

    public static void progress(
            Context context,
            int done,
            int total,
            String name,
            int itemPercent
    ) {
        // Clamped to 1..100 so a just-started item never reads 0%: -5 becomes 1 and 130 becomes
        // 100.
        int safeItemPercent = Math.max(1, Math.min(100, itemPercent));
        int overallPercent = total <= 0
                ? 0 : Math.min(100, (done * 100 + safeItemPercent) / total);
        // The item ordinal is done + 1 capped at total, so it never reads beyond "total of total".
        write(context, true, done, total, safeItemPercent,
                "Gerando " + name + " — " + safeItemPercent + "%",
                "Locução " + Math.min(done + 1, total) + " de " + total
                        + " • progresso geral " + overallPercent + "%");
    }

    public static void finish(Context context, int total) {
        // Sets done to total and itemPercent to 100, so percent() reports 100.
        write(context, false, total, total, 100,
                "✓ " + total + " locuções realmente prontas",
                "Todos os arquivos de áudio foram verificados • próxima revisão às 00:20");
    }

    public static void fail(Context context, String detail) {
        // Zeroes the counters so percent() reads 0; a null detail gets the retry text.
        write(context, false, 0, 0, 0,
                "Áudios ainda não estão prontos",
                detail == null ? "O aplicativo tentará novamente." : detail);
    }

    private static void write(
            Context context,
            boolean running,
            int done,
            int total,
            int itemPercent,
            String message,
            String detail
    ) {
        // All fields go in one edit, so once applied a reader sees them as one consistent set.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("running", running)
                .putInt("done", done)
                .putInt("total", total)
                .putInt("item_percent", itemPercent)
                .putString("message", message)
                .putString("detail", detail)
                .putLong("updated", System.currentTimeMillis())
                .apply();
    }

    /**
     * An empty file yields not running, zero counts and the idle message.
     */
    public static Snapshot read(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Snapshot(
                preferences.getBoolean("running", false),
                preferences.getInt("done", 0),
                preferences.getInt("total", 0),
                preferences.getInt("item_percent", 0),
                preferences.getString("message", "Locuções serão preparadas em segundo plano"),
                preferences.getString("detail", ""),
                preferences.getLong("updated", 0L)
        );
    }
}
