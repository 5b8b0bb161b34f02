/*
 * Opens the celebration screen with voice files in place and the PCM track shadow installed. The
 * test waits until audio samples have been written, then taps the page's last button, labelled
 * FECHAR, and expects the activity to finish.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MaleOfflineVoiceTest.PcmTrack.class)
public class CompletionCelebrationActivityTest {
    @Test
    public void speaksItsMessageAndClosesWithItsButton() throws Exception {
        MaleOfflineVoiceTest.layVoiceFiles(RuntimeEnvironment.getApplication());
        // The shared sample counter is reset so awaitSamples detects output from this screen
        // rather than from an earlier test.
        MaleOfflineVoiceTest.PcmTrack.samples.set(0);
        CompletionCelebrationActivity activity = Robolectric.buildActivity(CompletionCelebrationActivity.class).setup().get();
        assertTrue(MaleOfflineVoiceTest.awaitSamples());

        ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout page = (LinearLayout) content.getChildAt(0);
        // The close button is found by position, as the root layout's last child, so adding a view
        // after it would break this lookup.
        Button close = (Button) page.getChildAt(page.getChildCount() - 1);
        assertEquals("FECHAR", close.getText().toString());
        close.performClick();
        assertTrue(activity.isFinishing());
    }
}
