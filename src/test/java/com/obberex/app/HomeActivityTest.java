/*
 * Opens the home screen through the Screens rule with a saved profile and checks what it shows,
 * arms and launches. One test turns on each daily feature and expects the greeting, the water
 * figure and routines 101, 103 and 104 armed. It also expects every feature receiver scheduled,
 * each labelled button to start its screen, and the Início tab to start nothing. The other test
 * seeds preparation progress and expects the combined progress text and bar, and the prepare
 * button to start the audio service.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import java.util.Set;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule public Screens screens = new Screens();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void profile() {
        // Runs before every test, so each one opens home with the same profile and the greeting
        // and water figure are predictable.
        ProfileStore.save(context, new ProfileStore.Profile("Ana", 70, 70, 170));
    }

    @Test public void greetsArmsAndOpensEachScreen() {
        HoroscopePreferences.save(context, true, "Leão", 1, new int[] {8, 12, 18}, new int[] {0, 0, 0});
        PositiveMessagePreferences.save(context, true, 9, 0);
        WeatherPreferences.save(context, true, "Recife", -8.05, -34.9, 7, 0);
        AntiScamPreferences.save(context, true, 10, 0);
        MorningBriefingPreferences.save(context, true, 7, 30);
        HomeActivity home = screens.open(HomeActivity.class);
        String text = Screens.text(home);
        // 2450 ml is the water figure expected for the profile saved before each test.
        assertTrue(text, text.contains("Olá, Ana!") && text.contains("2450 ml"));
        assertEquals(Set.of(101, 103, 104), Screens.armedRoutines());
        assertTrue(Screens.receivers().containsAll(Set.of("HoroscopeReceiver", "PositiveMessageReceiver", "WeatherReceiver",
                "AntiScamReceiver", "MorningBriefingReceiver", "MedicationExpiryScheduler", "AppUpdateReceiver")));
        Object[][] buttons = {
                {"Minhas rotinas", MainActivity.class}, {"Agente de Rotina", AgentActivity.class},
                {"Previsão do tempo", WeatherActivity.class}, {"Dica antigolpe", AntiScamActivity.class},
                {"Estou desconfiado", SafetyCheckActivity.class}, {"Voz natural", VoiceSetupActivity.class},
                {"Horóscopo e reflexão", HoroscopeSettingsActivity.class},
                {"Acompanhar usuário", TrackingViewerActivity.class},
                {"\nRotinas", MainActivity.class}, {"\nHistórico", MedicationHistoryActivity.class},
                {"\nPerfil", ProfileActivity.class},
        };
        for (Object[] button : buttons) {
            Screens.tap(home, (String) button[0]);
            // getNextStartedActivity removes each start it returns, so each check sees only the
            // launch from the tap just made.
            assertEquals(((Class<?>) button[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        Screens.tap(home, "\nInício");
        // Null means tapping Início launched no screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test public void showsTheAudioPreparationAndStartsIt() {
        // The expected 37% is one finished phrase plus half of the second, out of four: 1.5 / 4 =
        // 37.5%, cut to a whole number.
        AudioPreparationStatus.progress(context, 1, 4, "horóscopo", 50);
        HomeActivity home = screens.open(HomeActivity.class);
        String text = Screens.text(home);
        assertTrue(text, text.contains("Gerando horóscopo — 50%\nLocução 2 de 4 • progresso geral 37%"));
        // The first progress bar must hold the same overall figure as the text.
        assertEquals(37, Screens.all(home, ProgressBar.class).get(0).getProgress());
        Screens.tap(home, "Preparar locuções");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioPreparationService.class.getName(), service.getComponent().getClassName());
    }
}
