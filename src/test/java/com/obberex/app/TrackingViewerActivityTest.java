/*
 * Tests how TrackingViewerActivity accepts a scanned QR code. A scan result is delivered through
 * the shadow activity as the scanner's result. A link without the token is refused with a toast
 * and nothing is stored. The full link, even wrapped in whitespace, is stored trimmed, and the
 * home setup button then appears. QR and the find helpers are shared with the other tracking
 * tests.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingViewerActivityTest {
    /**
     * The s and t values are the session id and viewer token that TrackingMonitorServiceTest
     * serves.
     */
    static final String QR = "https://viewer.example/acompanhar.html?s=abc&t=tok";

    @Test
    public void acceptsTheViewerQrCodeAndRefusesAnother() {
        TrackingViewerActivity activity = Robolectric.buildActivity(TrackingViewerActivity.class).setup().get();
        find(activity, "ESCANEAR QR CODE").performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The scan button starts the scanner for a result, and its intent is reused as the request
        // both results answer.
        Intent scan = shadow.getNextStartedActivityForResult().intent;

        // This link lacks the t parameter, so it is refused and the stored value stays empty.
        shadow.receiveResult(scan, Activity.RESULT_OK, scanned("https://viewer.example/acompanhar.html?s=abc"));
        assertEquals("Este QR Code não pertence ao acompanhamento do Agente de Rotinas.", ShadowToast.getTextOfLatestToast());
        assertEquals("", TrackingViewerStore.get(activity));

        // The leading space and trailing newline are stripped before storing, as the equality with
        // QR shows.
        shadow.receiveResult(scan, Activity.RESULT_OK, scanned(" " + QR + "\n"));
        assertEquals(QR, TrackingViewerStore.get(activity));
        assertNotNull(find(activity, "CONFIGURAR RESIDÊNCIA"));
    }

    /** The result the scanner returns, as IntentIntegrator.parseActivityResult reads it. */
    private static Intent scanned(String contents) {
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
    }

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Searches depth first for the first TextView whose text equals the given text exactly, or
     * returns null. EditText is a TextView, which lets the other tests find input fields by the
     * text they show.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
