/*
 * Tests TrackingHomeActivity, where this phone saves its own location as the tracked person's
 * home. The first test starts at TrackingViewerActivity's configure button and opens the home
 * screen, where it fills in a name and radius and feeds a simulated network fix. It then checks
 * that the screen finishes, that TrackingViewerStore holds the name, coordinates and radius, and
 * that resuming the viewer starts TrackingMonitorService. The second test begins with a saved home
 * and shows that a blank radius or denied location permission leaves that home unchanged. Both
 * tests store the tracking QR link from TrackingViewerActivityTest first.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TrackingHomeActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void savesThisPhonesLocationAsTheHomeAndTheViewerStartsTheMonitor() {
        // A stored QR link is what makes the viewer show the configure button, as
        // TrackingViewerActivityTest shows.
        TrackingViewerStore.save(context, TrackingViewerActivityTest.QR);
        ActivityController<TrackingViewerActivity> viewer = Robolectric.buildActivity(TrackingViewerActivity.class).setup();
        TrackingViewerActivityTest.find(viewer.get(), "CONFIGURAR RESIDÊNCIA").performClick();
        Intent open = shadowOf(viewer.get()).getNextStartedActivity();
        assertEquals(TrackingHomeActivity.class.getName(), open.getComponent().getClassName());
        // The viewer is paused and stopped so that the later restart and resume replay it
        // returning to the foreground.
        viewer.pause().stop();

        // Coarse location is granted and the network provider enabled, so the save can go ahead
        // without a permission prompt.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TrackingHomeActivity home = Robolectric.buildActivity(TrackingHomeActivity.class, open).setup().get();
        ((EditText) TrackingViewerActivityTest.find(home, "Usuário acompanhado")).setText("Ana");
        ((EditText) TrackingViewerActivityTest.find(home, "150")).setText("200");
        TrackingViewerActivityTest.find(home, "SALVAR LOCALIZAÇÃO ATUAL").performClick();
        // Runs the work the click posted to the main thread before the fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-23.55);
        fix.setLongitude(-46.63);
        shadowOf(manager).simulateLocation(fix);
        // Idles again so the main thread handles what the fix triggered before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        // The screen finishes only after the save, so isFinishing shows that the save completed.
        assertTrue(home.isFinishing());
        assertTrue(TrackingViewerStore.homeEnabled(context));
        assertEquals("Ana", TrackingViewerStore.name(context));
        // A delta of 0 requires the fix's coordinates to be stored exactly.
        assertEquals(-23.55, TrackingViewerStore.homeLat(context), 0);
        assertEquals(-46.63, TrackingViewerStore.homeLon(context), 0);
        assertEquals(200f, TrackingViewerStore.radius(context), 0);

        // Returning to the viewer once a home is enabled starts the monitor, and the button text
        // changes from configure to change.
        viewer.restart().resume();
        Intent monitor = shadowOf(context).getNextStartedService();
        assertEquals(TrackingMonitorService.class.getName(), monitor.getComponent().getClassName());
        assertNotNull(TrackingViewerActivityTest.find(viewer.get(), "ALTERAR RESIDÊNCIA"));
    }

    @Test
    public void aBlankRadiusOrALocationErrorSavesNothing() {
        TrackingViewerStore.save(context, TrackingViewerActivityTest.QR);
        // The saved home prefills the form, which the following lookups find by exact text.
        TrackingViewerStore.saveHome(context, "Ana", "Rua das Flores, 10", -23.55, -46.63, 200f);
        TrackingHomeActivity home = Robolectric.buildActivity(TrackingHomeActivity.class).setup().get();
        assertNotNull(TrackingViewerActivityTest.find(home, "Ana"));
        assertNotNull(TrackingViewerActivityTest.find(home, "Rua das Flores, 10"));
        // The radius field is found by its prefilled text: the saved 200f is shown as "200".
        EditText radius = (EditText) TrackingViewerActivityTest.find(home, "200");
        ShadowActivity shadow = shadowOf(home);

        radius.setText("");
        TrackingViewerActivityTest.find(home, "SALVAR LOCALIZAÇÃO ATUAL").performClick();
        // A blank radius is rejected as a field error before any permission is requested.
        assertEquals("Informe o raio em metros.", radius.getError().toString());
        assertNull(shadow.getLastRequestedPermission());

        radius.setText("300");
        TrackingViewerActivityTest.find(home, "SALVAR LOCALIZAÇÃO ATUAL").performClick();
        // With a valid radius the screen asks for permission; every requested permission is
        // answered as denied.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // After the denial the screen stays open with a message, and the stored radius and
        // latitude keep their saved values.
        assertNotNull(TrackingViewerActivityTest.find(home, "Permita o acesso à localização para saber onde você está."));
        assertFalse(home.isFinishing());
        assertEquals(200f, TrackingViewerStore.radius(context), 0);
        assertEquals(-23.55, TrackingViewerStore.homeLat(context), 0);
    }
}
