/*
 * Robolectric tests of AlarmActivity for a medication dose, item 102, and for other reminders such
 * as item 101 and a birthday. Each test opens the screen with intent extras, acts through buttons,
 * the camera result or the speech recognizer, and then checks MedicationHistoryStore,
 * RoutineStore, scheduled alarms, notifications and the outbox. Setup starts LocalWeb on a
 * temporary folder, so sent messages can be read back from disk, and seeds the app's data through
 * ReminderTests.prepare.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Messages the app sends end up under this folder, where outbox reads them by type.
        LocalWeb.start(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        ReminderTests.prepare(app);
    }

    @Test
    public void takenDoseRecordsHistoryStockAndLowStockMessage() throws Exception {
        // A notification with id 102 is posted first, so the test can show that taking the dose
        // clears it.
        app.getSystemService(NotificationManager.class).notify(102,
                new Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_launcher).build());
        Activity screen = open(dose(1000L));
        click(screen, "✓  JÁ TOMEI");
        assertEquals("taken", MedicationHistoryStore.newestFirst(app).get(0).status);
        // Stock drops to 2 units, and the low_stock message reports that same remaining count.
        assertEquals(2, RoutineStore.findById(app, 102).stockUnits);
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        String sent = outbox("low_stock");
        assertTrue(sent, sent.contains("\"remaining\":2") && sent.contains("\"contactPhone\":\"5511987654321\""));
    }

    @Test
    public void duplicateGuards() {
        // This pre-recorded dose at 1000 makes the next tap on the same occurrence a duplicate.
        MedicationHistoryStore.record(app, 102, 1000L, "Tomar medicamento", "", "taken", 0);
        Activity same = open(dose(1000L));
        click(same, "✓  JÁ TOMEI");
        assertTrue(same.isFinishing());
        assertEquals("Esta dose já foi registrada como tomada.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MedicationHistoryStore.newestFirst(app).size());

        // A different occurrence, 2000, only warns about the recent dose at first. A second tap
        // records it, which raises the history to 2.
        Activity other = open(dose(2000L));
        click(other, "✓  JÁ TOMEI");
        assertFalse(other.isFinishing());
        assertTrue(Screens.text(other).contains("⚠ Dose registrada às"));
        assertEquals(1, MedicationHistoryStore.newestFirst(app).size());
        click(other, "✓  JÁ TOMEI");
        assertTrue(other.isFinishing());
        assertEquals(2, MedicationHistoryStore.newestFirst(app).size());
    }

    @Test
    public void snoozeAndNotTakenAndTestMode() throws Exception {
        // The snooze alarm must fall between this moment plus 600,000 ms (10 minutes) and the time
        // after the tap plus 600,000 ms.
        long before = System.currentTimeMillis();
        click(open(dose(1000L)), "ADIAR 10 MINUTOS");
        MedicationEvent snoozed = MedicationHistoryStore.newestFirst(app).get(0);
        assertEquals("snoozed", snoozed.status);
        assertEquals(10, snoozed.minutes);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 600_000L && alarm.triggerAtTime <= System.currentTimeMillis() + 600_000L);
        // The saved intent shows that the snooze re-fires through ReminderReceiver for the same
        // item.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(102, fired.getIntExtra("item_id", -1));

        click(open(dose(2000L)), "NÃO TOMEI");
        assertEquals("skipped", MedicationHistoryStore.newestFirst(app).get(0).status);
        // Tapping "NÃO TOMEI" sends a missed_dose message at once, carrying the occurrence time
        // 2000.
        assertTrue(outbox("missed_dose").contains("\"scheduledAt\":2000"));

        // In test mode nothing is recorded, so the history still holds only the snoozed and
        // skipped entries.
        click(open(dose(3000L).putExtra("is_test", true)), "NÃO TOMEI");
        assertEquals(2, MedicationHistoryStore.newestFirst(app).size());
    }

    @Test
    public void spokenAnswerRecordsADoseOnlyWhenTakenIsSaid() {
        // Makes a speech recognizer available, so the screen listens after speaking.
        ReminderTests.offerRecognizer(app);
        // "OK, entendi" is recorded only as acknowledged, not as a taken dose.
        say(open(dose(1000L)), "OK, entendi");
        assertEquals("acknowledged", MedicationHistoryStore.newestFirst(app).get(0).status);
        say(open(dose(2000L)), "Já tomei");
        assertEquals("taken", MedicationHistoryStore.newestFirst(app).get(0).status);
        // A snooze is heard whole, though "OK" came first, and its hours are counted.
        say(open(dose(3000L)), "OK, adiar 1 hora");
        MedicationEvent snoozed = MedicationHistoryStore.newestFirst(app).get(0);
        assertEquals(Arrays.asList("snoozed", 60), Arrays.asList(snoozed.status, snoozed.minutes));
    }

    @Test
    public void birthdayReplacesRunningReminderAndSnoozesThroughBirthdayScheduler() {
        // A controller, rather than a plain activity, is kept so that newIntent can deliver a
        // second reminder to the same screen.
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class,
                new Intent(app, AlarmActivity.class).putExtra("item_id", 101).putExtra("title", "Beber água")).setup();
        assertTrue(Screens.text(controller.get()).contains("✓  ATIVIDADE CONCLUÍDA"));
        // The birthday intent, item 7, replaces the running reminder for item 101 on the same
        // screen.
        controller.newIntent(new Intent(app, AlarmActivity.class).putExtra("item_id", 7)
                .putExtra("title", "Hora de dar os parabéns a Maria").putExtra("is_birthday", true));
        String shown = Screens.text(controller.get());
        assertTrue(shown, shown.contains("Hora de dar os parabéns a Maria") && shown.contains("ENTENDI"));
        click(controller.get(), "FALAR NOVAMENTE EM 10 MINUTOS");
        // The ten-minute repeat is armed through BirthdayScheduler, and no dose history is
        // written.
        Intent fired = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(BirthdayScheduler.class.getName(), fired.getComponent().getClassName());
        assertEquals(7, fired.getIntExtra("item_id", -1));
        assertTrue(MedicationHistoryStore.newestFirst(app).isEmpty());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void photoDoseRecordsOnlyTheRegisteredBox() {
        // Switches item 102 to photo confirmation.
        ReminderTests.requirePhoto(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity screen = open(dose(1000L));
        // In photo mode the "NÃO TOMEI" button is not shown.
        assertFalse(Screens.text(screen).contains("NÃO TOMEI"));

        click(screen, "📷 CONFIRMAR DOSE");
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result's "data" extra carries the thumbnail bitmap. A picture dark on its top
        // half is rejected as the wrong box, and the screen stays open.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo(false)));
        assertTrue(Screens.text(screen).contains("Esta não é a caixa cadastrada"));
        assertFalse(screen.isFinishing());
        assertTrue(MedicationHistoryStore.newestFirst(app).isEmpty());

        click(screen, "📷 CONFIRMAR DOSE");
        camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picture dark on its left half is accepted, the dose is recorded as taken, and the
        // screen closes.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo(true)));
        assertEquals("taken", MedicationHistoryStore.newestFirst(app).get(0).status);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutTheNaturalVoiceTheSystemVoiceReadsTheReminder() throws Exception {
        MaleOfflineVoice.reload(app); // drops an engine another test of this sandbox made
        open(new Intent(app, AlarmActivity.class).putExtra("item_id", 101).putExtra("title", "Beber água"));
        // Advances the main looper past the 4 s tone, so speech can start.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Polls for up to 100 × 100 ms, about 10 s, because the spoken text may arrive off the
        // main looper.
        for (int i = 0; i < 100 && speech.getLastSpokenText() == null; i++) Thread.sleep(100);
        assertEquals(ReminderSpeechText.build("Beber água", "", false), speech.getLastSpokenText());
    }

    private Intent dose(long scheduledAt) {
        return new Intent(app, AlarmActivity.class).putExtra("item_id", 102)
                .putExtra("title", "Tomar medicamento").putExtra("scheduled_at", scheduledAt);
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    /** A 16 × 16 picture, dark on its left half or on its top half. */
    private static Bitmap photo(boolean darkLeft) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            // A pixel is black when its x (left variant) or its y (top variant) is below 8. In the
            // left variant (3, 12) is black and (12, 3) is white.
            for (int y = 0; y < 16; y++) bitmap.setPixel(x, y, (darkLeft ? x : y) < 8 ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }

    /**
     * The tone rings 4 s, then the reminder is spoken and the microphone listens. A recognizer
     * asked for partial results sends the first word before the whole phrase, which a session
     * ended on that word no longer hears.
     */
    private static void say(Activity screen, String phrase) {
        // 4400 ms covers the 4 s tone plus time for speaking to begin and listening to start.
        ShadowLooper.idleMainLooper(4400, TimeUnit.MILLISECONDS);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The first word is sent as a partial result only when the screen asked for partial
        // results.
        if (recognizer.getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)) {
            recognizer.triggerOnPartialResults(results(phrase.split(" ")[0]));
        }
        // The full phrase is delivered only if the screen has not already ended the session and
        // destroyed the recognizer.
        if (!recognizer.isDestroyed()) recognizer.triggerOnResults(results(phrase));
        // Each spoken answer used here must close the screen.
        assertTrue(screen.isFinishing());
    }

    private static Bundle results(String heard) {
        Bundle results = new Bundle();
        // A single candidate, so the screen sees exactly the phrase given.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(heard)));
        return results;
    }

    private static void click(Activity activity, String label) {
        View button = ReminderTests.find(activity.getWindow().getDecorView(), label);
        assertTrue(label, button != null);
        button.performClick();
        // Idling runs any work the click posted, before the caller checks state.
        ShadowLooper.idleMainLooper();
    }

    private String outbox(String type) throws Exception {
        // Returns the text of the messages of the given type, which callers search for JSON
        // fields.
        return ReminderTests.outbox(folder.getRoot(), type);
    }
}
