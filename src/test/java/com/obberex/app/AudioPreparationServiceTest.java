/*
 * Follows the daily audio preparation from arming to result. With voice files laid out and one
 * routine saved, opening the home screen must schedule an alarm for the preparation service at
 * 00:20. Firing that alarm starts the service, and running it must end in a success status with
 * the horoscope prompt and the routine's reminder phrase prepared. The work finishes off the test
 * thread, so the test polls the shared status until it shows success or failure.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AudioPreparationServiceTest {
    @Rule public Screens screens = new Screens();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void homeArmsTheDailyPreparationThatPreparesTheDaysPhrases() throws Exception {
        MaleOfflineVoiceTest.layVoiceFiles(context);
        RoutineStore.save(context, Collections.singletonList(
                new RoutineItem(1, "Remédio de pressão", "1 comprimido", "Saúde", 8, 0, 127, 0, true, false)));
        String[] phrases = {
                "Hora do horóscopo. Aperte o botão para ouvir seu horóscopo de hoje.",
                ReminderSpeechText.build("Remédio de pressão", "1 comprimido", true)};
        // This is checked before anything runs, so the final assertion proves that the service
        // prepared the phrases.
        assertFalse(MaleOfflineVoice.arePhrasesPrepared(context, phrases));

        screens.open(HomeActivity.class);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        // Home can arm several alarms, so the loop keeps the one whose intent targets the
        // preparation service.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(AudioPreparationService.class.getName())) daily = alarm;
        }
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        assertEquals(List.of(0, 20), List.of(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        alarms.fireAlarm(daily);
        // Firing the alarm only records the service start; the service is built and run by hand
        // just below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioPreparationService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(AudioPreparationService.class, started).create().startCommand(0, 1);
        AudioPreparationStatus.Snapshot status = AudioPreparationStatus.read(context);
        // Waits for an outcome: a finished or a failed preparation.
        for (int i = 0; i < 600 && !status.message.startsWith("✓ ") && !status.message.startsWith("Áudios ainda"); i++) {
            Thread.sleep(50);
            status = AudioPreparationStatus.read(context);
        }

        // The status detail is the assertion message, so a failed preparation reports its reason.
        assertTrue(status.detail, status.message.startsWith("✓ "));
        assertTrue(MaleOfflineVoice.arePhrasesPrepared(context, phrases));
    }
}
