/*
 * Throttles the update flow with timestamps and version codes kept in a private preferences file.
 * It decides how often automatic checks run, how often the dialog and the notification reappear
 * for the same version, and how soon the same version's download may start again. The should*
 * methods only read; callers must call the matching mark* method after actually showing something.
 * beginCheck and beginDownload read and record in a single call.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppUpdatePreferences {
    private static final String PREFS = "atualizacoes_aplicativo";
    /**
     * 6 hours in milliseconds (21,600,000).
     */
    private static final long CHECK_INTERVAL =
            6L * 60L * 60L * 1000L;
    /**
     * 24 hours between repeated dialogs for the same version.
     */
    private static final long DIALOG_INTERVAL =
            24L * 60L * 60L * 1000L;
    /**
     * 3 days between repeated notifications for the same version.
     */
    private static final long NOTIFICATION_INTERVAL =
            3L * 24L * 60L * 60L * 1000L;
    /**
     * 30 minutes before the same version's download may start again.
     */
    private static final long DOWNLOAD_GUARD =
            30L * 60L * 1000L;

    private AppUpdatePreferences() {
    }

    public static boolean beginCheck(
            Context context,
            boolean userInitiated
    ) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        long lastCheck = prefs.getLong("last_check", 0L);

        // With no stored check, lastCheck is 0 and the first automatic check passes. After a check
        // at 09:00, an automatic call at 13:00 (4 h) is refused and one at 15:00 proceeds.
        if (!userInitiated
                && now - lastCheck < CHECK_INTERVAL) {
            return false;
        }

        prefs.edit()
                .putLong("last_check", now)
                .apply();
        return true;
    }

    public static boolean shouldShowDialog(
            Context context,
            long versionCode,
            boolean userInitiated
    ) {
        if (userInitiated) {
            return true;
        }

        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        long lastVersion = prefs.getLong(
                "dialog_version",
                0L
        );
        long lastShown = prefs.getLong(
                "dialog_at",
                0L
        );

        // A different version shows at once, while the same version waits 24 h. A stored 0 never
        // matches a valid update, because isValid requires a positive code.
        return lastVersion != versionCode
                || now - lastShown >= DIALOG_INTERVAL;
    }

    public static void markDialogShown(
            Context context,
            long versionCode
    ) {
        prefs(context).edit()
                .putLong("dialog_version", versionCode)
                .putLong("dialog_at", System.currentTimeMillis())
                .apply();
    }

    public static boolean shouldNotify(
            Context context,
            long versionCode
    ) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        long lastVersion = prefs.getLong(
                "notification_version",
                0L
        );
        long lastShown = prefs.getLong(
                "notification_at",
                0L
        );

        // Same rule as the dialog, but with a 3-day wait for a repeat of the same version.
        return lastVersion != versionCode
                || now - lastShown >= NOTIFICATION_INTERVAL;
    }

    public static void markNotified(
            Context context,
            long versionCode
    ) {
        prefs(context).edit()
                .putLong("notification_version", versionCode)
                .putLong("notification_at", System.currentTimeMillis())
                .apply();
    }

    public static boolean beginDownload(
            Context context,
            long versionCode
    ) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        long lastVersion = prefs.getLong(
                "download_version",
                0L
        );
        long lastStarted = prefs.getLong(
                "download_at",
                0L
        );

        // The same version within 30 minutes is refused. A different version is always allowed and
        // replaces the stored guard.
        if (lastVersion == versionCode
                && now - lastStarted < DOWNLOAD_GUARD) {
            return false;
        }

        prefs.edit()
                .putLong("download_version", versionCode)
                .putLong("download_at", now)
                .apply();
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
        );
    }
}
