/*
 * Checks that the dose history screen shows a placeholder while no dose is stored. Once four
 * answers are recorded for one dose, it must list them in readable wording, newest first, each
 * under its date and time. The screen's text is read through the Screens test helper.
 */
package com.obberex.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Calendar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MedicationHistoryActivityTest {
    @Rule public Screens screens = new Screens();

    @Test public void listsEachAnswerInWordsNewestFirst() {
        String empty = Screens.text(screens.open(MedicationHistoryActivity.class));
        // With no records yet, the screen shows only the empty-history message.
        assertTrue(empty, empty.contains("Nenhuma dose registrada ainda."));

        Context context = RuntimeEnvironment.getApplication();
        Calendar nine = Calendar.getInstance();
        // Sets 5 March 2030 at 09:00; the seconds keep their current value, but the label shows
        // only hours and minutes.
        nine.set(2030, Calendar.MARCH, 5, 9, 0);
        long at = nine.getTimeInMillis();
        // All four answers belong to the same dose of item 102 and are recorded oldest to newest:
        // taken, skipped, acknowledged, then snoozed for 10 minutes.
        MedicationHistoryStore.record(context, 102, at, "Losartana", "1 comprimido", "taken", 0);
        MedicationHistoryStore.record(context, 102, at, "Losartana", "1 comprimido", "skipped", 0);
        MedicationHistoryStore.record(context, 102, at, "Losartana", "1 comprimido", "acknowledged", 0);
        MedicationHistoryStore.record(context, 102, at, "Losartana", "1 comprimido", "snoozed", 10);
        String text = Screens.text(screens.open(MedicationHistoryActivity.class));
        // (?s) lets .* span line breaks; the pattern requires the snooze entry first, with its
        // date, name and amount, and then the other three answers in reverse order of recording.
        assertTrue(text, text.matches("(?s).*05/03/2030 às 09:00\nLosartana\n1 comprimido\nAdiado por 10 minutos\n"
                + ".*Aviso ouvido, dose não confirmada\n.*✗ Não tomado\n.*✓ Tomado\n.*")
                && !text.contains("Nenhuma dose"));
    }
}
