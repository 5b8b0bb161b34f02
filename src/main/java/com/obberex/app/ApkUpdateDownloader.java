/*
 * Starts the update download once three gates pass: an allowed URL prefix, install permission, and
 * AppUpdatePreferences accepting the version. It saves the DownloadManager id so
 * ApkDownloadReceiver can match the completion broadcast.
 */
package com.obberex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;

/** Baixa APKs de atualização pelo gerenciador de downloads nativo do Android. */
public final class ApkUpdateDownloader {
    /**
     * Holds "download_id" and "version_code" for the latest enqueued update.
     */
    private static final String PREFS = "download_atualizacao_apk";
    /**
     * Fixed name, so each new download replaces the previous file.
     */
    private static final String FILE_NAME = "agente-de-rotinas-atualizacao.apk";

    private ApkUpdateDownloader() {}

    public static void start(Context context, long versionCode, String url) {
        // Only URLs under one fixed HTTPS download prefix are accepted; null or anything else
        // stops here.
        if (url == null || !url.startsWith("https://rotinas-updates.example/downloads/")) {
            Toast.makeText(context, "Endereço de atualização inválido.", Toast.LENGTH_LONG).show();
            return;
        }
        // On API 26+ the app must be allowed to install packages. The user is sent to that
        // settings page and has to tap Atualizar again afterward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(context, "Autorize o Agente de Rotinas a instalar a atualização e toque novamente em Atualizar.", Toast.LENGTH_LONG).show();
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(settings);
            return;
        }
        // A false result for this version code means the download is not started again.
        if (!AppUpdatePreferences.beginDownload(context, versionCode)) {
            Toast.makeText(context, "Esta versão já está sendo baixada.", Toast.LENGTH_LONG).show();
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            Toast.makeText(context, "Gerenciador de downloads indisponível.", Toast.LENGTH_LONG).show();
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long previous = preferences.getLong("download_id", -1L);
        // Removes the earlier enqueued download and deletes any old file so the new request can
        // write to the same path.
        if (previous >= 0L) manager.remove(previous);
        File destination = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FILE_NAME);
        if (destination.exists()) destination.delete();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("Atualização do Agente de Rotinas");
        request.setDescription("Baixando versão " + versionCode + " com segurança");
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Mobile data is allowed, roaming is not.
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(false);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, FILE_NAME);
        long id = manager.enqueue(request);
        // The receiver ignores broadcasts unless their id equals this stored id.
        preferences.edit().putLong("download_id", id).putLong("version_code", versionCode).apply();
        Toast.makeText(context, "Atualização iniciada. Avisaremos quando estiver pronta para instalar.", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns -1 when no download was ever enqueued.
     */
    public static long expectedDownload(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("download_id", -1L);
    }
}
