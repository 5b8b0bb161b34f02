/*
 * Loops the device's default alarm sound through MediaPlayer with alarm audio attributes. Only one
 * player exists at a time: start stops any previous one, and stop and release free it.
 */
package com.obberex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Plays the system alarm sound in a loop.
 */
public class AlarmTonePlayer {
    private final Context context;
    private MediaPlayer player;

    public AlarmTonePlayer(Context context) {
        // Keeps the application context, so the player does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public void start() {
        stop();
        try {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back from the alarm sound to the ringtone and then to the notification sound
            // when no default is set.
            if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            player = new MediaPlayer();
            player.setDataSource(context, sound);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            player.setAudioAttributes(attributes);
            player.setLooping(true);
            player.setVolume(1f, 1f);
            player.prepare();
            player.start();
        } catch (Exception ex) {
            // Any failure during setup releases the partly built player, so start fails silently
            // with no sound.
            stop();
        }
    }

    public void stop() {
        if (player == null) return;
        try {
            if (player.isPlaying()) player.stop();
        } catch (Exception ignored) {}
        player.release();
        player = null;
    }

    public void release() { stop(); }
}
