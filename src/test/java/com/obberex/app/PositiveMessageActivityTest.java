/*
 * Tests that the positive message screen shows the passage for the scheduled slot it was opened
 * with. It fetches the references for slots 2 and 0 and checks that they differ. It then opens the
 * activity for slot 2 and waits until slot 2's reference appears as its own line.
 */
package com.obberex.app;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class PositiveMessageActivityTest {
    @Rule public TemporaryFolder web = new TemporaryFolder();

    @Before
    public void serve() throws Exception {
        LocalWeb.start(web.getRoot());
    }

    @Test
    public void aScheduledSlotShowsItsOwnPassage() throws Exception {
        // Fetches slot 2's passage directly, to know the reference the screen must show.
        String third = PositiveMessageRepository.fetchBlocking(RuntimeEnvironment.getApplication(), 2).reference;
        // The two slots' references must differ, or the check below could not tell the slots
        // apart.
        assertNotEquals(PositiveMessageRepository.fetchBlocking(RuntimeEnvironment.getApplication(), 0).reference, third);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositiveMessageActivity.class)
                .putExtra("schedule_slot", 2);
        PositiveMessageActivity activity = Robolectric.buildActivity(PositiveMessageActivity.class, intent).setup().get();
        // Polls for up to 10 seconds, idling the main looper every 50 ms; the surrounding line
        // breaks require the reference to stand alone on its line.
        for (long end = System.currentTimeMillis() + 10_000; !Screens.text(activity).contains("\n" + third + "\n") && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Screens.text(activity), Screens.text(activity).contains("\n" + third + "\n"));
    }
}
