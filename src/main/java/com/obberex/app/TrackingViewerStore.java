/*
 * Keeps the viewer-side state in the "tracking_viewer" preferences: the scanned viewer URL, the
 * home's name, address, coordinates and radius, and the inside/outside flag that
 * TrackingMonitorService reads and updates.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

final class TrackingViewerStore {
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("tracking_viewer", Context.MODE_PRIVATE);
  }
  static String get(Context context) { return prefs(context).getString("url", ""); }
  static void save(Context context, String url) {
    // Clearing first means a new URL discards any home setup and turns home monitoring off.
    prefs(context).edit().clear().putString("url", url).apply();
  }
  static void saveHome(Context context, String name, String address, double lat,
      double lon, float radius) {
    // Doubles are stored as raw long bits because SharedPreferences has no double type. inside is
    // reset to -1 so the monitor records a fresh baseline instead of alerting.
    prefs(context).edit().putString("name", name).putString("address", address)
        .putLong("home_lat", Double.doubleToRawLongBits(lat))
        .putLong("home_lon", Double.doubleToRawLongBits(lon))
        .putFloat("radius", radius).putInt("inside", -1)
        .putBoolean("home_enabled", true).apply();
  }
  static boolean homeEnabled(Context context) {
    // Also requires a saved URL, so clearing the URL alone turns monitoring off.
    return prefs(context).getBoolean("home_enabled", false) && !get(context).isEmpty();
  }
  static String name(Context context) {
    return prefs(context).getString("name", "Usuário acompanhado");
  }
  static String address(Context context) { return prefs(context).getString("address", ""); }
  static double homeLat(Context context) {
    return Double.longBitsToDouble(prefs(context).getLong("home_lat", 0));
  }
  static double homeLon(Context context) {
    return Double.longBitsToDouble(prefs(context).getLong("home_lon", 0));
  }
  /**
   * Defaults to 150 m when no home has been saved.
   */
  static float radius(Context context) { return prefs(context).getFloat("radius", 150f); }
  /**
   * -1 means unknown, 0 outside and 1 inside.
   */
  static int inside(Context context) { return prefs(context).getInt("inside", -1); }
  static void setInside(Context context, boolean value) {
    prefs(context).edit().putInt("inside", value ? 1 : 0).apply();
  }
  static void clear(Context context) {
    context.getSharedPreferences("tracking_viewer", Context.MODE_PRIVATE).edit().clear().apply();
  }
}
