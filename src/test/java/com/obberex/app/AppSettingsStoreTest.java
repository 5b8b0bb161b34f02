/*
 * Pins down two settings rules. Voice speed defaults to 0.92 and is held between 0.72 and 1.12.
 * Automatic caregiver messages need an enabled emergency contact with a non-blank phone, the
 * switches and the caregiver confirmation. The consent time is recorded once and reset to 0 when
 * the confirmation is withdrawn.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void voiceSpeedIsClamped() {
        assertEquals(0.92f, AppSettingsStore.voiceSpeed(context), 0f);
        AppSettingsStore.setVoiceSpeed(context, 1.5f);
        // 1.5 is above the range and reads back as 1.12, 0.5 below it reads back as 0.72, and 1.0
        // inside it passes unchanged.
        assertEquals(1.12f, AppSettingsStore.voiceSpeed(context), 0f);
        AppSettingsStore.setVoiceSpeed(context, 0.5f);
        assertEquals(0.72f, AppSettingsStore.voiceSpeed(context), 0f);
        AppSettingsStore.setVoiceSpeed(context, 1.0f);
        assertEquals(1.0f, AppSettingsStore.voiceSpeed(context), 0f);
    }

    @Test
    public void automaticMessagesNeedContactPhoneConsentAndSwitch() {
        // Switched on without the caregiver's confirmation: nothing is enabled.
        AppSettingsStore.saveEmergencyContact(context, " Ana ", "5511999998888", true);
        // The last argument is the caregiver confirmation: false here keeps automatic messages off
        // even with the other switches on.
        AppSettingsStore.saveAutomaticMessageSettings(context, true, true, true, false);
        assertFalse(AppSettingsStore.automaticMessagesEnabled(context));
        assertFalse(AppSettingsStore.caregiverConsentAccepted(context));

        // With confirmation given, the third argument false leaves low-stock messages off while
        // missed-dose messages turn on.
        AppSettingsStore.saveAutomaticMessageSettings(context, true, true, false, true);
        // The first consent time is kept so later saves can be compared against it.
        long consentAt = AppSettingsStore.caregiverConsentAt(context);
        assertTrue(AppSettingsStore.automaticMessagesEnabled(context));
        assertTrue(AppSettingsStore.automaticMissedDoseEnabled(context));
        assertFalse(AppSettingsStore.automaticLowStockEnabled(context));
        // The name was saved with surrounding spaces and reads back trimmed.
        assertEquals("Ana", AppSettingsStore.emergencyName(context));

        // A repeated confirmation keeps the first consent time.
        AppSettingsStore.saveAutomaticMessageSettings(context, true, true, true, true);
        assertEquals(consentAt, AppSettingsStore.caregiverConsentAt(context));
        assertTrue(AppSettingsStore.automaticLowStockEnabled(context));
        // A false first switch turns missed-dose messages off but leaves the stored consent time
        // untouched.
        AppSettingsStore.saveAutomaticMessageSettings(context, false, true, true, true);
        assertFalse(AppSettingsStore.automaticMissedDoseEnabled(context));
        assertEquals(consentAt, AppSettingsStore.caregiverConsentAt(context));
        // Everything is switched back on so the contact checks below start from open gates.
        AppSettingsStore.saveAutomaticMessageSettings(context, true, true, true, true);

        // A blank phone or a disabled contact closes every gate.
        AppSettingsStore.saveEmergencyContact(context, "Ana", "   ", true);
        // A whitespace-only phone counts as blank, so the contact itself reads as disabled.
        assertFalse(AppSettingsStore.emergencyEnabled(context));
        assertFalse(AppSettingsStore.automaticMissedDoseEnabled(context));
        AppSettingsStore.saveEmergencyContact(context, "Ana", "5511999998888", false);
        assertFalse(AppSettingsStore.automaticLowStockEnabled(context));

        // Withdrawing the confirmation clears the consent.
        AppSettingsStore.saveEmergencyContact(context, "Ana", "5511999998888", true);
        AppSettingsStore.saveAutomaticMessageSettings(context, true, true, true, false);
        // Once the confirmation is withdrawn, caregiverConsentAt returns 0.
        assertEquals(0L, AppSettingsStore.caregiverConsentAt(context));
        assertFalse(AppSettingsStore.automaticMessagesEnabled(context));
    }
}
