/*
 * Sends caregiver notices (missed dose, low stock, test and contact confirmation) as JSON POSTs to
 * a backend. Each public method checks its setting and builds an event-specific payload, then
 * hands it to send. send checks the service configuration and phone number, merges shared identity
 * fields with the payload on a single background thread, posts it, and records the last status. On
 * success it also stores a per-event sent flag that wasSent reads. Event ids are SHA-256 hex of
 * the event fields, so the same event always yields the same id, and every outcome reaches the
 * callback on the main thread.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Sends explicitly authorized notices to the registered caregiver through the backend. */
public final class AutomaticMessageSender {
    /**
     * Holds the last status text, its time and one sent_<eventId> flag per delivered event.
     */
    private static final String PREFS = "agente_mensagens_automaticas";
    private static final String LAST_STATUS = "last_status";
    private static final String LAST_STATUS_AT = "last_status_at";
    /**
     * One thread, so sends run one at a time in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used to deliver every callback, including early refusals.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onComplete(boolean sent, String message);
    }

    private AutomaticMessageSender() { }

    public static void sendMissedDose(
            Context context,
            int itemId,
            long scheduledAt,
            String medication,
            String details,
            Callback callback
    ) {
        if (!AppSettingsStore.automaticMissedDoseEnabled(context)) {
            complete(callback, false, "Envio automático de dose não confirmada desativado.");
            return;
        }
        // wasSent finds this event only when called with type "missed_dose", the same item id and
        // time, and count -1.
        String id = eventId("missed_dose", itemId, scheduledAt, -1);
        JSONObject payload = new JSONObject();
        try {
            payload.put("medication", safe(medication, 100));
            payload.put("details", safe(details, 160));
            payload.put("scheduledAt", scheduledAt);
        } catch (Exception ignored) { }
        send(context, id, "missed_dose", payload, callback);
    }

    public static void sendLowStock(
            Context context,
            RoutineItem item,
            int daysRemaining,
            Callback callback
    ) {
        if (!AppSettingsStore.automaticLowStockEnabled(context)) {
            complete(callback, false, "Envio automático de estoque baixo desativado.");
            return;
        }
        // Time is fixed at 0 and the day count is the extra, so a new remaining count gives a new
        // id while a repeated count repeats it.
        String id = eventId("low_stock", item.id, 0L, daysRemaining);
        JSONObject payload = new JSONObject();
        try {
            payload.put("medication", safe(item.title, 100));
            payload.put("details", safe(item.details, 160));
            // The payload clamps negative counts to 0, but the id above uses the raw value.
            payload.put("remaining", Math.max(0, daysRemaining));
        } catch (Exception ignored) { }
        send(context, id, "low_stock", payload, callback);
    }

    public static void sendTest(Context context, Callback callback) {
        if (!AppSettingsStore.automaticMessagesEnabled(context)) {
            complete(callback, false,
                    "Ative as mensagens automáticas e aceite a autorização.");
            return;
        }
        JSONObject payload = new JSONObject();
        try { payload.put("medication", "mensagem de teste"); } catch (Exception ignored) { }
        // The current time in the id makes every test a distinct event.
        send(context, eventId("test", 0, System.currentTimeMillis(), 0),
                "test", payload, callback);
    }

    public static void sendContactConfirmation(Context context, Callback callback) {
        if (!AppSettingsStore.automaticMessagesEnabled(context)) {
            complete(callback, false,
                    "Ative as mensagens automáticas e aceite a autorização.");
            return;
        }
        String phone = normalizePhone(AppSettingsStore.emergencyPhone(context));
        // After normalization a valid number has 12 or 13 digits, such as a 10- or 11-digit
        // national number given the 55 prefix; send repeats this check.
        if (phone.length() < 12 || phone.length() > 13) {
            complete(callback, false, "Telefone do responsável inválido.");
            return;
        }
        JSONObject payload = new JSONObject();
        try { payload.put("confirmation", true); } catch (Exception ignored) { }
        // The id depends only on the phone, so confirming the same number again reuses it and a
        // new number gets a new one.
        send(context, hash("contact_confirmation:" + phone),
                "contact_confirmation", payload, callback);
    }

    public static boolean wasSent(Context context, String type, int itemId, long at, int count) {
        // Rebuilds the same hash send stores under, so the arguments must match those the sender
        // used.
        String key = "sent_" + eventId(type, itemId, at, count);
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static String lastStatus(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String status = preferences.getString(LAST_STATUS, "Nenhum envio realizado.");
        long at = preferences.getLong(LAST_STATUS_AT, 0L);
        // With no stored time (nothing sent yet), the status is returned without a date.
        if (at <= 0L) return status;
        return status + " • " + DateFormat.format("dd/MM HH:mm", at);
    }

    private static void send(
            Context context,
            String eventId,
            String type,
            JSONObject event,
            Callback callback
    ) {
        // The application context is used inside the background task instead of the caller's
        // context.
        Context app = context.getApplicationContext();
        // These refusals happen on the calling thread before any work is queued; the callback
        // still arrives on the main thread.
        if (!AdsCloudConfig.isCaregiverMessagingConfigured()) {
            complete(callback, false, "Serviço automático ainda não foi publicado.");
            return;
        }
        String phone = normalizePhone(AppSettingsStore.emergencyPhone(app));
        if (phone.length() < 12 || phone.length() > 13) {
            complete(callback, false, "Telefone do responsável inválido.");
            return;
        }
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            boolean sent = false;
            String message;
            try {
                JSONObject body = new JSONObject();
                body.put("eventId", eventId);
                body.put("installationId", InstallationReporter.installationId(app));
                body.put("type", type);
                body.put("contactName", safe(AppSettingsStore.emergencyName(app), 80));
                body.put("contactPhone", phone);
                body.put("patientName", safe(ProfileStore.load(app).name, 80));
                body.put("consentAt", AppSettingsStore.caregiverConsentAt(app));
                // Event keys are copied after the shared fields, so an event key with the same
                // name overwrites the shared value.
                Iterator<String> keys = event.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    body.put(key, event.opt(key));
                }

                URL url = new URL("https://messaging-worker.example");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty(
                        "Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends the body with a known Content-Length instead of chunking
                // it.
                connection.setFixedLengthStreamingMode(encoded.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(encoded);
                }
                int status = connection.getResponseCode();
                // Error responses are read from the error stream, which may be null; readResponse
                // then returns an empty string.
                InputStream stream = status >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                String responseText = readResponse(stream);
                // An empty body becomes an empty object, so "sent" reads false; a body that is not
                // valid JSON throws and falls to the catch below.
                JSONObject response = responseText.isEmpty()
                        ? new JSONObject() : new JSONObject(responseText);
                // Success needs both a 2xx status and an explicit "sent": true from the server.
                sent = status >= 200 && status < 300 && response.optBoolean("sent", false);
                message = sent ? "Mensagem automática enviada ao responsável."
                        : safe(response.optString(
                        "message", "Não foi possível enviar. Use o aviso manual."), 180);
            } catch (Exception ignored) {
                // Any failure, including a timeout or a malformed reply, leaves sent false and
                // stores this generic text.
                message = "Serviço indisponível ou celular sem internet.";
            } finally {
                if (connection != null) connection.disconnect();
            }
            SharedPreferences.Editor editor = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(LAST_STATUS, message)
                    .putLong(LAST_STATUS_AT, System.currentTimeMillis());
            // Only successful events are flagged, so wasSent stays false after a failed attempt.
            if (sent) editor.putBoolean("sent_" + eventId, true);
            editor.apply();
            // The callback is posted after the status edit is applied, so a status read from
            // inside the callback already sees this result.
            complete(callback, sent, message);
        });
    }

    private static String readResponse(InputStream stream) {
        if (stream == null) return "";
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int total = 0;
            int read;
            // Stops after 32000 bytes; the last chunk is cut to fit, which can split a multibyte
            // UTF-8 character.
            while ((read = input.read(buffer)) != -1 && total < 32000) {
                int count = Math.min(read, 32000 - total);
                output.write(buffer, 0, count);
                total += count;
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void complete(Callback callback, boolean sent, String message) {
        // A null callback is allowed; the result is then only stored.
        if (callback != null) MAIN.post(() -> callback.onComplete(sent, message));
    }

    private static String normalizePhone(String value) {
        String digits = value == null ? "" : value.replaceAll("\\D", "");
        // Only 10 or 11 digits count as a national number and get the 55 prefix; a 13-digit input
        // is returned unchanged.
        return digits.length() == 10 || digits.length() == 11 ? "55" + digits : digits;
    }

    private static String safe(String value, int max) {
        String clean = value == null ? "" : value.trim();
        // Truncates by UTF-16 length after trimming, and null becomes an empty string.
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    private static String eventId(String type, int itemId, long scheduledAt, int extra) {
        // Joins the fields with colons before hashing, e.g. "low_stock:3:0:5" for item 3 with 5
        // days left.
        return hash(type + ":" + itemId + ":" + scheduledAt + ":" + extra);
    }

    private static String hash(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(hash.length * 2);
            // SHA-256 gives 32 bytes, written as 64 lowercase hex characters.
            for (byte b : hash) result.append(String.format(Locale.US, "%02x", b & 0xff));
            return result.toString();
        } catch (Exception ignored) {
            // If SHA-256 is unavailable, the hex hashCode is repeated and cut to 64 characters, so
            // ids keep the same length.
            String code = Integer.toHexString(value.hashCode());
            StringBuilder fallback = new StringBuilder(64);
            while (fallback.length() < 64) fallback.append(code);
            return fallback.substring(0, 64);
        }
    }
}
