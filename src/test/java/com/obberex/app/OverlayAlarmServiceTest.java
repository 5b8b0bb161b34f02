/*
 * Tests the on-screen reminder service that floats above other apps. Each test starts the service
 * with a dose or birthday intent. It taps a button in the overlay and checks the result. The
 * results checked are medication history, stock, messages in the local server's outbox, follow-up
 * alarms, the hand-off to the alarm activity's camera, and voice playback and listening. The
 * helpers at the end build intents, start the service, find the overlay views and tap buttons by
 * label.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class OverlayAlarmServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set per test in setUp, after the local server is running.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        LocalWeb.start(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        // Prepares the shared reminder state these tests use, including item 102.
        ReminderTests.prepare(app);
        // Grants the draw-over-other-apps permission so the service can add its overlay window.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void takenDoseRecordsHistoryStockAndLowStockMessage() throws Exception {
        OverlayAlarmService service = start(dose(1000L));
        tap(service, "JÁ TOMEI");
        assertEquals("taken", MedicationHistoryStore.newestFirst(app).get(0).status);
        // One "taken" answer leaves item 102 with 2 units in stock.
        assertEquals(2, RoutineStore.findById(app, 102).stockUnits);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Confirming a dose stops the service and removes every overlay view.
        assertTrue(overlays(service).isEmpty());
        // The stock left triggers a low-stock message reporting 2 remaining.
        assertTrue(ReminderTests.outbox(folder.getRoot(), "low_stock").contains("\"remaining\":2"));
    }

    @Test
    public void duplicateGuardSnoozeAndNotTaken() throws Exception {
        // A taken dose at 1000 makes the next confirmation, at 2000, look like a duplicate.
        MedicationHistoryStore.record(app, 102, 1000L, "Tomar medicamento", "", "taken", 0);
        OverlayAlarmService other = start(dose(2000L));
        tap(other, "JÁ TOMEI");
        // The first tap only warns with a toast and records nothing, so the history still holds
        // one entry.
        assertEquals("Possível dose duplicada. Confirme novamente somente se tomou outra dose.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MedicationHistoryStore.newestFirst(app).size());
        // A second tap on the same overlay confirms and records the dose.
        tap(other, "JÁ TOMEI");
        assertEquals(2, MedicationHistoryStore.newestFirst(app).size());

        long before = System.currentTimeMillis();
        tap(start(dose(3000L)), "ADIAR 10 MIN");
        assertEquals("snoozed", MedicationHistoryStore.newestFirst(app).get(0).status);
        // Snoozing arms an alarm at least 600_000 ms, that is 10 minutes, after the tap.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime >= before + 600_000L);

        tap(start(dose(4000L)), "NÃO TOMEI");
        assertEquals("skipped", MedicationHistoryStore.newestFirst(app).get(0).status);
        // "NÃO TOMEI" records a skip and sends a missed-dose message that carries the dose's
        // scheduled time.
        assertTrue(ReminderTests.outbox(folder.getRoot(), "missed_dose").contains("\"scheduledAt\":4000"));
    }

    @Test
    public void birthdaySnoozesThroughBirthdayScheduler() {
        // A birthday reminder carries no scheduled time and is flagged with is_birthday.
        tap(start(new Intent(app, OverlayAlarmService.class).putExtra("item_id", 7)
                .putExtra("title", "Hora de dar os parabéns a Maria").putExtra("is_birthday", true)), "ADIAR 10 MIN");
        // The snooze alarm's PendingIntent targets BirthdayScheduler with the same item id, and no
        // medication history is written.
        Intent fired = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(BirthdayScheduler.class.getName(), fired.getComponent().getClassName());
        assertEquals(7, fired.getIntExtra("item_id", -1));
        assertTrue(MedicationHistoryStore.newestFirst(app).isEmpty());
    }

    @Test
    public void photoDoseIsHandedToTheAlarmScreenCamera() {
        // Sets the dose to require a photo; with the camera permission granted the overlay shows a
        // camera button in place of "NÃO TOMEI".
        ReminderTests.requirePhoto(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        OverlayAlarmService service = start(dose(1000L));
        assertTrue(ReminderTests.find(overlays(service).get(0), "NÃO TOMEI") == null);
        tap(service, "📷 CONFIRMAR DOSE");
        // The camera button opens AlarmActivity and asks it to start photo confirmation; nothing
        // is recorded until the photo step.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("open_photo_confirmation", false));
        assertTrue(MedicationHistoryStore.newestFirst(app).isEmpty());

        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
        // Opened with that intent, the alarm screen launches the image capture action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(alarm).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void listensAfterTheNaturalVoiceSpeaks() throws Exception {
        // With voice files in place and a speech recognizer available, listening starts once the
        // spoken reminder ends.
        MaleOfflineVoiceTest.layVoiceFiles(app);
        ReminderTests.offerRecognizer(app);
        start(dose(1000L));
        // Advances the main looper clock by one second so the playback completion and the
        // recognizer start can run.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }

    @Test
    @Config(shadows = MaleOfflineVoiceTest.PcmTrack.class)
    public void speaksAgainWhereNoRecognizerListens() throws Exception {
        MaleOfflineVoiceTest.layVoiceFiles(app);
        MaleOfflineVoiceTest.PcmTrack.plays.set(0);
        start(dose(1000L));
        MaleOfflineVoiceTest.awaitPlays(1);
        // With no recognizer offered, advancing 7150 ms brings a second playback of the reminder.
        ShadowLooper.idleMainLooper(7150, TimeUnit.MILLISECONDS);
        MaleOfflineVoiceTest.awaitPlays(2);
    }

    /**
     * Dose intent for item 102; the scheduled time identifies which occurrence the answers belong
     * to.
     */
    private Intent dose(long scheduledAt) {
        return new Intent(app, OverlayAlarmService.class).putExtra("item_id", 102)
                .putExtra("title", "Tomar medicamento").putExtra("scheduled_at", scheduledAt);
    }

    private static OverlayAlarmService start(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(OverlayAlarmService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Overlay views are the views the service added to its window manager.
     */
    private static List<View> overlays(OverlayAlarmService service) {
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /**
     * Looks only in the first overlay view, fails naming the label if the button is missing, then
     * idles the main looper so the click's posted work finishes.
     */
    private static void tap(OverlayAlarmService service, String label) {
        View button = ReminderTests.find(overlays(service).get(0), label);
        assertTrue(label, button != null);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }
}
