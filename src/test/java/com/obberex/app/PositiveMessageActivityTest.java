package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
        String third = PositiveMessageRepository.fetchBlocking(RuntimeEnvironment.getApplication(), 2).reference;
        assertNotEquals(PositiveMessageRepository.fetchBlocking(RuntimeEnvironment.getApplication(), 0).reference, third);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositiveMessageActivity.class)
                .putExtra("schedule_slot", 2);
        PositiveMessageActivity activity = Robolectric.buildActivity(PositiveMessageActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        for (long end = System.currentTimeMillis() + 10_000; !contains(root, third) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, contains(root, third));
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
