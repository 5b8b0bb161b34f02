/*
 * Round-trips a backup through an in-memory content resolver. A profile, one routine switch and
 * two daily-feature switches are saved and exported. The test then wipes the preference files,
 * resets the alarms and restores, expecting the weight back and the routines and feature receivers
 * armed again. Finally it feeds a JSON document with another format tag and expects a
 * JSONException carrying the user-facing refusal message.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppBackupManagerTest {
    @Test public void restoreBringsBackTheExportAndReArmsEverything() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProfileStore.save(context, new ProfileStore.Profile("Ana", 70, 72.5f, 170));
        RoutineStore.setEnabled(context, 102, true);
        context.getSharedPreferences("horoscopo_diario", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        context.getSharedPreferences("mensagem_positiva_diaria", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).commit();
        Uri backup = Uri.parse("content://documents/backup.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(backup, written);
        AppBackupManager.exportTo(context, backup);
        // The exported bytes are registered as the input for the same Uri, so restore reads
        // exactly what export wrote.
        shadowOf(context.getContentResolver()).registerInputStream(backup, new ByteArrayInputStream(written.toByteArray()));

        // These preference files are emptied, so any value seen after restore can only come from
        // the backup.
        for (String name : new String[] {"assistente_diario_perfil", "minha_rotina", "horoscopo_diario", "mensagem_positiva_diaria"}) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Clearing the alarm shadow drops everything armed during setup, so the checks below count
        // only what restore scheduled.
        ShadowAlarmManager.reset();
        AppBackupManager.restoreFrom(context, backup);
        assertEquals(72.5f, ProfileStore.load(context).weight, 0f);
        // Routine 102 was switched on before export, and HomeActivityTest expects only 101, 103
        // and 104 without that switch. Seeing 102 here shows the switch survived the round trip.
        assertEquals(Set.of(101, 102, 103, 104), Screens.armedRoutines());
        assertTrue(Screens.receivers().toString(), Screens.receivers().containsAll(Set.of("HoroscopeReceiver", "PositiveMessageReceiver", "MedicationExpiryScheduler")));

        Uri other = Uri.parse("content://documents/other.json");
        shadowOf(context.getContentResolver()).registerInputStream(other,
                new ByteArrayInputStream("{\"format\":\"outro\",\"schema\":1}".getBytes(StandardCharsets.UTF_8)));
        JSONException refused = assertThrows(JSONException.class, () -> AppBackupManager.restoreFrom(context, other));
        assertEquals("Este arquivo não é um backup válido do Agente de Rotinas.", refused.getMessage());
    }
}
