/*
 * Tests the positive message feature. serveVerse writes verse responses for today's entries into a
 * file that the local web server answers from. The first test fires the scheduled alarm and checks
 * two things: a notification is posted and the reflection screen opens for slot 0, showing the
 * online verse and marking the slot as shown today. The second test checks that the repository
 * takes only an online verse in the Almeida translation, falls back to the bundled verse
 * otherwise, and keeps today's verse without asking again.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class PositiveMessageTest {
    @Rule public TemporaryFolder web = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Keeps every verse served so far, so each call to serveVerse rewrites the file with all of
     * them.
     */
    private final JSONObject verses = new JSONObject();

    @Before
    public void serve() throws Exception {
        LocalWeb.start(web.getRoot());
    }

    @Test
    public void receiverPostsTheNoticeAndOpensTheReflection() throws Exception {
        serveVerse(0, "almeida", "A resposta branda desvia o furor.");
        // Enabled, with three slots at 9:00, 12:00 and 18:00.
        PositiveMessagePreferences.save(context, true, 1, new int[]{9, 12, 18}, new int[]{0, 0, 0});
        PositiveMessageScheduler.schedule(context);
        ShadowSettings.setCanDrawOverlays(true);
        // Sends the first scheduled alarm's PendingIntent directly instead of waiting for its
        // time.
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0).operation.send();
        // Waits until the receiver has started an activity, which shows its work is done.
        HoroscopeTest.await(() -> shadowOf(context).peekNextStartedActivity() != null);
        NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is posted under notification id 140014.
        assertTrue(shadowOf(notices).getNotification(140014) != null);
        Intent open = shadowOf(context).getNextStartedActivity();
        // The first alarm belongs to slot 0, and the opened screen is told so.
        assertEquals(0, open.getIntExtra("schedule_slot", -1));

        PositiveMessageActivity screen = Robolectric.buildActivity(PositiveMessageActivity.class, open).setup().get();
        // Waits for the online-source label before checking the verse, since the verse is loaded
        // after the screen opens.
        HoroscopeTest.await(() -> Screens.text(screen).contains("Consultado on-line hoje"));
        assertTrue(Screens.text(screen).contains("“A resposta branda desvia o furor.”"));
        // Showing the slot's reflection marks it as shown for today.
        assertTrue(PositiveMessagePreferences.shownToday(context, 0));
    }

    @Test
    public void repositoryPrefersTheOnlineAlmeidaVerse() throws Exception {
        // The extra spaces and the line break are folded, so the stored verse reads "Verso on-line
        // do dia.".
        serveVerse(0, "almeida", "Verso   on-line\ndo dia.");
        serveVerse(1, "kjv", "A soft answer turneth away wrath.");
        PositiveReflection online = PositiveMessageRepository.fetchBlocking(context, 0);
        assertTrue(online.fromOnlineSource);
        assertEquals("Verso on-line do dia.", online.verse);
        // Another translation or no answer leaves the bundled verse.
        for (int slot = 1; slot <= 2; slot++) {
            PositiveReflection bundled = PositiveMessageRepository.fetchBlocking(context, slot);
            assertFalse(bundled.fromOnlineSource);
            assertEquals(PositiveMessageContent.entryForToday(slot).verifiedVerse, bundled.verse);
        }
        // Today's verse is kept, so the source is not asked again.
        new File(web.getRoot(), "bible-api.com/verses.json").delete();
        assertEquals("Verso on-line do dia.", PositiveMessageRepository.fetchBlocking(context, 0).verse);
    }

    /**
     * Adds a response for the slot's entry today, keyed by its API reference, then writes out the
     * whole verses file.
     */
    private void serveVerse(int slot, String translation, String text) throws Exception {
        PositiveMessageContent.Entry entry = PositiveMessageContent.entryForToday(slot);
        verses.put(entry.apiReference, new JSONObject().put("reference", entry.displayReference)
                .put("text", text).put("translation_id", translation));
        File file = new File(web.getRoot(), "bible-api.com/verses.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), verses.toString().getBytes(StandardCharsets.UTF_8));
    }
}
