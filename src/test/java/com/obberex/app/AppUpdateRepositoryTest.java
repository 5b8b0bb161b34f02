/*
 * Serves a temporary folder through LocalWeb and checks how fetchBlocking reads the update
 * manifest. A valid manifest yields the version code, a trimmed version name and a default title.
 * A missing file fails with "Manifesto indisponível", and a download link that is not an APK fails
 * with "Manifesto inválido".
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateRepositoryTest {
    @Rule public TemporaryFolder web = new TemporaryFolder();

    @Before
    public void serve() throws Exception {
        LocalWeb.start(web.getRoot());
    }

    @Test
    public void fetchBlockingReadsTheManifest() throws Exception {
        manifest("{\"versionCode\":12,\"versionName\":\" 2.0 \",\"downloadUrl\":\"https://rotinas-updates.example/downloads/agente-12.apk\"}");
        AppUpdateInfo info = AppUpdateRepository.fetchBlocking();
        assertEquals(12, info.versionCode);
        assertEquals("2.0", info.versionName);
        assertEquals("Nova versão disponível", info.title);
    }

    @Test
    public void fetchBlockingRefusesAMissingOrInvalidManifest() throws Exception {
        // Nothing has been written yet, so this first fetch finds no manifest.
        assertEquals("Manifesto indisponível", assertThrows(IllegalStateException.class, AppUpdateRepository::fetchBlocking).getMessage());
        // The host is the same, but the link ends in .zip, and that is rejected.
        manifest("{\"versionCode\":12,\"versionName\":\"2.0\",\"downloadUrl\":\"https://rotinas-updates.example/downloads/agente-12.zip\"}");
        assertEquals("Manifesto inválido", assertThrows(IllegalStateException.class, AppUpdateRepository::fetchBlocking).getMessage());
    }

    private void manifest(String json) throws Exception {
        // newFolder creates both levels and throws if they already exist, so this helper can run
        // only once per test.
        File app = web.newFolder("rotinas-updates.example", "app");
        Files.write(new File(app, "latest.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
