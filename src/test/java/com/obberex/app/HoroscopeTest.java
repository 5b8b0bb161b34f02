package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesSlotsShownAndRetries() {
        assertEquals(8, HoroscopePreferences.hour(context, 0));
        assertEquals(20, HoroscopePreferences.hour(context, 7));
        HoroscopePreferences.save(context, true, "gêmeos", 5, new int[]{30, 9}, new int[]{-4, 75});
        assertEquals("Gêmeos", HoroscopePreferences.sign(context));
        assertEquals(3, HoroscopePreferences.dailyCount(context));
        assertEquals(23, HoroscopePreferences.hour(context, 0));
        assertEquals(0, HoroscopePreferences.minute(context, 0));
        assertEquals(59, HoroscopePreferences.minute(context, 1));
        assertEquals(20, HoroscopePreferences.hour(context, 2));
        assertTrue(HoroscopePreferences.isSlotEnabled(context, 2));
        assertFalse(HoroscopePreferences.isSlotEnabled(context, 3));
        assertFalse(HoroscopePreferences.isSlotEnabled(context, -1));

        HoroscopePreferences.markShownToday(context, 1);
        assertTrue(HoroscopePreferences.shownToday(context, 1));
        HoroscopePreferences.save(context, true, "Leão", 3, null, null);
        assertTrue(HoroscopePreferences.shownToday(context, 1));
        HoroscopePreferences.save(context, true, "Leão", 2, null, null);
        assertFalse(HoroscopePreferences.shownToday(context, 1));
        assertFalse(HoroscopePreferences.isSlotEnabled(context, 2));

        for (int failure = 1; failure <= 3; failure++) {
            assertTrue(HoroscopePreferences.recordFailureAndShouldRetry(context, 0));
        }
        assertFalse(HoroscopePreferences.recordFailureAndShouldRetry(context, 0));
        assertTrue(HoroscopePreferences.recordFailureAndShouldRetry(context, 1));
    }

    @Test
    public void schedulerArmsEachEnabledSlot() {
        HoroscopePreferences.save(context, true, "Touro", 2, new int[]{7, 21}, new int[]{15, 45});
        HoroscopeScheduler.schedule(context);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            int slot = shadowOf(alarm.operation).getSavedIntent().getIntExtra("schedule_slot", -1);
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(slot == 0 ? 7 : 21, when.get(Calendar.HOUR_OF_DAY));
            assertEquals(slot == 0 ? 15 : 45, when.get(Calendar.MINUTE));
            long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
            assertTrue(ahead > 0 && ahead <= 24L * 3600_000L);
        }

        HoroscopePreferences.save(context, false, "Touro", 2, null, null);
        HoroscopeScheduler.schedule(context);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void readingScreenSnoozeRearmsItsSlot() {
        HoroscopePreferences.save(context, true, "Peixes", 1, new int[]{8}, new int[]{0});
        HoroscopeReading reading = new HoroscopeReading("Peixes", "Um dia calmo para cuidar de si.",
                "2025-03-01", "Personare • Horóscopo do Dia", "https://www.personare.com.br/horoscopo-do-dia/peixes");
        ActivityController<HoroscopeActivity> screen = Robolectric.buildActivity(HoroscopeActivity.class,
                HoroscopeReceiver.readingIntent(context, reading, 0)).setup();
        String texts = texts(screen.get().getWindow().getDecorView());
        assertTrue(texts, texts.contains("♓") && texts.contains("Horóscopo de Peixes")
                && texts.contains("Um dia calmo") && texts.contains("Personare • Horóscopo do Dia • 2025-03-01"));

        button(screen.get(), "ADIAR").performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        long ahead = alarms.get(0).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(String.valueOf(ahead), Math.abs(ahead - 600_000L) < 5_000L);
        assertFalse(HoroscopePreferences.shownToday(context, 0));

        // Closed without a snooze, the slot counts as shown; a manual reading offers no snooze.
        screen = Robolectric.buildActivity(HoroscopeActivity.class,
                HoroscopeReceiver.readingIntent(context, reading, 0)).setup();
        button(screen.get(), "FECHAR").performClick();
        screen.pause().stop().destroy();
        assertTrue(HoroscopePreferences.shownToday(context, 0));
        HoroscopeActivity manual = Robolectric.buildActivity(HoroscopeActivity.class,
                HoroscopeReceiver.readingIntent(context, reading)).setup().get();
        assertNull(button(manual, "ADIAR"));
        button(manual, "VER NA FONTE").performClick();
        Intent view = shadowOf(manual).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(reading.sourceUrl, view.getDataString());
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static Button button(android.app.Activity activity, String prefix) {
        return find(activity.getWindow().getDecorView(), prefix);
    }

    private static Button find(View view, String prefix) {
        if (view instanceof Button && ((Button) view).getText().toString().contains(prefix)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
