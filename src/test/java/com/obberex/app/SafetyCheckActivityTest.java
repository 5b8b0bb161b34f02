/*
 * Opens SafetyCheckActivity through the Screens rule, which closes it after the test. It checks
 * that the rendered text includes two checklist lines, and the failure message prints every text
 * found.
 */
package com.obberex.app;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafetyCheckActivityTest {
    @Rule public Screens screens = new Screens();

    @Test
    public void rendersItsChecklist() {
        String text = Screens.text(screens.open(SafetyCheckActivity.class));
        assertTrue(text, text.contains("Não clique em links recebidos por mensagem.")
                && text.contains("Na dúvida, não transfira e converse com alguém de confiança."));
    }
}
