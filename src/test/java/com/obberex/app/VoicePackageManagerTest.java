/*
 * Checks that install reports an error and leaves the voice uninstalled when the parts it
 * downloads are files of set length whose bytes were never written. LocalWeb serves the temporary
 * folder, and a listener puts either "ready" or the error message on a queue. The test then waits
 * for that one outcome and checks both the message and isInstalled.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class VoicePackageManagerTest {
    @Rule public TemporaryFolder web = new TemporaryFolder();

    @Test
    public void installRefusesAnArchiveWhoseHashDiffers() throws Exception {
        LocalWeb.start(web.getRoot());
        File parts = web.newFolder("voice-downloads.example", "voice-parts");
        long[] sizes = {16_874_411L, 16_874_411L, 16_874_410L, 16_874_410L};
        for (int i = 0; i < sizes.length; i++) {
            // Parts are named VERSION.part1 to .part4 under voice-downloads.example/voice-parts,
            // where LocalWeb answers https requests for that host.
            try (RandomAccessFile part = new RandomAccessFile(new File(parts, VoicePackageManager.VERSION + ".part" + (i + 1)), "rw")) {
                part.setLength(sizes[i]);
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        VoicePackageManager.install(context, new VoicePackageManager.Listener() {
            @Override public void onProgress(int percent, long done, long total) { }
            @Override public void onReady() { outcome.add("ready"); }
            @Override public void onError(String message) { outcome.add(message); }
        });
        // poll gives null after 60 seconds, so a hung install fails here instead of blocking the
        // run.
        assertEquals("O arquivo da voz chegou incompleto.", outcome.poll(60, TimeUnit.SECONDS));
        assertFalse(VoicePackageManager.isInstalled(context));
    }
}
