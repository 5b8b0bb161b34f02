/*
 * Runs an update check on behalf of an Activity. A throttle in AppUpdatePreferences decides
 * whether to check at all. AppUpdateRepository then fetches the manifest off the main thread and
 * calls back on it. A strictly newer version is offered in a dialog whose button starts the APK
 * download. Automatic checks obey both the check interval and the dialog interval, while
 * user-initiated checks skip both. showWhenCurrent decides whether "already current" and failure
 * outcomes appear as toasts.
 */
package com.obberex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public final class AppUpdateChecker {
    private AppUpdateChecker() {
    }

    public static void check(Activity activity, boolean userInitiated, boolean showWhenCurrent) {
        // beginCheck records the check time when it allows the check, so an automatic check
        // started now blocks further automatic checks for the interval even if the fetch then
        // fails.
        if (!AppUpdatePreferences.beginCheck(activity, userInitiated)) {
            return;
        }

        AppUpdateRepository.fetchAsync(activity, new AppUpdateRepository.Callback() {
            @Override
            public void onResult(AppUpdateInfo info, long currentVersionCode) {
                // The result arrives later on the main thread; if the activity has finished in the
                // meantime, nothing is shown on it.
                if (!isUsable(activity)) {
                    return;
                }
                // Equal version codes count as current; only a strictly higher code reaches the
                // dialog.
                if (info.versionCode <= currentVersionCode) {
                    if (showWhenCurrent) {
                        Toast.makeText(
                                activity,
                                "Você já está usando a versão mais recente.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    return;
                }
                if (!AppUpdatePreferences.shouldShowDialog(
                        activity,
                        info.versionCode,
                        userInitiated
                )) {
                    return;
                }
                // Recorded before showing, so the dialog throttle counts this display.
                AppUpdatePreferences.markDialogShown(
                        activity,
                        info.versionCode
                );
                showDialog(activity, info);
            }

            @Override
            public void onError() {
                if (showWhenCurrent && isUsable(activity)) {
                    Toast.makeText(
                            activity,
                            "Não foi possível verificar atualizações agora.",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });
    }

    private static void showDialog(
            Activity activity,
            AppUpdateInfo info
    ) {
        String title = info.title.isEmpty()
                ? "Nova versão disponível"
                : info.title;
        String message = "Versão " + info.versionName
                + " disponível.\n\n" + info.message;

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("ATUALIZAR AGORA", (clickedDialog, which) ->
                        openDownload(
                                activity,
                                info.versionCode,
                                info.downloadUrl
                        )
                )
                .setNegativeButton(
                        info.mandatory ? "FECHAR" : "LEMBRAR DEPOIS",
                        null
                )
                .create();
        // A mandatory update cannot be dismissed by an outside tap or the back key; only its
        // buttons close it.
        dialog.setCanceledOnTouchOutside(!info.mandatory);
        dialog.setCancelable(!info.mandatory);
        dialog.show();
    }

    /**
     * Public so that other screens can start the same download path used by the dialog's button.
     */
    public static void openDownload(
            Context context,
            long versionCode,
            String downloadUrl
    ) {
        ApkUpdateDownloader.start(
                context,
                versionCode,
                downloadUrl
        );
    }

    private static boolean isUsable(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
