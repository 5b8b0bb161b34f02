/*
 * Checks that MaleOfflineVoice fails until its voice files are in place and then writes audio. A
 * custom AudioTrack shadow counts the 16-bit samples written and the play calls in static
 * counters. layVoiceFiles creates empty files with the names the voice looks for, and the await
 * helpers poll those counters for up to ten seconds.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioTrack;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MaleOfflineVoiceTest.PcmTrack.class)
public class MaleOfflineVoiceTest {
    /**
     * Robolectric's AudioTrack takes bytes only; this counts the 16-bit samples the voice writes,
     * and the utterances it plays.
     */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        /**
         * Static counters are shared by every use of this shadow in the run, so each test must
         * reset them before it counts.
         */
        static final AtomicInteger samples = new AtomicInteger();
        static final AtomicInteger plays = new AtomicInteger();

        @Implementation
        protected void play() {
            plays.incrementAndGet();
            super.play();
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            samples.addAndGet(size);
            return size;
        }
    }

    /** Lays the files VoicePackageManager.isInstalled and the renderer look for. */
    static void layVoiceFiles(Context context) throws Exception {
        // Files are created empty; only their names and the data directory are laid out.
        File voice = VoicePackageManager.modelDirectory(context);
        new File(voice, "espeak-ng-data").mkdirs();
        for (String name : new String[] {"pt_BR-faber-medium.onnx", "tokens.txt", "MODEL_CARD", ".ready"}) {
            new File(voice, name).createNewFile();
        }
    }

    /**
     * Polls up to 200 rounds of 50 ms, ten seconds in all, and returns the outcome instead of
     * asserting, so the caller decides what a timeout means.
     */
    static boolean awaitSamples() throws InterruptedException {
        for (int i = 0; i < 200 && PcmTrack.samples.get() == 0; i++) Thread.sleep(50);
        return PcmTrack.samples.get() > 0;
    }

    /**
     * Asserts the exact count, so a play call beyond count also fails the test.
     */
    static void awaitPlays(int count) throws InterruptedException {
        for (int i = 0; i < 200 && PcmTrack.plays.get() < count; i++) Thread.sleep(50);
        assertEquals(count, PcmTrack.plays.get());
    }

    @Test
    public void speaksOnlyOnceTheVoiceFilesAreInPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PcmTrack.samples.set(0);
        MaleOfflineVoice.reload(context); // drops an engine another test of this sandbox made
        CountDownLatch failed = new CountDownLatch(1);
        MaleOfflineVoice.speak(context, "Bom dia", 1f, failed::countDown);
        // Before the files exist, the failure callback must fire within ten seconds and no samples
        // may be written.
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertEquals(0, PcmTrack.samples.get());

        layVoiceFiles(context);
        CountDownLatch failedAgain = new CountDownLatch(1);
        MaleOfflineVoice.speak(context, "Bom dia", 1f, failedAgain::countDown);
        // Once the files are laid, samples must arrive and the failure callback must not fire, so
        // the latch count stays at 1.
        assertTrue(awaitSamples());
        assertEquals(1, failedAgain.getCount());
    }
}
