/*
 * Runs AutomaticMessageSender.sendTest against a local web root and checks both the callback text
 * and the body the worker stored. With the contact and consent set, the phone is reduced to digits
 * with 55 in front, and the body carries the type, phone and contact name. Without consent, or
 * with a phone missing its area code, the callback gives the reason and the outbox file is never
 * created.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class AutomaticMessageSenderTest {
    @Rule public TemporaryFolder web = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private File outbox;

    @Before
    public void serve() throws Exception {
        LocalWeb.start(web.getRoot());
        // The sent body is read from this file, and its absence is taken to mean that nothing was
        // sent.
        outbox = new File(web.getRoot(), "messaging-worker.example/outbox.jsonl");
    }

    @Test
    public void sendsTheTestMessageToTheWorker() throws Exception {
        AppSettingsStore.saveEmergencyContact(context, "Ana", "(11) 98765-4321", true);
        AppSettingsStore.saveAutomaticMessageSettings(context, true, true, true, true);
        assertEquals("true Mensagem automática enviada ao responsável.", sendTest());
        JSONObject body = new JSONObject(new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));
        assertEquals("test", body.getString("type"));
        // "(11) 98765-4321" becomes 5511987654321: punctuation is dropped and 55 is put in front.
        assertEquals("5511987654321", body.getString("contactPhone"));
        assertEquals("Ana", body.getString("contactName"));
    }

    @Test
    public void refusesWithoutConsentAndWithAnInvalidPhone() throws Exception {
        // The number has nine digits and no area code, but consent is not given yet, so the
        // consent check answers first.
        AppSettingsStore.saveEmergencyContact(context, "Ana", "98765-4321", true);
        assertEquals("false Ative as mensagens automáticas e aceite a autorização.", sendTest());
        AppSettingsStore.saveAutomaticMessageSettings(context, true, true, true, true);
        // With consent in place, the same short number now fails the phone check.
        assertEquals("false Telefone do responsável inválido.", sendTest());
        assertFalse(outbox.exists());
    }

    /**
     * Joins the callback's flag and message into one string. It idles the main looper every 10 ms
     * for up to 500 rounds, about 5 seconds, so a callback posted there can run, and returns null
     * if no answer came.
     */
    private String sendTest() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        AutomaticMessageSender.sendTest(context, (sent, message) -> result.set(sent + " " + message));
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }
}
