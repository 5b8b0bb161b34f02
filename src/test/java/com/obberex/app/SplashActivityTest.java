/*
 * Checks where SplashActivity leads once its delay ends: ProfileActivity while no profile is
 * saved, and HomeActivity after one is saved. nextScreen builds a fresh splash for each case. It
 * asserts nothing has started at 1749 ms and something has at 1750 ms, which pins the delay to the
 * millisecond.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule public Screens screens = new Screens();

    @Test public void opensProfileOnFirstRunThenHome() {
        assertEquals(ProfileActivity.class.getName(), nextScreen());
        ProfileStore.save(RuntimeEnvironment.getApplication(), new ProfileStore.Profile("Ana", 70, 60, 160));
        assertEquals(HomeActivity.class.getName(), nextScreen());
    }

    private String nextScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // One millisecond short of the delay, so nothing may have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1749));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
