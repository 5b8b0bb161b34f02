/*
 * Plays a looping ambient track that is synthesized and cached as a WAV file. `start` runs a
 * worker thread that makes sure the file exists, prepares a looping `MediaPlayer` and hands it
 * over under the object's lock. `pause`, `resume`, `isPlaying` and `release` use that same lock.
 * The `released` and `wanted` flags carry calls made during preparation forward: a release frees
 * the new player, and a pause leaves it prepared but silent. Failures post a Toast on the main
 * thread unless the player has been released.
 */
package com.obberex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ReflectionMusicPlayer {
    public enum Style { REFLECTIVE, ESOTERIC }

    /**
     * At 16-bit mono and 24 s this gives 529200 samples, or 1058400 data bytes.
     */
    private static final int SAMPLE_RATE = 22050;
    private static final int TRACK_SECONDS = 24;

    private final Context context;
    private final Style style;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private volatile boolean released;
    private volatile boolean wanted = true;

    public ReflectionMusicPlayer(Context context) {
        this(context, Style.REFLECTIVE);
    }

    public ReflectionMusicPlayer(Context context, Style style) {
        // The application context is kept so that the player does not hold on to an Activity. A
        // null style falls back to REFLECTIVE.
        this.context = context.getApplicationContext();
        this.style = style == null ? Style.REFLECTIVE : style;
    }

    public void start() {
        // Resets both flags so that a player released earlier can be started again.
        released = false;
        wanted = true;
        new Thread(() -> {
            MediaPlayer mp = null;
            try {
                File file = ensureMusicFile();
                // Checked after the possibly slow file generation, so no player is created if
                // `release` was called in the meantime.
                if (released) return;
                mp = new MediaPlayer();
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mp.setDataSource(file.getAbsolutePath());
                mp.setLooping(true);
                float volume = style == Style.ESOTERIC ? .34f : .46f;
                mp.setVolume(volume, volume);
                mp.setOnErrorListener((m, what, extra) -> {
                    notifyFailure();
                    return true;
                });
                mp.prepare();
                // Because `release` takes the same monitor, either it sees this player and frees
                // it, or it has already set `released` and the player is freed here.
                synchronized (this) {
                    if (released) {
                        mp.release();
                        return;
                    }
                    player = mp;
                    // A `pause` made during preparation leaves `wanted` false. The player is then
                    // stored but not started, and `resume` starts it later.
                    if (wanted) player.start();
                }
            } catch (Exception e) {
                // A player that failed before it was handed on is freed here.
                if (mp != null && mp != player) mp.release();
                notifyFailure();
            }
        }, style == Style.ESOTERIC ? "trilha-horoscopo-media" : "trilha-reflexao-media").start();
    }

    public synchronized void pause() {
        wanted = false;
        if (player != null && player.isPlaying()) player.pause();
    }

    public synchronized void resume() {
        wanted = true;
        if (player != null && !player.isPlaying()) player.start();
    }

    public synchronized boolean isWanted() {
        return wanted;
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public synchronized void release() {
        released = true;
        wanted = false;
        if (player == null) return;
        try {
            // `stop` can throw in some player states; the exception is ignored so that the player
            // is still released.
            player.stop();
        } catch (Exception ignored) {
        }
        player.release();
        player = null;
    }

    private File ensureMusicFile() throws IOException {
        String name = style == Style.ESOTERIC ? "agente_trilha_esoterica_v4.wav" : "agente_trilha_reflexiva_v4.wav";
        File out = new File(context.getCacheDir(), name);
        // Counts data bytes only, without the 44-byte header. A cached file shorter than this, for
        // example a partial write, is regenerated.
        int expected = SAMPLE_RATE * 2 * TRACK_SECONDS;
        if (out.isFile() && out.length() >= expected) return out;

        short[] pcm = createAmbientLoop();
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(out, false))) {
            writeAscii(output, "RIFF");
            // The RIFF size is 36 plus the data bytes, which is 1058436 here.
            writeIntLe(output, 36 + pcm.length * 2);
            writeAscii(output, "WAVE");
            writeAscii(output, "fmt ");
            writeIntLe(output, 16);
            writeShortLe(output, 1);
            writeShortLe(output, 1);
            writeIntLe(output, SAMPLE_RATE);
            // Byte rate is rate × 1 channel × 2 bytes = 44100. Block align is 2 and there are 16
            // bits per sample.
            writeIntLe(output, SAMPLE_RATE * 2);
            writeShortLe(output, 2);
            writeShortLe(output, 16);
            writeAscii(output, "data");
            writeIntLe(output, pcm.length * 2);
            for (short sample : pcm) writeShortLe(output, sample);
        }
        return out;
    }

    private short[] createAmbientLoop() {
        double[][] chords;
        if (style == Style.ESOTERIC) {
            chords = new double[][]{
                    {146.83, 220.00, 293.66},
                    {174.61, 261.63, 349.23},
                    {130.81, 196.00, 293.66},
                    {164.81, 246.94, 329.63}
            };
        } else {
            chords = new double[][]{
                    {261.63, 329.63, 392.00},
                    {220.00, 261.63, 329.63},
                    {174.61, 220.00, 261.63},
                    {196.00, 246.94, 293.66}
            };
        }
        int total = SAMPLE_RATE * TRACK_SECONDS;
        short[] pcm = new short[total];
        // Four chords over 24 s means each chord lasts 6 s.
        double chordSeconds = (double) TRACK_SECONDS / chords.length;

        for (int i = 0; i < total; i++) {
            double t = i / (double) SAMPLE_RATE;
            // `min` keeps rounding at the very end from indexing past the last chord.
            int chordIndex = Math.min(chords.length - 1, (int) (t / chordSeconds));
            double local = t - chordIndex * chordSeconds;
            // Each chord fades in and out over 1.1 s. At local 0.55 s, for example, `fadeIn` is
            // 0.5.
            double fadeIn = Math.min(1d, local / 1.1d);
            double fadeOut = Math.min(1d, (chordSeconds - local) / 1.1d);
            double envelope = Math.max(0d, fadeIn * fadeOut);
            double tone = 0d;
            for (double frequency : chords[chordIndex]) {
                tone += Math.sin(2d * Math.PI * frequency * t);
                // Each note also gets an octave below at 0.24 weight. Three notes give a peak of 3
                // × 1.24 = 3.72, so the division below scales the tone to ±1.
                tone += 0.24d * Math.sin(2d * Math.PI * frequency * 0.5d * t);
            }
            tone = tone / 3.72d * envelope;
            // The sparkle is the chord root at twice (REFLECTIVE) or three times (ESOTERIC) its
            // frequency, decaying from the start of each chord.
            double sparkleDecay = Math.exp(-local * (style == Style.ESOTERIC ? 0.95d : 1.45d));
            double sparkle = Math.sin(2d * Math.PI * chords[chordIndex][0] * (style == Style.ESOTERIC ? 3d : 2d) * t) * sparkleDecay * (style == Style.ESOTERIC ? 0.28d : 0.20d);
            if (style == Style.ESOTERIC) {
                double crystalDecay = Math.exp(-local * 1.8d);
                sparkle += 0.08d * Math.sin(2d * Math.PI * 523.25d * t) * crystalDecay;
            }
            // A 1 s fade at both ends of the track makes the samples at t = 0 and t = 24 zero, so
            // the loop seam is silent.
            double fadeTrack = Math.min(1d, t / 1.0d) * Math.min(1d, (TRACK_SECONDS - t) / 1.0d);
            // The worst case is 0.66 + 0.28 + 0.08 = 1.02, which gives about 13260, within 16-bit
            // range. The clamp below still bounds any sample.
            double sample = 13000d * (tone * 0.66d + sparkle) * fadeTrack;
            sample = Math.max(-32768d, Math.min(32767d, sample));
            pcm[i] = (short) sample;
        }
        return pcm;
    }

    private void notifyFailure() {
        // No Toast is shown once the player has been released.
        if (released) return;
        main.post(() -> Toast.makeText(context, "Não foi possível iniciar a música de fundo neste aparelho.", Toast.LENGTH_LONG).show());
    }

    private static void writeAscii(BufferedOutputStream output, String value) throws IOException {
        output.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeIntLe(BufferedOutputStream output, int value) throws IOException {
        // The lowest byte is written first, as the WAV format requires.
        output.write(value & 0xff);
        output.write((value >>> 8) & 0xff);
        output.write((value >>> 16) & 0xff);
        output.write((value >>> 24) & 0xff);
    }

    private static void writeShortLe(BufferedOutputStream output, int value) throws IOException {
        output.write(value & 0xff);
        output.write((value >>> 8) & 0xff);
    }
}
