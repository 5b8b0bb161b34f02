/*
 * Tests the medication history store. A dose is identified by item id plus scheduled time. The
 * first test records answers and reads them back through the occurrence queries and the
 * newest-first list. The second test writes the stored JSON straight into shared preferences to
 * check two things: old or unreadable entries are ignored, and "recently taken" is judged by when
 * a dose was recorded.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MedicationHistoryStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void answersBelongToOneOccurrenceAndComeBackNewestFirst() {
        // Two doses of item 7: the one at 1000 is taken and the one at 2000 is skipped.
        MedicationHistoryStore.record(context, 7, 1_000L, "Losartana", "1 comprimido", "taken", 0);
        MedicationHistoryStore.record(context, 7, 2_000L, "Losartana", "1 comprimido", "skipped", 0);

        assertTrue(MedicationHistoryStore.isOccurrenceTaken(context, 7, 1_000L));
        assertFalse(MedicationHistoryStore.isOccurrenceTaken(context, 7, 2_000L));
        // The same scheduled time under another item id is a different dose.
        assertFalse(MedicationHistoryStore.isOccurrenceTaken(context, 8, 1_000L));
        assertTrue(MedicationHistoryStore.hasStatus(context, 7, 2_000L, "skipped"));
        // The taken dose counts as recent for the other occurrence, never for its own.
        assertEquals(1_000L, MedicationHistoryStore.recentTaken(context, 7, 2_000L).scheduledAt);
        // The only taken answer belongs to this same dose, so there is nothing recent to report.
        assertNull(MedicationHistoryStore.recentTaken(context, 7, 1_000L));

        // Newest first follows recording order: skipped was recorded last, so it comes first.
        List<MedicationEvent> events = MedicationHistoryStore.newestFirst(context);
        assertEquals("skipped", events.get(0).status);
        assertEquals("taken", events.get(1).status);
    }

    @Test
    public void recentTakenLooksBackFourHoursAndSkipsUnreadableEntries() throws Exception {
        // The last constructor argument is the recording time, set five hours back, which is
        // outside the four-hour window.
        long fiveHoursAgo = System.currentTimeMillis() - 5L * 60L * 60L * 1000L;
        // The second array element has only a status, so the store cannot read it as an event.
        String stored = "[" + new MedicationEvent(7, 1_000L, "Losartana", "", "taken", 0, fiveHoursAgo).toJson()
                + ",{\"status\":\"taken\"}]";
        // Writes the raw JSON under the store's preference file and key; commit() finishes the
        // write before the reads below.
        context.getSharedPreferences("agente_rotina_medicamentos", Context.MODE_PRIVATE)
                .edit().putString("events", stored).commit();

        assertNull(MedicationHistoryStore.recentTaken(context, 7, 2_000L));
        // The unreadable element is dropped and only the well-formed event is listed.
        assertEquals(1, MedicationHistoryStore.newestFirst(context).size());

        // This dose is recorded now, so it counts as recent even though its scheduled time, 3000,
        // is later than the dose asked about.
        MedicationHistoryStore.record(context, 7, 3_000L, "Losartana", "", "taken", 0);
        assertEquals(3_000L, MedicationHistoryStore.recentTaken(context, 7, 2_000L).scheduledAt);
    }
}
