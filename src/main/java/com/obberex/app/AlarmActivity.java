/*
 * Turns a reminder intent into one of three screens (a medication dose, a birthday or a plain
 * routine) and runs a loop of tone, speech and listening until an answer closes it. The loop is a
 * chain of handler posts (ring, then speak, then listen, then ring again), each gated by the
 * active flag, and stopAlert cancels every pending step along with the tone, voices and
 * recognizer. Button taps and spoken answers lead to the same handlers, which write history and
 * routine state unless in test mode and then call finishReminder. Photo-gated doses go through the
 * camera permission and a capture intent, then an 8 × 8 brightness signature is compared with the
 * stored one.
 */
package com.obberex.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Full-screen reminder shown over the lock screen. It rings the alarm tone, reads the reminder
 * aloud and listens for a spoken answer until one of the answers is chosen. The answers follow the
 * same rules as the overlay.
 */
public class AlarmActivity extends BaseActivity implements TextToSpeech.OnInitListener {
    /**
     * Separate request codes let onRequestPermissionsResult and onActivityResult each react only
     * to their own request.
     */
    private static final int REQUEST_PHOTO = 7301;
    private static final int REQUEST_CAMERA = 7302;
    /** A taken photo still matches the registered box with up to this many differing cells. */
    private static final int MAX_SIGNATURE_DISTANCE = 10;

