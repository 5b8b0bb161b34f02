/*
 * Runs a foreground service that, every 12 seconds while a home is configured, fetches the tracked
 * user's latest location from the tracking API and posts a full-screen arrival alert when that
 * user enters the home radius. A main-looper Handler drives the poll Runnable, which hands each
 * network check to a background thread guarded by a busy flag. The session and viewer ids come
 * from the viewer URL saved in TrackingViewerStore, and the inside/outside state is kept there
 * too, so it survives service restarts. onCreate must create the notification channels before
 * startForeground posts the ongoing notification.
 */
package com.obberex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TrackingMonitorService extends Service {
  private static final String CHANNEL = "arrival_monitor";
  private static final String ALERT_CHANNEL = "arrival_alert";
  /**
   * The handler runs on the main looper, so the poll runnable and its rescheduling run on the UI
   * thread; only check() starts a worker thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Each run checks that home monitoring is still enabled, starts a check and reposts itself 12000
   * ms later. The chain ends only when monitoring is disabled or its callbacks are removed.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (!TrackingViewerStore.homeEnabled(TrackingMonitorService.this)) {
        // Returning without reposting ends the loop once the home setting or the viewer URL has
        // been cleared.
        stopSelf();
        return;
      }
      check();
      handler.postDelayed(this, 12000L);
    }
  };
  /**
   * Set on the main thread before a worker starts and cleared in that worker's finally block. A
   * slow request (up to 9 s connect plus 9 s read) therefore makes later polls skip, instead of
   * stacking threads.
   */
  private boolean checking;

  @Override public void onCreate() {
    super.onCreate();
    channels();
    // The channels are created first because on Android O and later the ongoing notification is
    // built for the monitor channel.
    startForeground(5090, ongoing());
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The STOP action comes from the PARAR button's PendingIntent built in ongoing().
    if (intent != null && "STOP".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Removing before posting keeps a single poll chain even when onStartCommand is called again,
    // for example on each resume of the viewer activity.
    handler.removeCallbacks(poll);
    handler.post(poll);
    // START_STICKY lets the system restart the service after it is killed. The restart can deliver
    // a null intent, which the null check above lets through to polling.
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private void check() {
    // Skips this poll while an earlier check is still running.
    if (checking) return;
    checking = true;
    new Thread(() -> {
      try {
        Uri uri = Uri.parse(TrackingViewerStore.get(this));
        String sessionId = uri.getQueryParameter("s");
        String viewer = uri.getQueryParameter("t");
        // Missing parameters end the check quietly, and the finally block still clears the busy
        // flag.
        if (sessionId == null || viewer == null) return;
        URL url = new URL("https://tracking-api.example/tracking/location?s="
            + URLEncoder.encode(sessionId, "UTF-8") + "&t=" + URLEncoder.encode(viewer, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(9000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          connection.disconnect();
          return;
        }
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            connection.getInputStream(), StandardCharsets.UTF_8))) {
          String line;
          while ((line = reader.readLine()) != null) response.append(line);
        }
        connection.disconnect();
        JSONObject root = new JSONObject(response.toString());
        JSONObject locationData = root.optJSONObject("location");
        if (locationData == null) return;
        long receivedAt = locationData.optLong("receivedAt", 0L);
        // Fixes without a timestamp, or older than 180000 ms (3 minutes) by this device's clock,
        // are ignored. receivedAt is therefore read as epoch milliseconds.
        if (receivedAt <= 0L || System.currentTimeMillis() - receivedAt > 180000L) return;
        float accuracy = (float) locationData.optDouble("accuracy", 9999);
        float radius = TrackingViewerStore.radius(this);
        // The limit is the larger of 500 m and three times the radius. With the default 150 m
        // radius, 450 < 500, so fixes worse than 500 m are dropped; a 300 m radius allows up to
        // 900 m. A missing accuracy defaults to 9999 and passes only when the radius is above
        // about 3333 m.
        if (accuracy > Math.max(500f, radius * 3f)) return;
        float[] results = new float[1];
        Location.distanceBetween(locationData.getDouble("lat"), locationData.getDouble("lon"),
            TrackingViewerStore.homeLat(this), TrackingViewerStore.homeLon(this), results);
        // results[0] is the distance in metres between the reported point and the saved home.
        boolean insideNow = results[0] <= radius;
        int previous = TrackingViewerStore.inside(this);
        // -1 means no baseline yet (after a new home setup or a clear). The first fix only records
        // the state, so a user already at home when monitoring starts does not raise an alert.
        if (previous < 0) {
          TrackingViewerStore.setInside(this, insideNow);
          return;
        }
        // Leaving only counts beyond the radius plus a margin, so the state does not flicker at the edge.
        if (previous == 0 && insideNow) {
          TrackingViewerStore.setInside(this, true);
          showArrival();
        } else if (previous == 1 && results[0] > radius + Math.max(50f, radius * .35f)) {
          TrackingViewerStore.setInside(this, false);
        }
      } catch (Exception ignored) {
      } finally {
        // Runs on every exit from the try block, including the early returns and any swallowed
        // exception, so the next poll can check again.
        checking = false;
      }
    }).start();
  }

  private Notification ongoing() {
    // Tapping the notification opens the viewer activity, and the PARAR action sends STOP back to
    // this service. Request codes 7 and 8 keep the two PendingIntents distinct.
    PendingIntent open = PendingIntent.getActivity(this, 7,
        new Intent(this, TrackingViewerActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop = PendingIntent.getService(this, 8,
        new Intent(this, TrackingMonitorService.class).setAction("STOP"),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The channel-aware builder is used only on Android O and later, where notification channels
    // exist.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    return builder.setSmallIcon(R.drawable.assistente_icon)
        .setContentTitle("Chegada em casa ativada")
        .setContentText("Monitorando " + TrackingViewerStore.name(this)
            + " • " + TrackingViewerStore.radius(this) + " m")
        .setContentIntent(open).setOngoing(true).setPriority(Notification.PRIORITY_LOW)
        .addAction(new Notification.Action.Builder(0, "PARAR", stop).build()).build();
  }

  /**
   * Posted under id 5091, separate from the foreground id 5090, so a new arrival replaces an
   * earlier alert instead of stacking. Its full-screen intent opens ArrivalAlertActivity with the
   * tracked name and the viewer URL.
   */
  private void showArrival() {
    String name = TrackingViewerStore.name(this);
    Intent fullScreen = new Intent(this, ArrivalAlertActivity.class)
        .putExtra("name", name)
        .putExtra("url", TrackingViewerStore.get(this))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pending = PendingIntent.getActivity(this, 91, fullScreen,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, ALERT_CHANNEL) : new Notification.Builder(this);
    Notification notification = builder
        .setSmallIcon(R.drawable.assistente_icon)
        .setContentTitle("Atenção: " + name + " chegou em casa")
        .setContentText("Toque para conferir a localização no mapa.")
        .setCategory(Notification.CATEGORY_ALARM)
        .setPriority(Notification.PRIORITY_MAX)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .setContentIntent(pending)
        .setFullScreenIntent(pending, true)
        .build();
    getSystemService(NotificationManager.class).notify(5091, notification);
  }

  private void channels() {
    // Channels exist only from Android O onward. Registering an existing channel id again does not
    // reset importance settings the user has changed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    NotificationChannel monitor = new NotificationChannel(CHANNEL,
        "Monitoramento de chegada", NotificationManager.IMPORTANCE_LOW);
    monitor.setDescription("Mantém o acompanhamento da residência ativo.");
    manager.createNotificationChannel(monitor);
    NotificationChannel alert = new NotificationChannel(ALERT_CHANNEL,
        "Chegada na residência", NotificationManager.IMPORTANCE_HIGH);
    alert.setDescription("Mostra a chegada do usuário acompanhado.");
    // The alert channel plays no sound but vibrates and shows fully on the lock screen.
    alert.setSound(null, null);
    alert.enableVibration(true);
    alert.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    manager.createNotificationChannel(alert);
  }

  @Override public void onDestroy() {
    // Removes the pending poll, which would otherwise keep running on the main looper after the
    // service is destroyed.
    handler.removeCallbacks(poll);
    super.onDestroy();
  }
}
