/*
 * Checks that InstallationReporter.report sends this installation's record, with its id and SDK
 * level, to the database host, which LocalWeb stores as a JSON file named by the installation id.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class InstallationReporterTest {
    @Rule public TemporaryFolder web = new TemporaryFolder();

    @Test
    public void reportPutsTheInstallationIntoTheDatabase() throws Exception {
        LocalWeb.start(web.getRoot());
        Context context = RuntimeEnvironment.getApplication();
        String id = InstallationReporter.installationId(context);
        File record = new File(web.getRoot(), "rotina-database.example/installations/" + id + ".json");
        InstallationReporter.report(context);
        // Waits up to 500 rounds of 10 ms for the record to be written; File.length is also 0
        // while the file does not exist yet.
        for (int i = 0; i < 500 && record.length() == 0; i++) Thread.sleep(10);
        JSONObject installation = new JSONObject(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8));
        assertEquals(id, installation.getString("id"));
        assertEquals(35, installation.getInt("sdk"));
    }
}
