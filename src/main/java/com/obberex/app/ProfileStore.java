/*
 * Keeps one user profile in a private SharedPreferences file and derives health figures from it.
 * `save` writes the four fields and a "configured" flag in a single edit. `exists` checks that
 * flag and the stored ranges. `load` reads the fields back with zero or empty defaults, so callers
 * check `exists` first. `Profile` turns height and weight into BMI, a BMI category, daily water
 * and a healthy weight range.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class ProfileStore {
    private static final String PREFS = "assistente_diario_perfil";

    public static boolean exists(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only `save` sets this flag, so a store that was never saved reports no profile before
        // any field is read.
        if (!prefs.getBoolean("configured", false)) return false;
        String name = prefs.getString("name", "");
        int age = prefs.getInt("age", 0);
        float weight = prefs.getFloat("weight", 0f);
        float heightCm = prefs.getFloat("heightCm", 0f);
        // Accepted ranges are age 18–120, weight 25–350 and height 100–230 cm. A single value
        // outside them, such as age 17, makes the whole profile count as missing.
        return name != null && !name.trim().isEmpty() && age >= 18 && age <= 120 && weight >= 25f && weight <= 350f && heightCm >= 100f && heightCm <= 230f;
    }

    public static Profile load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Missing keys give an empty name and zeros, which makes `bmi` return 0 and `bmiLabel`
        // return "Dados incompletos".
        return new Profile(prefs.getString("name", ""), prefs.getInt("age", 0), prefs.getFloat("weight", 0f), prefs.getFloat("heightCm", 0f));
    }

    public static void save(Context context, Profile profile) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("configured", true)
                .putString("name", profile.name)
                .putInt("age", profile.age)
                .putFloat("weight", profile.weight)
                .putFloat("heightCm", profile.heightCm)
                .apply();
    }

    public static class Profile {
        public String name;
        public int age;
        public float weight;
        public float heightCm;

        public Profile(String name, int age, float weight, float heightCm) {
            this.name = name;
            this.age = age;
            this.weight = weight;
            this.heightCm = heightCm;
        }

        public float bmi() {
            // Height is converted to metres. For example, 170 cm becomes 1.7, and a weight of 70
            // gives 70 / 2.89 ≈ 24.2.
            float height = heightCm / 100f;
            if (height <= 0f || weight <= 0f) return 0f;
            return weight / (height * height);
        }

        public int waterMl() {
            // Uses 35 ml per unit of weight, so 70 gives 2450.
            return Math.round(weight * 35f);
        }

        public String bmiLabel() {
            float value = bmi();
            // Thresholds are checked in ascending order, so the first match wins; 24.2 falls under
            // "Peso adequado".
            if (value <= 0f) return "Dados incompletos";
            if (value < 18.5f) return "Abaixo do peso";
            if (value < 25f) return "Peso adequado";
            if (value < 30f) return "Sobrepeso";
            if (value < 35f) return "Obesidade grau I";
            if (value < 40f) return "Obesidade grau II";
            return "Obesidade grau III";
        }

        public String healthyWeightRange() {
            float height = heightCm / 100f;
            if (height <= 0f) return "";
            // For 1.7 m the range is 18.5 × 2.89 ≈ 53.5 to 24.9 × 2.89 ≈ 72.0. The decimal
            // separator follows the default locale.
            float min = 18.5f * height * height;
            float max = 24.9f * height * height;
            return String.format(Locale.getDefault(), "%.1f a %.1f kg", min, max);
        }
    }
}