    /**
     * Bound to the main looper, so every posted step runs on the UI thread and can touch views and
     * fields without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Kept as fields so removeCallbacks matches the exact instances that were posted. */
    private final Runnable ringCycle = this::ring;
    private final Runnable speakAfterTone = this::speak;
    private final Runnable listen = this::listen;
    private AlarmTonePlayer tone;
    private VoiceCommandListener voiceCommands;
    private TextToSpeech speech;
    private TextView status;
    /**
     * True from showReminder until finishReminder or onDestroy; ring, speak, listen and the
     * not-understood retry check it so nothing restarts the alert once the reminder is closed.
     */
    private boolean active;
    private boolean medication;
    private boolean birthday;
    private boolean photoConfirmationRequired;
    private boolean testMode;
    /**
     * Reset for every reminder in showReminder, so a new intent starts the two-step duplicate
     * warning over.
     */
    private boolean duplicateOverrideArmed;
    private int itemId;
    /**
     * Together with itemId this identifies the occurrence in every MedicationHistoryStore call.
     */
    private long scheduledAt;
    private String title = "";
    private String details = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 and later use the activity methods. The window flags cover older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // The tone, the voice engine and voiceCommands must exist before showReminder, because
        // ring immediately calls voiceCommands.stopListening and tone.start.
        tone = new AlarmTonePlayer(this);
        speech = SystemVoiceEngine.create(this, this);
        setupVoiceCommands();
        showReminder(getIntent());
    }

    /**
     * singleTop: a reminder that fires while this screen is open replaces the one on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Cancels the previous reminder's queued steps before its fields are replaced; without
        // this, the old cycle would keep ringing and speaking alongside the new one.
        stopAlert();
        showReminder(intent);
    }

    private void showReminder(Intent intent) {
        // A missing id leaves -1, which is then used for store lookups, history records and the
        // notification cancel.
        itemId = intent.getIntExtra("item_id", -1);
        title = intent.getStringExtra("title");
        details = intent.getStringExtra("details");
        String category = intent.getStringExtra("category");
        // A missing extra becomes the current time, as in the overlay.
        scheduledAt = intent.getLongExtra("scheduled_at", System.currentTimeMillis());
        birthday = intent.getBooleanExtra("is_birthday", false);
        testMode = intent.getBooleanExtra("is_test", false);
        boolean openPhoto = intent.getBooleanExtra("open_photo_confirmation", false);
        // Null details become empty, so buildScreen's isEmpty check and the speech text never
        // receive null.
        if (title == null || title.trim().isEmpty()) title = "Hora da sua rotina";
        if (details == null) details = "";

        // The stored item supplies a missing category and the medication and box flags.
        RoutineItem item = RoutineStore.findById(this, itemId);
        if ((category == null || category.isEmpty()) && item != null) category = item.category;
        if (category == null) category = "";
        // Category and title are joined, so a keyword in either one marks the reminder as
        // medication.
        String normalizedText = normalize(category + " " + title);
        // The box gate needs all four conditions: photo confirmation turned on, the box validated,
        // and a non-empty stored signature.
        boolean boxReady = item != null && item.photoConfirmationRequired && item.medicationBoxValidated
                && item.medicationBoxSignature != null && !item.medicationBoxSignature.isEmpty();
        // A birthday is never medication. Otherwise any one test is enough: for example, no stored
        // item and the title "Tomar Cápsula" normalizes to "tomar capsula" and sets medication,
        // while photoConfirmationRequired stays false.
        medication = !birthday && (item != null && item.isMedication() || boxReady || openPhoto
                || normalizedText.contains("medicamento") || normalizedText.contains("remedio")
                || normalizedText.contains("comprimido") || normalizedText.contains("capsula"));
        // The overlay hands a photo-confirmed dose over with open_photo_confirmation.
        photoConfirmationRequired = medication && (boxReady || openPhoto);
        duplicateOverrideArmed = false;

        // The screen is built from the flags just computed, before active is set and the first
        // cycle starts.
        buildScreen();
        active = true;
        // A handed-over photo confirmation skips the tone and goes straight to the camera.
        if (openPhoto) openCamera();
        else ring();
    }

    private void buildScreen() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(UiKit.gradient(UiKit.PURPLE_DARK, UiKit.PURPLE, UiKit.BLUE, 0, this));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(22), dp(28), dp(22), dp(28));

        ImageView mascot = new ImageView(this);
        mascot.setImageResource(R.drawable.assistente_icon);
        LinearLayout.LayoutParams mascotParams = new LinearLayout.LayoutParams(dp(108), dp(108));
        mascotParams.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(mascot, mascotParams);

        // Kept as a field because the duplicate warning, the camera prompt and the mismatch
        // message later overwrite this same line.
        status = text(birthday ? "🎂 Aniversário" : "⏰ Lembrete", 15, Color.rgb(255, 230, 80));
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(8), 0, dp(8));
        panel.addView(status);

        TextView header = text(title, 28, Color.WHITE);
        header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, dp(6), 0, dp(6));
        panel.addView(header);

        if (!details.isEmpty()) {
            TextView body = text(details, 20, Color.WHITE);
            body.setGravity(Gravity.CENTER);
            body.setPadding(0, 0, 0, dp(14));
            panel.addView(body);
        }

        // A photo-gated dose offers only the camera button; the voice handlers also refuse snooze
        // and skip for it.
        if (medication) {
            if (photoConfirmationRequired) {
                Button confirm = actionButton("📷 CONFIRMAR DOSE", UiKit.MINT, Color.WHITE);
                confirm.setOnClickListener(v -> confirmMedicationTaken());
                panel.addView(confirm, buttonParams());
            } else {
                Button taken = actionButton("✓  JÁ TOMEI", UiKit.MINT, Color.WHITE);
                taken.setOnClickListener(v -> confirmMedicationTaken());
                panel.addView(taken, buttonParams());

                Button snooze = actionButton("ADIAR 10 MINUTOS", Color.WHITE, UiKit.PURPLE);
                snooze.setOnClickListener(v -> snoozeReminder(10));
                panel.addView(snooze, buttonParams());

                Button skip = actionButton("NÃO TOMEI", Color.argb(52, 255, 255, 255), Color.WHITE);
                skip.setOnClickListener(v -> skipMedication());
                panel.addView(skip, buttonParams());
            }
        } else {
            // Birthdays share completeRoutine, which does not mark them completed in RoutineStore.
            String label = birthday ? "ENTENDI" : "✓  ATIVIDADE CONCLUÍDA";
            Button done = actionButton(label, UiKit.CORAL, Color.WHITE);
            done.setOnClickListener(v -> completeRoutine());
            panel.addView(done, buttonParams());

            Button snooze = actionButton("FALAR NOVAMENTE EM 10 MINUTOS", Color.WHITE, UiKit.PURPLE);
            snooze.setOnClickListener(v -> snoozeReminder(10));
            panel.addView(snooze, buttonParams());
        }

        scroll.addView(panel, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
    }

    /**
     * One cycle: the tone rings for 4 s, then the reminder is spoken while the microphone listens,
     * and the tone comes back 20 s after the speech started. It goes on until an answer stops it.
     */
    private void ring() {
        if (!active) return;
        // A listen still pending from onNotUnderstood would otherwise start the microphone while
        // the tone plays.
        handler.removeCallbacks(listen);
        voiceCommands.stopListening();
        tone.start();
        // Timeline of one cycle: the tone starts at 0 ms, speak runs at 4000 ms, listen at 4350
        // ms, and ring again at 24000 ms, so the cycle repeats every 24 s.
        handler.postDelayed(speakAfterTone, 4000);
    }

    private void speak() {
        if (!active) return;
        // The tone stops before the voice begins, so the two never play together.
        tone.stop();
        String phrase = ReminderSpeechText.build(title, details, medication);
        // Without the natural voice, the system voice reads the reminder, as in the overlay.
        MaleOfflineVoice.speak(this, phrase, AppSettingsStore.voiceSpeed(this), () -> {
            // The utterance id includes the item id; QUEUE_FLUSH drops anything the engine was
            // still saying.
            if (speech != null) speech.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, "alarm_fallback_" + itemId);
        });
        handler.postDelayed(listen, 350);
        handler.postDelayed(ringCycle, 20000);
    }

    /** Without a recognizer or the microphone permission, the buttons are the only answers. */
    private void listen() {
        if (active && voiceCommands.isAvailable()) voiceCommands.startListening();
    }

    private void stopAlert() {
        // active is left unchanged: openCamera and the duplicate warning silence the alert but
        // keep the screen waiting for an answer, while finishReminder and onDestroy clear active
        // themselves.
        handler.removeCallbacks(ringCycle);
        handler.removeCallbacks(speakAfterTone);
        handler.removeCallbacks(listen);
        voiceCommands.stopListening();
        tone.stop();
        MaleOfflineVoice.stop();
        if (speech != null) speech.stop();
    }

    @Override
    public void onInit(int status) {
        // When initialisation fails, the engine stays unconfigured and is still used as the
        // fallback voice.
        if (status == TextToSpeech.SUCCESS) NaturalVoice.configure(this, speech, true);
    }

    /**
     * The spoken answers follow the overlay: a photo-confirmed dose is closed only with the
     * registered box, and a dose is recorded only for an explicit "taken" phrase; any other
     * confirmation records an acknowledgement.
     */
    private void setupVoiceCommands() {
        voiceCommands = new VoiceCommandListener(this, new VoiceCommandListener.Callback() {
            public void onListening() {}

            public void onConfirm(String spoken) {
                // A routine or birthday is completed by any confirmation. A dose is recorded for a
                // phrase such as "já tomei"; a plain confirmation such as "sim" only records an
                // acknowledgement.
                if (!medication) completeRoutine();
                else if (photoConfirmationRequired || explicitlyTaken(spoken)) confirmMedicationTaken();
                else acknowledgeMedication();
            }

            public void onSnooze(int minutes, String spoken) {
                if (photoConfirmationRequired) {
                    Toast.makeText(AlarmActivity.this,
                            "Esta dose só pode ser encerrada mostrando a caixa cadastrada.",
                            Toast.LENGTH_LONG).show();
                } else {
                    snoozeReminder(minutes);
                }
            }

            public void onSkip(String spoken) {
                if (photoConfirmationRequired) {
                    Toast.makeText(AlarmActivity.this,
                            "Confirme esta dose com a caixa cadastrada.",
                            Toast.LENGTH_LONG).show();
                } else if (medication) {
                    skipMedication();
                } else {
                    finishReminder();
                }
            }

            public void onNotUnderstood() {
                // Listening resumes after 350 ms. The ring step posted by speak is still pending,
                // so the cycle goes on.
                if (active) handler.postDelayed(listen, 350);
            }

            public void onUnavailable() {}
        });
    }

    /**
     * The checks run in the overlay's order: the photo gate, test mode, an occurrence already
     * taken, then a dose taken shortly before.
     */
    private void confirmMedicationTaken() {
        // A tap on the confirm button also leads here, so a gated dose always needs the photo.
        if (photoConfirmationRequired) {
            openCamera();
            return;
        }
        recordDose();
    }

    private void recordDose() {
        // Test mode writes nothing and only closes the screen.
        if (testMode) {
            finishReminder();
            return;
        }
        // An occurrence already taken is not recorded a second time; the screen closes with a
        // notice.
        if (MedicationHistoryStore.isOccurrenceTaken(this, itemId, scheduledAt)) {
            Toast.makeText(this, "Esta dose já foi registrada como tomada.", Toast.LENGTH_LONG).show();
            finishReminder();
            return;
        }
        MedicationEvent recent = MedicationHistoryStore.recentTaken(this, itemId, scheduledAt);
        // The first confirmation after a recent dose only silences the alert and warns; the second
        // one records the dose.
        if (recent != null && !duplicateOverrideArmed) {
            duplicateOverrideArmed = true;
            stopAlert();
            String hour = new SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(new Date(recent.timestamp));
            status.setText("⚠ Dose registrada às " + hour
                    + ". Se for realmente outra dose, confirme novamente.");
            Toast.makeText(this,
                    "Possível dose duplicada. Confirme novamente somente se tomou outra dose.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The order is: record history, mark completed, re-read the item for its lowStockAt, then
        // consume one unit from stock.
        MedicationHistoryStore.record(this, itemId, scheduledAt, title, details, "taken", 0);
        RoutineStore.markCompleted(this, itemId, true);
        RoutineItem taken = RoutineStore.findById(this, itemId);
        int remaining = RoutineStore.consumeMedicationDose(this, itemId);
        // A negative count skips the warning. Example: with lowStockAt 5, a remaining count of 3
        // notifies the contact and shows "Restam 3", while 6 shows the plain message.
        if (taken != null && remaining >= 0 && remaining <= taken.lowStockAt) {
            EmergencyContactHelper.notifyLowStock(this, taken, remaining);
            Toast.makeText(this, "Dose registrada. Restam " + remaining + " unidade(s).", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Dose registrada como tomada.", Toast.LENGTH_LONG).show();
        }
        finishReminder();
    }

    /**
     * The camera returns a small picture of the box. Without the camera permission this only asks
     * for it, and onRequestPermissionsResult opens the camera once it is granted.
     */
    private void openCamera() {
        // Silences the alert; active stays true, so the buttons still work while the camera is
        // open or the permission is being asked for.
        stopAlert();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        status.setText("📷 Mostre a caixa do medicamento para a câmera.");
        try {
            // Without an output URI, the capture intent returns only a small bitmap in the "data"
            // extra, which onActivityResult reads.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
        } catch (Exception e) {
            // Without a camera app, the screen stays silent and waits for another tap.
            Toast.makeText(this, "A câmera não está disponível neste celular.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // A refusal leaves the screen silent; tapping the confirm button asks again.
        if (requestCode == REQUEST_CAMERA && grants.length > 0
                && grants[0] == PackageManager.PERMISSION_GRANTED) openCamera();
    }

    /**
     * The dose is recorded only when the picture matches the registered box. Otherwise the screen
     * says so and waits for another picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture returns quietly and the screen keeps waiting.
        if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK || data == null) return;
        Bitmap photo = data.getParcelableExtra("data");
        RoutineItem item = RoutineStore.findById(this, itemId);
        // A missing item, a missing photo or an unparseable stored signature each count as a
        // mismatch.
        if (photo != null && item != null && sameBox(item.medicationBoxSignature, boxSignature(photo))) {
            recordDose();
            return;
        }
        status.setText("❌ Esta não é a caixa cadastrada. Tire outra foto da caixa do medicamento.");
        Toast.makeText(this, "Esta não é a caixa cadastrada.", Toast.LENGTH_LONG).show();
    }

    /**
     * The brightness of 8 × 8 points spread over the picture, one bit each: 1 when brighter than
     * the average. The 64 bits are written as 16 hexadecimal digits.
     */
    private static String boxSignature(Bitmap photo) {
        int[] cells = new int[64];
        long total = 0;
        for (int cell = 0; cell < 64; cell++) {
            // Points sit at the centres of a 16-step grid: on a picture 160 pixels wide, column 0
            // is at x = 10 and column 7 at x = 150.
            int color = photo.getPixel((cell % 8 * 2 + 1) * photo.getWidth() / 16,
                    (cell / 8 * 2 + 1) * photo.getHeight() / 16);
            // The weights 30, 59 and 11 add up to 100, so each value runs from 0 to 25500.
            cells[cell] = Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11;
            total += cells[cell];
        }
        long bits = 0;
        for (int cell = 0; cell < 64; cell++) {
            // Comparing cell × 64 with the total is the same as comparing the cell with the mean,
            // without a division. Cell 0 fills bit 63, so the top-left point becomes the first hex
            // digit.
            if (cells[cell] * 64L > total) bits |= 1L << (63 - cell);
        }
        // Zero-padded, so a result with only the top bit set reads "8000000000000000".
        return String.format(Locale.US, "%016x", bits);
    }

    /**
     * Light and framing change a little between pictures of the same box, so a few differing
     * cells still match.
     */
    private static boolean sameBox(String registered, String taken) {
        try {
            // XOR leaves one bit for each differing cell, and bitCount counts them. For example, 7
            // differing cells match and 11 do not.
            return Long.bitCount(Long.parseUnsignedLong(registered, 16)
                    ^ Long.parseUnsignedLong(taken, 16)) <= MAX_SIGNATURE_DISTANCE;
        } catch (NumberFormatException e) {
            // A null, empty or non-hex signature ends up here as a mismatch.
            return false;
        }
    }

    private void skipMedication() {
        // Outside test mode, a skip records history, marks the item not completed and notifies the
        // emergency contact.
        if (!testMode) MedicationHistoryStore.record(this, itemId, scheduledAt, title, details, "skipped", 0);
        if (!testMode) RoutineStore.markCompleted(this, itemId, false);
        if (!testMode) EmergencyContactHelper.notifyDoseSkipped(this, itemId, scheduledAt, title, details);
        finishReminder();
    }

    private void acknowledgeMedication() {
        // An acknowledgement is recorded in history only: the item is not marked completed and no
        // stock is consumed.
        if (!testMode) MedicationHistoryStore.record(this, itemId, scheduledAt, title, details, "acknowledged", 0);
        finishReminder();
    }

    private void completeRoutine() {
        // Birthday ids come from BirthdayScheduler's own list, not from RoutineStore, so they are
        // not marked.
        if (!birthday && !testMode) RoutineStore.markCompleted(this, itemId, true);
        finishReminder();
    }

    private void snoozeReminder(int minutes) {
        // Only doses record a snooze; the scheduler is chosen by the birthday flag, and test mode
        // reschedules nothing.
        if (medication && !testMode) MedicationHistoryStore.record(this, itemId, scheduledAt, title, details, "snoozed", minutes);
        if (!testMode) {
            if (birthday) BirthdayScheduler.snooze(this, itemId, minutes);
            else AlarmScheduler.snooze(this, itemId, minutes);
        }
        finishReminder();
    }

    private void finishReminder() {
        // active is cleared before stopAlert, so a retry or a step that arrives later does
        // nothing.
        active = false;
        stopAlert();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(itemId);
        finish();
    }

    @Override
    protected void onDestroy() {
        active = false;
        stopAlert();
        voiceCommands.destroy();
        speech.shutdown();
        // Cleared so that the fallback voice and stopAlert skip the engine that has been shut
        // down.
        speech = null;
        super.onDestroy();
    }

    /**
     * A bare "tomei" must be the whole phrase, so "não tomei" does not count as taken.
     */
    private boolean explicitlyTaken(String value) {
        String normalized = normalize(value);
        // "Já tomei o remédio" normalizes to "ja tomei o remedio" and counts, while "não tomei"
        // matches none of the tests.
        return normalized.contains("ja tomei") || normalized.equals("tomei")
                || normalized.contains("medicamento tomado")
                || normalized.contains("remedio tomado");
    }

    /**
     * "Remédio" and "CÁPSULA" become "remedio" and "capsula".
     */
    private String normalize(String value) {
        String lower = value.toLowerCase(new Locale("pt", "BR"));
        // NFD splits accented letters into base letter plus combining mark, \p{M} removes the
        // marks, and runs of whitespace collapse to single spaces.
        return Normalizer.normalize(lower, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private Button actionButton(String value, int background, int textColor) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(textColor);
        button.setAllCaps(false);
        button.setBackground(UiKit.ripple(background, Color.argb(70, 255, 255, 255), 18, this));
        return button;
    }

    private LinearLayout.LayoutParams buttonParams() {
        // Each button takes the full width and is 60 dp tall, with 6 dp above and below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60));
        params.setMargins(0, dp(6), 0, dp(6));
        return params;
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }
}
