/*
 * Checks ProfileStore.Profile's body-mass arithmetic and its texts under the pt-rBR locale. It
 * covers the band label at each boundary weight, the BMI and healthy-weight range for a 70 kg, 175
 * cm profile, and the zero or empty results when height is missing.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class ProfileStoreTest {
    @Test
    public void bmiBandsAndHealthyRange() {
        // At 100 cm the BMI equals the weight; each band's upper bound is exclusive.
        float[] weights = {0f, 18.4f, 18.5f, 24.9f, 25f, 29.9f, 30f, 35f, 40f};
        String[] labels = {"Dados incompletos", "Abaixo do peso", "Peso adequado", "Peso adequado",
                "Sobrepeso", "Sobrepeso", "Obesidade grau I", "Obesidade grau II", "Obesidade grau III"};
        for (int i = 0; i < weights.length; i++) {
            assertEquals(weights[i] + " kg", labels[i], new ProfileStore.Profile("Ana", 70, weights[i], 100f).bmiLabel());
        }
        ProfileStore.Profile profile = new ProfileStore.Profile("Ana", 70, 70f, 175f);
        // 175 cm is 1.75 m, so the BMI is 70 / (1.75 × 1.75) = 70 / 3.0625 ≈ 22.86.
        assertEquals(22.86f, profile.bmi(), 0.01f);
        // The bounds are BMI 18.5 and 24.9 times 3.0625: 56.66 → 56,7 and 76.26 → 76,3. The comma
        // decimal separator comes from the pt-rBR qualifier.
        assertEquals("56,7 a 76,3 kg", profile.healthyWeightRange());
        // A zero height gives a BMI of 0 rather than a division result.
        assertEquals(0f, new ProfileStore.Profile("", 0, 0f, 0f).bmi(), 0f);
        // With a weight but no height the range is an empty string.
        assertEquals("", new ProfileStore.Profile("", 0, 70f, 0f).healthyWeightRange());
    }
}
