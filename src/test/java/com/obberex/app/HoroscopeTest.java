/*
 * Covers the horoscope feature: slot preferences with clamping and daily marks, one alarm per
 * enabled slot, the receiver that fetches a reading and shows it or posts a failure notice with
 * one retry, the fetch chain of main page, translated fallback and cache, and the reading screen
 * with its snooze, close and source buttons. LocalWeb serves files written into the temporary
 * folder as host/path, so writing or deleting a file turns a source on or off. Helpers read
 * notifications and alarms from Robolectric shadows, find buttons by text and poll the main looper
 * until asynchronous work lands.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeTest {
    /**
     * Host/path of the main page and of the fallback API for the aries sign; both are written into
     * and deleted from the served folder.
     */
    private static final String PAGE = "www.personare.com.br/horoscopo-do-dia/aries";
    private static final String FALLBACK = "www.freehoroscopeapi.com/api/v1/get-horoscope/daily/sign=aries";
    /**
     * A new folder is made for every test and handed to LocalWeb before the test runs.
     */
    @Rule public TemporaryFolder web = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        LocalWeb.start(web.getRoot());
    }

    @Test
    public void receiverShowsTheSlotsReading() throws Exception {
        // One enabled slot at 08:00: the arrays give hours and minutes per slot, in slot order.
        HoroscopePreferences.save(context, true, "Áries", 1, new int[]{8}, new int[]{0});
        HoroscopeScheduler.schedule(context);
        write(PAGE, page());
        // Overlays are allowed so that, besides the notification, the receiver's started activity
        // can be checked.
        ShadowSettings.setCanDrawOverlays(true);
        // The alarm is fired by sending its PendingIntent directly instead of moving the clock
        // forward.
        alarms().get(0).operation.send();
        await(() -> notice(130013) != null);
        assertEquals("♈ Horóscopo de Áries", notice(130013).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(HoroscopeActivity.class.getName(), open.getComponent().getClassName());
        // The opened reading carries slot 0, the slot whose alarm fired.
        assertEquals(0, open.getIntExtra("schedule_slot", -1));
        assertTrue(open.getStringExtra("message").contains("conversas sinceras"));
        // After the slot has fired and been shown, exactly one alarm must still be booked.
        assertEquals(1, alarms().size());
    }

    @Test
    public void receiverWithAllSourcesDownNoticesAndBooksOneRetry() throws Exception {
        HoroscopePreferences.save(context, true, "Áries", 1, new int[]{8}, new int[]{0});
        HoroscopeScheduler.schedule(context);
        alarms().get(0).operation.send();
        // The failure notice, id 130113, must appear while the reading notice, id 130013, stays
        // absent.
        await(() -> notice(130113) != null);
        assertNull(notice(130013));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        long ahead = alarms.get(0).getTriggerAtMs() - System.currentTimeMillis();
        // The only alarm left is the retry, about 45 minutes ahead, within 5 s.
        assertTrue(String.valueOf(ahead), Math.abs(ahead - 45 * 60_000L) < 5_000L);
    }

    @Test
    public void fetchFallsBackToTranslationThenCacheThenFails() throws Exception {
        write(PAGE, page());
        HoroscopeReading primary = HoroscopeRepository.fetchBlocking(context, "aries", true);
        assertEquals("Personare • Horóscopo do Dia", primary.sourceLabel);
        // The reading joins the solar and love parts with a blank line, strips the paragraph tags
        // around the solar text and starts each part with its label.
        assertEquals("Previsão geral. Hoje a Lua favorece conversas sinceras e novos começos em casa."
                + "\n\nAmor. Um gesto de carinho aproxima quem você ama hoje.", primary.text);

        // With the main page deleted, the fetch has to go to the fallback API and translate its
        // English text through the translation-memory path.
        new File(web.getRoot(), PAGE).delete();
        String english = "Today the Moon favours honest talks and fresh starts at home.";
        write(FALLBACK, "{\"data\":{\"date\":\"2025-03-01\",\"horoscope\":\"" + english + "\"}}");
        write("api.mymemory.translated.net/memory.json", "{\"" + english
                + "\":\"Hoje a Lua favorece conversas francas e recomeços em casa.\"}");
        // The accented, capitalised sign name must map to the same aries paths as the lowercase
        // name used above.
        HoroscopeReading translated = HoroscopeRepository.fetchBlocking(context, "Áries", true);
        assertEquals("Hoje a Lua favorece conversas francas e recomeços em casa.", translated.text);
        assertEquals("Free Horoscope API • tradução automática", translated.sourceLabel);
        assertEquals("2025-03-01", translated.sourceDate);

        new File(web.getRoot(), FALLBACK).delete();
        // With both sources gone, the same sign still returns the last translated text.
        assertEquals(translated.text, HoroscopeRepository.fetchBlocking(context, "Áries", true).text);
        try {
            // Touro was never fetched and nothing is served, so the call must throw
            // IllegalStateException with this message.
            HoroscopeRepository.fetchBlocking(context, "Touro", false);
            throw new AssertionError("no source answered");
        } catch (IllegalStateException expected) {
            assertEquals("Fontes indisponíveis", expected.getMessage());
        }
    }

    @Test
    public void settingsFetchButtonOpensTheReading() throws Exception {
        write(PAGE, page());
        HoroscopeSettingsActivity settings = Robolectric.buildActivity(HoroscopeSettingsActivity.class).setup().get();
        button(settings, "BUSCAR HORÓSCOPO").performClick();
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(HoroscopeActivity.class.getName(), open.getComponent().getClassName());
        // The default given to getIntExtra is 0, so -1 must come from the intent and marks a
        // reading fetched by hand.
        assertEquals(-1, open.getIntExtra("schedule_slot", 0));
        assertTrue(open.getStringExtra("message").startsWith("Previsão geral. Hoje a Lua"));
    }

    @Test
    public void preferencesSlotsShownAndRetries() {
        // Before any save, slot 0 defaults to 8 o'clock and slot 7 to 20 o'clock.
        assertEquals(8, HoroscopePreferences.hour(context, 0));
        assertEquals(20, HoroscopePreferences.hour(context, 7));
        // The sign comes back capitalised, a count of 5 is stored as 3, hour 30 as 23, minute -4
        // as 0 and minute 75 as 59; slot 2, given no value, keeps its 20 o'clock default.
        HoroscopePreferences.save(context, true, "gêmeos", 5, new int[]{30, 9}, new int[]{-4, 75});
        assertEquals("Gêmeos", HoroscopePreferences.sign(context));
        assertEquals(3, HoroscopePreferences.dailyCount(context));
        assertEquals(23, HoroscopePreferences.hour(context, 0));
        assertEquals(0, HoroscopePreferences.minute(context, 0));
        assertEquals(59, HoroscopePreferences.minute(context, 1));
        assertEquals(20, HoroscopePreferences.hour(context, 2));
        assertTrue(HoroscopePreferences.isSlotEnabled(context, 2));
        assertFalse(HoroscopePreferences.isSlotEnabled(context, 3));
        // Slots outside 0 to count-1 report disabled, both 3 and -1.
        assertFalse(HoroscopePreferences.isSlotEnabled(context, -1));

        // A save that keeps the count at 3 keeps the shown mark for today; the save that drops it
        // to 2 clears the mark and disables slot 2.
        HoroscopePreferences.markShownToday(context, 1);
        assertTrue(HoroscopePreferences.shownToday(context, 1));
        HoroscopePreferences.save(context, true, "Leão", 3, null, null);
        assertTrue(HoroscopePreferences.shownToday(context, 1));
        HoroscopePreferences.save(context, true, "Leão", 2, null, null);
        assertFalse(HoroscopePreferences.shownToday(context, 1));
        assertFalse(HoroscopePreferences.isSlotEnabled(context, 2));

        // Failures are counted per slot: the first three ask for a retry, the fourth does not, and
        // slot 1 still has its own count.
        for (int failure = 1; failure <= 3; failure++) {
            assertTrue(HoroscopePreferences.recordFailureAndShouldRetry(context, 0));
        }
        assertFalse(HoroscopePreferences.recordFailureAndShouldRetry(context, 0));
        assertTrue(HoroscopePreferences.recordFailureAndShouldRetry(context, 1));
    }

    @Test
    public void schedulerArmsEachEnabledSlot() {
        // Two slots at 07:15 and 21:45; each alarm's saved intent carries its slot, and the
        // trigger must fall within the next 24 hours.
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

        // Saving the feature as disabled and scheduling again must cancel every alarm.
        HoroscopePreferences.save(context, false, "Touro", 2, null, null);
        HoroscopeScheduler.schedule(context);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void readingScreenSnoozeRearmsItsSlot() {
        HoroscopePreferences.save(context, true, "Peixes", 1, new int[]{8}, new int[]{0});
        ShadowChoreographer.setPaused(true); // animation frames follow the clock
        HoroscopeReading reading = new HoroscopeReading("Peixes", "Um dia calmo para cuidar de si.",
                "2025-03-01", "Personare • Horóscopo do Dia", "https://www.personare.com.br/horoscopo-do-dia/peixes");
        // readingIntent with slot 0 opens the screen as a scheduled reading, so the snooze button
        // is offered.
        ActivityController<HoroscopeActivity> screen = Robolectric.buildActivity(HoroscopeActivity.class,
                HoroscopeReceiver.readingIntent(context, reading, 0)).setup();
        String texts = Screens.text(screen.get());
        // The screen must show the sign glyph, the title, the text and the source label joined to
        // the date with a bullet.
        assertTrue(texts, texts.contains("♓") && texts.contains("Horóscopo de Peixes")
                && texts.contains("Um dia calmo") && texts.contains("Personare • Horóscopo do Dia • 2025-03-01"));
        // The rings turn on smoothly where the animator's 2.2 s loop ends.
        OrbitPulseView orbit = Screens.all(screen.get(), OrbitPulseView.class).get(0);
        // 60 steps of 50 ms cover 3 s, more than one 2.2 s loop; each step's turn is taken modulo
        // 360 and folded to the shorter angle, and must stay under 20 degrees, so a jump where the
        // loop restarts fails.
        for (int frame = 0; frame < 60; frame++) {
            float before = middleRing(orbit);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            float turned = Math.abs(middleRing(orbit) - before) % 360;
            assertTrue(String.valueOf(turned), Math.min(turned, 360 - turned) < 20);
        }

        // Snoozing must finish the screen; the alarms are read only after the lifecycle has run
        // through destroy.
        button(screen.get(), "ADIAR").performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        long ahead = alarms.get(0).getTriggerAtMs() - System.currentTimeMillis();
        // The snooze books the slot again about ten minutes ahead, within 5 s, and leaves the slot
        // unmarked for today.
        assertTrue(String.valueOf(ahead), Math.abs(ahead - 600_000L) < 5_000L);
        assertFalse(HoroscopePreferences.shownToday(context, 0));

        // Closed without a snooze, the slot counts as shown; a manual reading offers no snooze.
        screen = Robolectric.buildActivity(HoroscopeActivity.class,
                HoroscopeReceiver.readingIntent(context, reading, 0)).setup();
        button(screen.get(), "FECHAR").performClick();
        screen.pause().stop().destroy();
        assertTrue(HoroscopePreferences.shownToday(context, 0));
        // readingIntent without a slot opens a reading fetched by hand: it has no snooze button,
        // and its source button views the reading's URL.
        HoroscopeActivity manual = Robolectric.buildActivity(HoroscopeActivity.class,
                HoroscopeReceiver.readingIntent(context, reading)).setup().get();
        assertNull(button(manual, "ADIAR"));
        button(manual, "VER NA FONTE").performClick();
        Intent view = shadowOf(manual).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(reading.sourceUrl, view.getDataString());
    }

    /** Where the middle ring's arc starts: the third arc the view draws. */
    private static float middleRing(View orbit) {
        // A Canvas subclass records the start angle of each drawArc; the third arc is index 2, so
        // a view that draws fewer than three arcs makes get throw.
        List<Float> starts = new ArrayList<>();
        orbit.draw(new Canvas() {
            @Override public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                starts.add(start);
            }
        });
        return starts.get(2);
    }

    /**
     * A page whose embedded JSON script holds the daily solar text wrapped in a paragraph tag and
     * the love text; the fetch tests expect these two parts in the reading.
     */
    private static String page() {
        return "<html><script id=\"__NEXT_DATA__\" type=\"application/json\">{\"props\":{\"pageProps\":"
                + "{\"horoscopes\":{\"daily\":{\"solar\":\"<p>Hoje a Lua favorece conversas sinceras e novos começos em casa.</p>\","
                + "\"love\":\"Um gesto de carinho aproxima quem você ama hoje.\"}}}}}</script></html>";
    }

    private void write(String path, String body) throws Exception {
        File file = new File(web.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when no notification has been posted under that id, which the null checks in
     * the receiver tests rely on.
     */
    private Notification notice(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Polls for up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round;
     * it is package-visible so other tests in the package can call it.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Walks the decor view depth first and returns the first Button whose text contains the given
     * string anywhere, or null when none does, which the snooze check for a manual reading relies
     * on.
     */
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
}
