/*
 * Each play call first runs stop, so at most one track and one focus request exist at a time. The
 * cue is built fully in memory, written once to the track, then started. stop is posted on the
 * main looper 1.7 s after playback starts and is also called on every failure path, so the track
 * is released and focus abandoned in each case. Focus is held with a listener that ignores
 * changes.
 */
package com.obberex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Synthesizes a short intro cue and plays it through a static PCM track,
 * holding transient audio focus while it plays.
 */
public class SplashSoundPlayer {
    /**
     * At this rate the 1.45 s cue is 63,945 samples.
     */
    private static final int SAMPLE_RATE = 44_100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioManager audioManager;
    /**
     * The same instance goes to the request and to the pre-O abandon call, so the abandon matches
     * the request; focus changes do not affect playback.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> { };
    private AudioTrack track;
    private AudioFocusRequest focusRequest;

    public SplashSoundPlayer(Context context) {
        audioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    public void play() {
        // Releases any earlier track and cancels its pending timed stop before building a new one.
        stop();
        short[] samples = createSound();
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            requestAudioFocus(attributes);

            // Static mode needs the whole clip in the buffer: 63,945 samples × 2 bytes = 127,890
            // bytes, unless the platform minimum is larger.
            int requiredBuffer = Math.max(samples.length * 2,
                    AudioTrack.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT));
            track = new AudioTrack.Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(requiredBuffer)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            // Focus has already been requested here, so stop both releases the track and abandons
            // focus.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                stop();
                return;
            }
            // In static mode the data must be written before play(); a zero or negative result
            // means nothing usable was written.
            if (track.write(samples, 0, samples.length, AudioTrack.WRITE_BLOCKING) > 0) {
                track.setVolume(0.90f);
                track.play();
                // 1.7 s leaves 250 ms past the 1.45 s clip before the track is released.
                handler.postDelayed(this::stop, 1_700);
            } else {
                stop();
            }
        } catch (Exception ignored) {
            // Any failure from the builders, write or play ends in the same cleanup.
            stop();
        }
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        // The field is cleared first, so a later stop sees no track.
        AudioTrack current = track;
        track = null;
        if (current != null) {
            // stop() can throw on a track that never initialised; release still runs.
            try { current.stop(); } catch (Exception ignored) { }
            current.release();
        }
        abandonAudioFocus();
    }

    private void requestAudioFocus(AudioAttributes attributes) {
        if (audioManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // MAY_DUCK lets other audio keep playing at a lower volume.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    private void abandonAudioFocus() {
        if (audioManager == null) {
            return;
        }
        // With no stored request, this falls back to the listener-based abandon call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * The sweep rises from 185 Hz at 0 s to 575 Hz at 0.72 s. Its sine envelope peaks at 0.36 s
     * and returns to 0 at 0.72 s, and a weaker partial sits at 2.01 times the sweep.
     */
    private short[] createSound() {
        double duration = 1.45;
        int sampleCount = (int) (SAMPLE_RATE * duration);
        short[] output = new short[sampleCount];
        for (int index = 0; index < sampleCount; index++) {
            double seconds = index / (double) SAMPLE_RATE;
            double sample = 0.0;
            if (seconds < 0.72) {
                double envelope = Math.sin(Math.PI * seconds / 0.72);
                double sweep = 185.0 + (seconds / 0.72) * 390.0;
                sample += envelope * 0.240 * Math.sin(2.0 * Math.PI * sweep * seconds);
                sample += envelope * 0.055 * Math.sin(2.0 * Math.PI * sweep * 2.01 * seconds);
            }
            // Bells start at 0.18, 0.46, 0.74 and 1.02 s. The last one ends at 1.36 s, inside the
            // 1.45 s clip.
            sample += bell(seconds, 0.18, 523.25, 0.480, 0.300);
            sample += bell(seconds, 0.46, 659.25, 0.500, 0.280);
            sample += bell(seconds, 0.74, 783.99, 0.540, 0.250);
            sample += bell(seconds, 1.02, 1046.50, 0.340, 0.180);
            // The summed parts can exceed ±1, so clamping keeps the product within short range:
            // 1.0 becomes 32767.
            sample = Math.max(-1.0, Math.min(1.0, sample));
            output[index] = (short) (sample * Short.MAX_VALUE);
        }
        return output;
    }

    /**
     * Returns 0 outside onset to onset + length. The decay reaches e^-5.3, about 0.005, at the
     * end, and a 0.28 partial at 2.01 times the frequency is added to the fundamental.
     */
    private double bell(double time, double onset, double frequency,
                        double length, double gain) {
        double local = time - onset;
        if (local < 0.0 || local > length) {
            return 0.0;
        }
        // The attack is a linear 25 ms rise; for example, 12.5 ms in gives 0.5.
        double attack = Math.min(1.0, local / 0.025);
        double decay = Math.exp(-5.30 * local / length);
        double angular = 2.0 * Math.PI * frequency;
        double first = Math.sin(angular * local);
        double shimmer = 0.28 * Math.sin(angular * 2.01 * local);
        return gain * attack * decay * (first + shimmer);
    }
}
