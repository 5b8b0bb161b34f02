/*
 * Persists this device's own sharing pairing in the "live_tracking" preferences: an id, an owner
 * value, a viewer value and an enabled flag, kept apart from the viewer-side store.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Stores the local device's own, persistent live-location pairing. */
final class TrackingSessionStore {
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("live_tracking", Context.MODE_PRIVATE);
  }

  /**
   * Saving a pairing also switches sharing on.
   */
  static void save(Context context, String id, String owner, String viewer) {
    prefs(context).edit().putString("id", id).putString("owner", owner)
        .putString("viewer", viewer).putBoolean("enabled", true).apply();
  }

  static String id(Context context) { return prefs(context).getString("id", ""); }
  static String owner(Context context) { return prefs(context).getString("owner", ""); }
  static String viewer(Context context) { return prefs(context).getString("viewer", ""); }
  /**
   * Paired needs a non-empty id and owner; the viewer value may be empty.
   */
  static boolean paired(Context context) { return !id(context).isEmpty() && !owner(context).isEmpty(); }
  static boolean enabled(Context context) {
    // Returns false whenever the pairing is incomplete, even if the stored flag is true.
    return paired(context) && prefs(context).getBoolean("enabled", false);
  }

  static void setEnabled(Context context, boolean value) {
    prefs(context).edit().putBoolean("enabled", value).apply();
  }

  /**
   * Drops the pairing and the flag together, so paired() and enabled() both return false
   * afterwards.
   */
  static void clear(Context context) { prefs(context).edit().clear().apply(); }
}
