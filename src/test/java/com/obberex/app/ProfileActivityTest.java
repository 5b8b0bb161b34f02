/*
 * Tests the profile form. A valid save stores the profile, opens the home screen and arms the
 * default routines. Each invalid field blocks the save and shows an error on that field. Saving
 * also keeps exactly one water reminder repeating every 40 minutes, reusing an existing one when
 * there is one. The helpers fill and read the form's EditText fields in screen order: name, age,
 * weight, height.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Rule public Screens screens = new Screens();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void savingOpensHomeAndArmsTheAlarms() {
        ProfileActivity screen = screens.open(ProfileActivity.class);
        // The weight is typed with a decimal comma and stored as 72.5.
        fill(screen, "Ana", "70", "72,5", "170");
        Screens.tap(screen, "Criar minha rotina");
        assertEquals("Ana", ProfileStore.load(context).name);
        assertEquals(72.5f, ProfileStore.load(context).weight, 0f);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Saving arms alarms for routines 101, 103 and 104.
        assertEquals(Set.of(101, 103, 104), Screens.armedRoutines());
    }

    @Test public void eachInvalidFieldStopsTheSave() {
        ProfileActivity screen = screens.open(ProfileActivity.class);
        // A non-numeric age gives a general toast rather than a field error.
        List<EditText> fields = fill(screen, "Ana", "setenta", "60", "160");
        Screens.tap(screen, "Criar minha rotina");
        assertEquals("Preencha idade, peso e altura corretamente.", ShadowToast.getTextOfLatestToast());
        // Each row is name, age, weight, height, the index of the field that must show the error,
        // and the expected message.
        String[][] cases = {
                {" ", "70", "60", "160", "0", "Digite o nome."},
                {"Ana", "121", "60", "160", "1", "Informe uma idade adulta entre 18 e 120 anos."},
                {"Ana", "70", "24,9", "160", "2", "Confira o peso informado."},
                {"Ana", "70", "60", "99", "3", "Informe a altura em centímetros."},
        };
        for (String[] values : cases) {
            fill(screen, values[0], values[1], values[2], values[3]);
            Screens.tap(screen, "Criar minha rotina");
            // The field list is taken once, and fill changes those same views, so the indexes stay
            // valid for every case.
            assertEquals(values[5], String.valueOf(fields.get(Integer.parseInt(values[4])).getError()));
        }
        // No case saves a profile or leaves the screen.
        assertFalse(ProfileStore.exists(context));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test public void keepsOneWaterReminderEveryFortyMinutes() {
        // Only "Tirar o lixo" is stored, so saving must add the water reminder.
        RoutineStore.save(context, new ArrayList<>(List.of(
                new RoutineItem(104, "Tirar o lixo", "", "Casa", 19, 0, 127, 0, true, false))));
        save();
        RoutineItem water = RoutineStore.load(context).get(0);
        // A new water reminder gets id 101, repeats every 40 minutes on all days (mask 127) and is
        // enabled; it comes first in the list.
        assertEquals(Arrays.asList(101, "Beber água", 40, 127, true),
                Arrays.asList(water.id, water.title, water.repeatIntervalMinutes, water.daysMask, water.enabled));

        // An existing water reminder, titled in capitals, disabled, on mask 2 and with blank
        // details, must be reused rather than duplicated.
        RoutineStore.save(context, new ArrayList<>(List.of(
                new RoutineItem(104, "Tirar o lixo", "", "Casa", 19, 0, 127, 0, true, false),
                new RoutineItem(7, "BEBER ÁGUA", " ", "Saúde", 9, 0, 2, 0, false, false))));
        save();
        List<RoutineItem> items = RoutineStore.load(context);
        // Still two items: id 7 is kept and switched to every 40 minutes on all days, enabled and
        // with the default details text.
        assertEquals(2, items.size());
        water = items.get(1);
        assertEquals(Arrays.asList(7, 40, 127, true, "Beba um copo de água."),
                Arrays.asList(water.id, water.repeatIntervalMinutes, water.daysMask, water.enabled, water.details));
    }

    /** Saves through the form; a stored profile is shown again for editing. */
    private void save() {
        ProfileActivity screen = screens.open(ProfileActivity.class);
        // When a profile is stored, the form comes back filled, with the weight shown as "72,5".
        if (ProfileStore.exists(context)) assertEquals("72,5", fields(screen).get(2).getText().toString());
        fill(screen, "Ana", "70", "72,5", "170");
        // The button reads "Criar minha rotina" for a first save and "Salvar alterações" when a
        // profile already exists.
        Screens.tap(screen, ProfileStore.exists(context) ? "Salvar alterações" : "Criar minha rotina");
    }

    /**
     * Sets the first values.length fields in screen order and returns every field.
     */
    private static List<EditText> fill(ProfileActivity screen, String... values) {
        List<EditText> fields = fields(screen);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        return fields;
    }

    private static List<EditText> fields(ProfileActivity screen) {
        List<EditText> fields = new ArrayList<>();
        // Keeps only the editable fields, in the order Screens.all returns the screen's text
        // views.
        for (TextView view : Screens.all(screen)) if (view instanceof EditText) fields.add((EditText) view);
        return fields;
    }
}
