/*
 * Turns one spoken reply into a reminder command. startListening opens a fresh platform speech
 * recognizer set up for Brazilian Portuguese, and this object receives its callbacks. When results
 * arrive, each candidate phrase is normalized and tested for skip, then snooze, then confirm
 * phrases, and the first hit goes to the Callback; with no hit, onNotUnderstood fires. The
 * destroyed and endingSession flags are shared by the start, stop, error and result paths, so a
 * session this class ended itself raises no not-understood or unavailable report.
 */
package com.obberex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

public class VoiceCommandListener implements RecognitionListener {

    /**
     * Receives the outcome of one listening session; every spokenText argument is the raw
     * recognizer phrase, before normalization.
     */
    public interface Callback {
        void onListening();
        void onConfirm(String spokenText);
        void onSkip(String spokenText);
        /**
         * minutes comes from extractMinutes: 1 to 720 when a usable number was heard, otherwise a
         * word-based value or the default of 30.
         */
        void onSnooze(int minutes, String spokenText);
        void onNotUnderstood();
        void onUnavailable();
    }

    private final Context context;
    private final Callback callback;
    private SpeechRecognizer recognizer;
    /**
     * Set only by destroy and never cleared; once set, startListening returns at once and the
     * error and result paths stop reporting.
     */
    private boolean destroyed = false;
    /**
     * True while this class is tearing a session down, so an onError that arrives after it stopped
     * the session is not reported as not understood.
     */
    private boolean endingSession = false;

