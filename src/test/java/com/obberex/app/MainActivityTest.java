/*
 * Exercises MainActivity's routine list: switching routine 104 off and on must update RoutineStore
 * and the set of armed routines, the done buttons toggle routine 101's completed flag, and the
 * test and agent buttons must launch the expected activity or service. Activities are opened
 * through the Screens rule, and routines 101, 103 and 104 are read from the store.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import java.util.Arrays;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Screens serves as a JUnit rule here and opens the activities under test.
     */
    @Rule public Screens screens = new Screens();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void switchCancelsAndReArmsTheAlarmAndDoneMarksTheDay() {
        // Exact alarms are allowed before scheduleAll runs, and the switch taps arm and cancel
        // alarms against that set.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmScheduler.scheduleAll(context);
        MainActivity main = screens.open(MainActivity.class);
        String text = Screens.text(main);
        // The list must show the routine's time above its title, and a summary joining category,
        // days and repeat interval with bullets.
        assertTrue(text, text.contains("19:00\nTirar o lixo") && text.contains("Saúde • todos os dias • a cada 40 minutos"));
        Screens.tap(main, "Ativar Tirar o lixo");
        assertFalse(RoutineStore.findById(context, 104).enabled);
        // With 104 switched off, only 101 and 103 stay armed; switching it back on must arm 104
        // again.
        assertEquals(Set.of(101, 103), Screens.armedRoutines());
        Screens.tap(main, "Ativar Tirar o lixo");
        assertTrue(RoutineStore.findById(context, 104).enabled);
        assertEquals(Set.of(101, 103, 104), Screens.armedRoutines());
        // The system's alarm-clock indicator opens this list.
        AlarmManager.AlarmClockInfo clock = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
        assertEquals(MainActivity.class.getName(), shadowOf(clock.getShowIntent()).getSavedIntent().getComponent().getClassName());

        // Marking the routine done changes the button label, so tapping "Feita hoje" undoes it and
        // clears the flag.
        Screens.tap(main, "Marcar como feita");
        assertTrue(RoutineStore.findById(context, 101).completed);
        Screens.tap(main, "Feita hoje");
        assertFalse(RoutineStore.findById(context, 101).completed);
    }

    @Test public void buttonsPlayTheReminderAsATestAndOpenTheAgent() {
        MainActivity main = screens.open(MainActivity.class);
        // Without overlay permission, the test button must start AlarmActivity with the first
        // routine's extras and is_test set.
        Screens.tap(main, "Testar");
        Intent screen = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        // The list fixes the order of extras compared: id, title, details, category, then the test
        // flag.
        assertEquals(Arrays.asList(101, "Beber água", "Um copo de água", "Saúde", true),
                Arrays.asList(screen.getIntExtra("item_id", 0), screen.getStringExtra("title"),
                        screen.getStringExtra("details"), screen.getStringExtra("category"),
                        screen.getBooleanExtra("is_test", false)));
        // Once overlays are allowed, the same button must start OverlayAlarmService instead, still
        // marked as a test.
        ShadowSettings.setCanDrawOverlays(true);
        Screens.tap(main, "Testar");
        Intent overlay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OverlayAlarmService.class.getName(), overlay.getComponent().getClassName());
        assertTrue(overlay.getBooleanExtra("is_test", false));
        Screens.tap(main, "Criar rotina com o Agente");
        assertEquals(AgentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
