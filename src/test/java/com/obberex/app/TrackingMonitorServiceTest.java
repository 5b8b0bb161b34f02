/*
 * Tests TrackingMonitorService's arrival detection against a session file that LocalWeb serves.
 * Before each test, a home with a 150 m radius is saved and the service is created and started.
 * poll writes a fix into the served session JSON, advances the main looper 12 seconds so a check
 * runs, and waits for the fetch thread to finish. It then returns TrackingViewerStore.inside. The
 * arrival alert is expected only when a fresh, accurate fix moves from outside to inside.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.json.JSONObject;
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
public class TrackingMonitorServiceTest {
    @Rule public TemporaryFolder web = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    private TrackingMonitorService service;

    @Before
    public void serve() throws Exception {
        LocalWeb.start(web.getRoot());
        TrackingViewerStore.save(context, TrackingViewerActivityTest.QR);
        TrackingViewerStore.saveHome(context, "Ana", "", -23.55, -46.63, 150f);
        service = Robolectric.buildService(TrackingMonitorService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void raisesTheArrivalAlertWhenAFreshFixEntersTheRadius() throws Exception {
        // The home latitude is −23.55. −23.56 is 0.01° or about 1.1 km away, outside 150 m;
        // −23.5505 is about 0.0005 × 111 km ≈ 56 m away, inside.
        assertEquals(0, poll(-23.56, 20, 0));
        assertEquals(1, poll(-23.5505, 20, 0));
        // The alert's full-screen intent is replayed into ArrivalAlertActivity to check its text.
        Notification alert = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(5091);
        Intent open = shadowOf(alert.fullScreenIntent).getSavedIntent();
        ArrivalAlertActivity activity = Robolectric.buildActivity(ArrivalAlertActivity.class, open).setup().get();
        assertNotNull(TrackingViewerActivityTest.find(activity, "Ana chegou em casa."));
    }

    @Test
    public void ignoresTheFirstReadingAndStaleOrInaccurateFixes() throws Exception {
        // The first reading already inside sets the state to 1 but raises no alert, as the final
        // null notification confirms.
        assertEquals(1, poll(-23.5505, 20, 0));
        assertEquals(0, poll(-23.56, 20, 0));
        // A fix 181 s old is treated as stale, and an accuracy of 501 m as too coarse. Both leave
        // the state at 0 from the outside reading.
        assertEquals(0, poll(-23.5505, 20, 181_000));
        assertEquals(0, poll(-23.5505, 501, 0));
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(5091));
    }

    /** Serves a fix at this latitude, lets the next poll fetch it and returns the inside state. */
    private int poll(double lat, double accuracy, long age) throws Exception {
        awaitCheck(); // a check still running would skip the next tick
        // The path holds the session id abc and the token tok from the shared QR link's s and t
        // values.
        File session = new File(web.getRoot(), "tracking-api.example/sessions/abc.json");
        session.getParentFile().mkdirs();
        JSONObject location = new JSONObject().put("lat", lat).put("lon", -46.63)
                .put("accuracy", accuracy).put("receivedAt", System.currentTimeMillis() - age);
        Files.write(session.toPath(), new JSONObject().put("viewerToken", "tok").put("location", location)
                .toString().getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        awaitCheck();
        return TrackingViewerStore.inside(context);
    }

    /** The service fetches on its own thread; waits for its flag to clear. */
    private void awaitCheck() throws Exception {
        // Reads the private flag by reflection, waiting at most 1000 × 10 ms = 10 s for it to
        // clear.
        Field checking = TrackingMonitorService.class.getDeclaredField("checking");
        checking.setAccessible(true);
        for (int i = 0; i < 1000 && checking.getBoolean(service); i++) Thread.sleep(10);
    }
}
