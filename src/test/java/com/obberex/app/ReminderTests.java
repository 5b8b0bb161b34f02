package com.obberex.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.RecognitionService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** What the reminder tests share: a consenting caregiver, the dose item and the screen's texts. */
final class ReminderTests {
    private ReminderTests() {}

    /** Caregiver Ana consents to automatic messages; "Tomar medicamento" (102) is on with 3 units. */
    static void prepare(Context context) {
        AppSettingsStore.saveEmergencyContact(context, "Ana", "(11) 98765-4321", true);
        AppSettingsStore.saveAutomaticMessageSettings(context, true, true, true, true);
        List<RoutineItem> items = RoutineStore.load(context);
        items.get(1).enabled = true;
        items.get(1).stockUnits = 3;
        RoutineStore.save(context, items);
    }

    /** Registers the box whose 8 × 8 grid reads 00001111 on every row: dark left half, light right. */
    static void requirePhoto(Context context) {
        List<RoutineItem> items = RoutineStore.load(context);
        items.get(1).photoConfirmationRequired = true;
        items.get(1).medicationBoxValidated = true;
        items.get(1).medicationBoxSignature = "0f0f0f0f0f0f0f0f";
        RoutineStore.save(context, items);
    }

    /** The microphone is granted and a speech recognition service is installed. */
    static void offerRecognizer(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    }

    static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The caregiver message of this type, once the sender's thread has posted it to LocalWeb. */
    static String outbox(File root, String type) throws Exception {
        File file = new File(root, "messaging-worker.example/outbox.jsonl");
        for (int wait = 0; wait < 100; wait++) {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath())) if (line.contains("\"type\":\"" + type + "\"")) return line;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " message");
    }
}