    public VoiceCommandListener(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Needs both the runtime microphone permission and an available recognition service; if either
     * is missing, startListening reports onUnavailable.
     */
    public boolean isAvailable() {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && SpeechRecognizer.isRecognitionAvailable(context);
    }

    public void startListening() {
        if (destroyed) return;
        if (!isAvailable()) {
            callback.onUnavailable();
            return;
        }
        // Destroys any previous recognizer first, which sets endingSession; the next line clears
        // it so errors from the new session are reported again.
        stopListening();
        endingSession = false;
        // A new recognizer is created for every session, because stopListening destroys the old
        // one and drops the reference.
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "pt-BR");
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        // Up to five alternatives come back, and process tries them in order, so a lower-ranked
        // alternative can still match when the top one does not.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Diga desligue, já entendi ou adiar 30 minutos");
        // Biasing strings are only available from API 33; older devices get plain free-form
        // recognition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ArrayList<String> hints = new ArrayList<>();
            hints.add("desligue");
            hints.add("desligar alarme");
            hints.add("pare o alarme");
            hints.add("já entendi");
            hints.add("já tomei");
            hints.add("ok já tomei");
            hints.add("já escutei");
            hints.add("pode desligar o alarme");
            hints.add("tudo bem já escutei");
            hints.add("adiar trinta minutos");
            intent.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, hints);
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_BIASING_DEVICE_CONTEXT, true);
        }
        // The values are milliseconds: at least 1.5 s of speech, 2.5 s of silence to end input,
        // and 1.8 s for a possibly complete phrase.
        intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 1500L);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2500L);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1800L);
        try {
            // onListening fires before the start call; if starting throws, the catch destroys the
            // recognizer and reports onUnavailable unless the listener was destroyed meanwhile.
            callback.onListening();
            recognizer.startListening(intent);
        } catch (SecurityException | IllegalStateException erro) {
            stopListening();
            if (!destroyed) callback.onUnavailable();
        }
    }

    public void stopListening() {
        // Does nothing when no session is open, so calling it twice or before any start has no
        // effect.
        if (recognizer == null) return;
        endingSession = true;
        // Exceptions from cancel or destroy are swallowed, so the reference below is always
        // cleared.
        try {
            recognizer.cancel();
            recognizer.destroy();
        } catch (Exception ignored) {
        }
        recognizer = null;
    }

    /**
     * Permanent: startListening does nothing after this.
     */
    public void destroy() {
        destroyed = true;
        stopListening();
    }

    /**
     * Within one phrase, skip is checked before confirm, so "nao vou tomar" counts as a skip even
     * though it contains the confirm phrase "vou tomar". Returns false on null or no match, and
     * the caller then decides whether to report not understood.
     */
    private boolean process(ArrayList<String> matches) {
        if (matches == null) return false;
        for (String rawPhrase : matches) {
            String phrase = normalize(rawPhrase);
            if (isSkipCommand(phrase)) {
                callback.onSkip(rawPhrase);
                return true;
            }
            if (isSnoozeCommand(phrase)) {
                callback.onSnooze(extractMinutes(phrase), rawPhrase);
                return true;
            }
            if (isConfirmCommand(phrase)) {
                callback.onConfirm(rawPhrase);
                return true;
            }
        }
        return false;
    }

    private boolean isConfirmCommand(String phrase) {
        // The single word "para" counts only as the whole phrase, while the list below also
        // matches as whole words inside a longer phrase.
        if (phrase.equals("para")) return true;
        String[] commands = {
                "ok", "entendi", "ja entendi", "desliga", "desligue", "desligar", "desligue o lembrete",
                "desligar lembrete", "parar", "pare", "confirmar", "confirmado", "ta bom", "esta bom",
                "vou tomar", "ja tomei", "vou fazer", "pode parar", "pode desligar", "obrigado", "obrigada",
                "certo", "beleza", "tudo bem", "pode fechar", "fechar", "fecha", "encerra", "encerrar",
                "cancela", "cancelar", "desativar", "desative", "ok assistente", "pronto", "ja fiz",
                "vou beber", "ja bebi", "desligar alarme", "para alarme", "pare alarme",
                "pode desligar alarme", "pare o alarme", "parar o alarme", "pare de tocar", "parou",
                "pode parar de tocar", "silencio", "silenciar", "ja vou", "vou agora",
                "vou tomar agora", "vou fazer agora", "entendido", "ta certo", "esta certo",
                "combinado", "pode deixar", "deixa comigo", "ja escutei", "ja ouvi", "ok ja tomei",
                "ok pode desligar", "tudo bem ja escutei", "tudo bem ja ouvi",
                "pode desligar o alarme", "pode fechar a rotina"
        };
        // Example: "ta tudo bem sim" matches "tudo bem" as a whole-word run.
        for (String command : commands) {
            if (containsWholeCommand(phrase, command)) return true;
        }
        return false;
    }

    private boolean isSkipCommand(String phrase) {
        String[] commands = {
                "nao tomei", "nao vou tomar", "pular dose", "pule a dose", "nao quero tomar"
        };
        for (String command : commands) {
            if (containsWholeCommand(phrase, command)) return true;
        }
        return false;
    }

    private boolean containsWholeCommand(String phrase, String command) {
        // Padding both sides with spaces limits matches to whole words, so "pare" matches "pare
        // agora" but not "parede"; the phrase is already normalized to single spaces.
        return phrase.equals(command) || (" " + phrase + " ").contains(" " + command + " ");
    }

    private boolean isSnoozeCommand(String phrase) {
        // These are plain substring tests, not whole words. "mais " needs a following space, and
        // because the phrase is trimmed, a trailing "mais" at the end does not match.
        return phrase.contains("adiar")
                || phrase.contains("adie")
                || phrase.contains("mais ")
                || phrase.contains("depois")
                || phrase.contains("daqui")
                || phrase.contains("mais tarde")
                || phrase.contains("lembrar novamente")
                || phrase.contains("lembre novamente");
    }

    /**
     * The first run of digits giving 1 to 720 minutes wins, counted in hours when "hora" follows
     * it. Examples: "adiar 0 ou 45" gives 45, "adiar 2 horas" gives 120. A run too long for an int
     * fails to parse and is skipped. Without a usable number, the word checks below apply in
     * order, and the first hit wins.
     */
    private int extractMinutes(String phrase) {
        // Splitting on non-digit runs leaves only the digit runs, plus a leading empty string when
        // the phrase starts with a non-digit: "adiar 2 horas" gives ["", "2"].
        String[] parts = phrase.split("\\D+");
        for (String part : parts) {
            if (part.isEmpty()) continue;
            try {
                int value = Integer.parseInt(part);
                // The leading space anchors the number, so in "adiar 12 horas" the part "12"
                // becomes 720, and a part "2" would not match inside "12 hora".
                if ((" " + phrase).contains(" " + part + " hora")) value *= 60;
                if (value >= 1 && value <= 720) return value;
            } catch (NumberFormatException ignored) {
            }
        }
        // Order matters: "uma hora e meia" hits the first check and gives 60, not 30.
        if (phrase.contains("uma hora") || phrase.contains("1 hora")) return 60;
        if (phrase.contains("meia hora")) return 30;
        if (phrase.contains("quinze")) return 15;
        if (phrase.contains("vinte")) return 20;
        if (phrase.contains("trinta")) return 30;
        if (phrase.contains("quarenta")) return 40;
        if (phrase.contains("cinquenta")) return 50;
        if (phrase.contains("sessenta")) return 60;
        if (phrase.contains("dez")) return 10;
        // Snooze was detected but no duration was recognized.
        return 30;
    }

    private String normalize(String input) {
        // Lowercases with pt-BR rules and uses NFD to split accented letters so the combining
        // marks can be dropped. Every other character outside a-z, 0-9 and space then becomes a
        // space, and runs of spaces collapse. Example: "Já  tomei!" becomes "ja tomei", and "ç"
        // becomes "c".
        String lower = input.toLowerCase(new Locale("pt", "BR"));
        String withoutAccents = Normalizer.normalize(lower, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return withoutAccents.replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * These lifecycle hooks are unused; only onError, onResults and onPartialResults act.
     */
    @Override public void onReadyForSpeech(Bundle params) { }
    @Override public void onBeginningOfSpeech() { }
    @Override public void onRmsChanged(float rmsdB) { }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onEndOfSpeech() { }

    @Override
    public void onError(int error) {
        // The flag is read before stopListening sets it; otherwise every error would look
        // self-ended and onNotUnderstood would never fire.
        boolean wasEnding = endingSession;
        stopListening();
        if (!destroyed && !wasEnding) callback.onNotUnderstood();
    }

    @Override
    public void onResults(Bundle results) {
        // matches may be null; process then returns false, and onNotUnderstood fires unless the
        // listener was destroyed.
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Marks the session as ending before teardown, so an onError delivered during the stop is
        // not reported as well.
        endingSession = true;
        stopListening();
        if (!process(matches) && !destroyed) callback.onNotUnderstood();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // Partial results are not asked for: a match in them would fire the callback and end the
        // session before the rest of the phrase is heard. A recognizer that sends them anyway ends
        // it here on a match.
        if (process(partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION))) {
            stopListening();
        }
    }

    @Override public void onEvent(int eventType, Bundle params) { }
}
