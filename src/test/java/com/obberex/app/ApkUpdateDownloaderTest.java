/*
 * Checks that an update download only starts for a URL on the manifest host. A foreign host must
 * give the invalid-address toast and leave expectedDownload at -1. The expected host must give the
 * started toast and a download id of zero or more.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateDownloaderTest {
    @Test
    public void startDownloadsFromTheManifestHostOnly() {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        ApkUpdateDownloader.start(context, 12, "https://other.example/downloads/agente-12.apk");
        assertEquals("Endereço de atualização inválido.", ShadowToast.getTextOfLatestToast());
        // The rejected URL must leave no recorded download, which expectedDownload reports as -1.
        assertEquals(-1L, ApkUpdateDownloader.expectedDownload(context));
        ApkUpdateDownloader.start(context, 12, "https://rotinas-updates.example/downloads/agente-12.apk");
        assertEquals("Atualização iniciada. Avisaremos quando estiver pronta para instalar.", ShadowToast.getTextOfLatestToast());
        assertTrue(ApkUpdateDownloader.expectedDownload(context) >= 0);
    }
}
