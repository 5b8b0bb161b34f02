/*
 * Checks that RoutineStore.markCompleted starts CompletionCelebrationActivity only when every
 * enabled routine due today is done. Four items are saved: two daily and enabled, one due every
 * day except today, and one disabled. Only the first two count toward the celebration.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoutineStoreTest {
    @Test
    public void celebratesOnlyWhenTheLastOfTodaysRoutinesIsDone() {
        Application context = RuntimeEnvironment.getApplication();
        // Removes today's bit from the full mask. On a Wednesday, DAY_OF_WEEK is 4, so bit 3 is
        // cleared and the mask becomes 0b1110111.
        int notToday = 0b1111111 & ~(1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
        RoutineStore.save(context, Arrays.asList(
                new RoutineItem(1, "Beber água", "", "Saúde", 8, 0, 0b1111111, 0, true, false),
                new RoutineItem(2, "Caminhar", "", "Saúde", 9, 0, 0b1111111, 0, true, false),
                new RoutineItem(3, "Feira", "", "Casa", 10, 0, notToday, 0, true, false),
                new RoutineItem(4, "Cozinha", "", "Casa", 11, 0, 0b1111111, 0, false, false)));

        RoutineStore.markCompleted(context, 1, true);
        assertTrue(RoutineStore.findById(context, 1).completed);
        // Only one of the two counted items is done, so no activity starts yet.
        assertNull(shadowOf(context).getNextStartedActivity());

        RoutineStore.markCompleted(context, 2, true);
        Intent celebration = shadowOf(context).getNextStartedActivity();
        assertEquals(CompletionCelebrationActivity.class.getName(), celebration.getComponent().getClassName());
        // The store starts the activity from the application context, which is why the intent
        // needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((celebration.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Marking a done routine again does not celebrate twice.
        RoutineStore.markCompleted(context, 2, true);
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
