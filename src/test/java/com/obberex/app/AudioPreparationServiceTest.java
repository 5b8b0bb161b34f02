package com.obberex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class AudioPreparationServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        LocalWeb.start(folder.getRoot());
    }

    @Test
    public void preparesTheDaysPhrasesWithTheInstalledVoice() throws Exception {
        File voice = VoicePackageManager.modelDirectory(context);
        new File(voice, "espeak-ng-data").mkdirs();
        for (String name : new String[] {"pt_BR-faber-medium.onnx", "tokens.txt", "MODEL_CARD", ".ready"}) {
            new File(voice, name).createNewFile();
        }
        RoutineStore.save(context, Collections.singletonList(
                new RoutineItem(1, "Remédio de pressão", "1 comprimido", "Saúde", 8, 0, 127, 0, true, false)));
        String[] phrases = {
                "Hora do horóscopo. Aperte o botão para ouvir seu horóscopo de hoje.",
                ReminderSpeechText.build("Remédio de pressão", "1 comprimido", true)};
        assertFalse(MaleOfflineVoice.arePhrasesPrepared(context, phrases));

        Robolectric.buildService(AudioPreparationService.class).create().startCommand(0, 1);
        AudioPreparationStatus.Snapshot status = AudioPreparationStatus.read(context);
        // Waits for an outcome: a finished or a failed preparation.
        for (int i = 0; i < 600 && !status.message.startsWith("✓ ") && !status.message.startsWith("Áudios ainda"); i++) {
            Thread.sleep(50);
            status = AudioPreparationStatus.read(context);
        }

        assertTrue(status.detail, status.message.startsWith("✓ "));
        assertTrue(MaleOfflineVoice.arePhrasesPrepared(context, phrases));
    }
}
