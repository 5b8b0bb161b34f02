/*
 * Tests the missed-dose alert to the emergency contact. A local web server stands in for the
 * messaging endpoint and writes each message it receives as one line of an outbox file. Three
 * medications share one dose time; one is taken and one is skipped. Their checks are scheduled and
 * fired, and only the unanswered dose may produce a message. Checking the same dose again must
 * send nothing, and the next day's dose must follow in order.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class MissedDoseSchedulerTest {
    /**
     * The server's files live under this folder, so every test starts with an empty outbox.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        // Started before each test so that messages have somewhere to go.
        LocalWeb.start(folder.getRoot());
    }

    @Test
    public void tellsTheCaregiverOnceOnlyWhenTheDoseWasNeitherTakenNorSkipped() throws Exception {
        // Stores an enabled emergency contact; without one there is nobody to message.
        AppSettingsStore.saveEmergencyContact(context, "Ana", "(11) 98765-4321", true);
        AppSettingsStore.saveAutomaticMessageSettings(context, true, true, false, true);
        RoutineItem missed = new RoutineItem(1, "Remédio de pressão", "1 comprimido", "Saúde", 8, 0, 127, 0, true, false);
        RoutineItem taken = new RoutineItem(2, "Remédio do coração", "", "Saúde", 8, 0, 127, 0, true, false);
        RoutineItem skipped = new RoutineItem(3, "Remédio para dor", "", "Saúde", 8, 0, 127, 0, true, false);
        RoutineStore.save(context, Arrays.asList(missed, taken, skipped));
        // A fixed dose time in epoch milliseconds, shared by all three items.
        long at = 1_700_000_000_000L;
        // Answers are recorded only for items 2 and 3, so only item 1's dose counts as missed.
        MedicationHistoryStore.record(context, 2, at, taken.title, "", "taken", 0);
        MedicationHistoryStore.record(context, 3, at, skipped.title, "", "skipped", 0);

        for (RoutineItem item : Arrays.asList(missed, taken, skipped)) MissedDoseScheduler.schedule(context, item, at);
        fireAll();
        // Waits until item 1's alert is marked as sent before going on, so the second message
        // cannot arrive ahead of the first.
        waitUntilSent(at);
        // The same dose checked again goes nowhere; the next dose is sent after it, in order.
        MissedDoseScheduler.schedule(context, missed, at);
        fireAll();
        // 86_400_000 ms is 24 hours, which is the same dose time on the next day.
        MissedDoseScheduler.schedule(context, missed, at + 86_400_000L);
        fireAll();
        waitUntilSent(at + 86_400_000L);

        // Each line of the outbox is one JSON message received by the local server.
        List<String> outbox = Files.readAllLines(new File(folder.getRoot(),
                "messaging-worker.example/outbox.jsonl").toPath(), StandardCharsets.UTF_8);
        // Two lines, both for item 1: none for the taken or skipped doses, and none for the
        // repeated check.
        assertEquals(outbox.toString(), 2, outbox.size());
        JSONObject first = new JSONObject(outbox.get(0));
        assertEquals("missed_dose", first.getString("type"));
        assertEquals("Remédio de pressão", first.getString("medication"));
        assertEquals(at + 86_400_000L, new JSONObject(outbox.get(1)).getLong("scheduledAt"));
    }

    /**
     * Fires every alarm currently scheduled, then runs the main looper so the receivers' posted
     * work is done.
     */
    private void fireAll() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitUntilSent(long at) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 seconds, because the send finishes after the
        // alarm handling has returned.
        for (int i = 0; i < 400 && !AutomaticMessageSender.wasSent(context, "missed_dose", 1, at, -1); i++) Thread.sleep(25);
        assertTrue(AutomaticMessageSender.wasSent(context, "missed_dose", 1, at, -1));
    }
}
