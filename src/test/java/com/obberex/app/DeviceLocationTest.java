/*
 * Drives DeviceLocation.locate through three outcomes. Without permission it must report an error
 * asking for permission. With coarse permission and the network provider on, it must deliver a
 * simulated fix on the main thread. When no fix arrives in time, it must fall back to the last
 * known location. Each call adds one entry to answers, so entries are checked by index.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final DeviceLocation.Callback recorder = new DeviceLocation.Callback() {
        @Override public void onLocation(Location location) {
            // Recording whether delivery ran on the main looper lets the checks below require
            // main-thread callbacks.
            answers.add((Looper.myLooper() == Looper.getMainLooper()) + " " + location.getLatitude());
        }
        @Override public void onError(String message) { answers.add("erro: " + message); }
    };

    @Test
    public void deliversAFreshFixOrTheLastKnownOneOrSaysWhyNot() {
        DeviceLocation.locate(context, recorder);
        // Idling runs anything posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.toString(), answers.get(0).startsWith("erro: Permita"));

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        DeviceLocation.locate(context, recorder);
        shadowOf(Looper.getMainLooper()).idle();
        // The locate call and idle come first, so the fix is simulated only after the request is
        // in place.
        locations.simulateLocation(fix(-22.9));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true -22.9", answers.get(1));

        // No fresh fix arrives: after the wait the last known one is used.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(-23.5));
        DeviceLocation.locate(context, recorder);
        // Idling 21 seconds of looper time lets any pending timeout run; the size check then shows
        // that only the fallback answer was given.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("true -23.5", answers.get(2));
        assertEquals(3, answers.size());
    }

    /**
     * Builds a network-provider location at the given latitude, with a fixed longitude and the
     * current time.
     */
    static Location fix(double latitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-47.0);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
