/*
 * Saves and restores the app's SharedPreferences files as one JSON document through a content URI.
 * Export tags each value with its type so restore can call the matching editor method. Restore
 * checks the format marker and schema, rewrites each listed store that appears in the file, and
 * then re-arms every scheduler so alarms match the restored data.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppBackupManager {
    /**
     * Written as "format" on export. Restore rejects files whose format is not this value.
     */
    private static final String MARKER = "com.obberex.app.backup";
    /**
     * 4 * 1024 * 1024 = 4,194,304. readLimited compares this against the count of characters read.
     */
    private static final int MAX_BACKUP_BYTES = 4 * 1024 * 1024;
    /**
     * Only these stores are exported or restored. Names in the file that are not in this list are
     * ignored.
     */
    private static final String[] PREFERENCES = {
        "minha_rotina", "assistente_diario_perfil", "assistente_diario_compras",
        "assistente_diario_aniversarios", "agente_rotina_medicamentos",
        "agente_rotina_configuracoes", "horoscopo_diario", "mensagem_positiva_diaria"
    };

    private AppBackupManager() {}

    public static void exportTo(Context context, Uri uri) throws IOException, JSONException {
        JSONObject root = new JSONObject();
        // createdAt is written but not read back by restore.
        root.put("format", MARKER); root.put("schema", 1); root.put("createdAt", System.currentTimeMillis());
        JSONObject storages = new JSONObject();
        for (String name : PREFERENCES) {
            JSONObject values = new JSONObject();
            for (Map.Entry<String, ?> entry : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
                values.put(entry.getKey(), encode(entry.getValue()));
            }
            storages.put(name, values);
        }
        root.put("preferences", storages);
        // Mode "wt" truncates an existing file, so an older, longer backup leaves no trailing
        // bytes.
        try (OutputStream output = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) throw new IOException("Não foi possível abrir o arquivo.");
            output.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Each store is committed on its own. If a later store has an unknown type, the exception
     * stops the loop, but stores committed earlier stay restored.
     */
    public static void restoreFrom(Context context, Uri uri) throws IOException, JSONException {
        String text = readLimited(context, uri);
        JSONObject root = new JSONObject(text);
        if (!MARKER.equals(root.optString("format")) || root.optInt("schema", 0) != 1) {
            throw new JSONException("Este arquivo não é um backup válido do Agente de Rotinas.");
        }
        JSONObject storages = root.getJSONObject("preferences");
        Set<String> missing = new HashSet<>(Arrays.asList(PREFERENCES));
        for (String name : PREFERENCES) {
            // A store absent from the file keeps its current contents.
            if (!storages.has(name)) continue;
            JSONObject values = storages.getJSONObject(name);
            // clear() and the new values go into one editor, so present stores are replaced rather
            // than merged. commit() is synchronous, so the values are stored before the schedulers
            // run.
            SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
            JSONArray keys = values.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);
                    put(editor, key, values.getJSONObject(key));
                }
            }
            editor.commit();
            missing.remove(name);
        }
        // Schedulers read the just-committed preferences to arm their alarms.
        AlarmScheduler.scheduleAll(context);
        BirthdayScheduler.scheduleAll(context);
        HoroscopeScheduler.schedule(context);
        PositiveMessageScheduler.schedule(context);
        MedicationExpiryScheduler.schedule(context);
    }

    /**
     * Wraps a value as {"type","value"}. For example, 1.5f becomes {"type":"float","value":1.5}
     * and a string set becomes a JSON array of strings. Any other type is stored as text via
     * String.valueOf.
     */
    private static JSONObject encode(Object value) throws JSONException {
        JSONObject item = new JSONObject();
        if (value instanceof Boolean) item.put("type", "boolean").put("value", value);
        else if (value instanceof Integer) item.put("type", "int").put("value", value);
        else if (value instanceof Long) item.put("type", "long").put("value", value);
        else if (value instanceof Float) item.put("type", "float").put("value", ((Float) value).doubleValue());
        else if (value instanceof Set) {
            JSONArray values = new JSONArray();
            for (Object entry : (Set<?>) value) values.put(String.valueOf(entry));
            item.put("type", "strings").put("value", values);
        } else item.put("type", "string").put("value", String.valueOf(value));
        return item;
    }

    /**
     * Reverses encode type by type. "float" is read as a double and narrowed, and an unrecognized
     * type throws JSONException.
     */
    private static void put(SharedPreferences.Editor editor, String key, JSONObject item) throws JSONException {
        String type = item.getString("type");
        switch (type) {
            case "boolean": editor.putBoolean(key, item.getBoolean("value")); break;
            case "int": editor.putInt(key, item.getInt("value")); break;
            case "long": editor.putLong(key, item.getLong("value")); break;
            case "float": editor.putFloat(key, (float) item.getDouble("value")); break;
            case "string": editor.putString(key, item.getString("value")); break;
            case "strings":
                JSONArray values = item.getJSONArray("value");
                Set<String> strings = new HashSet<>();
                for (int i = 0; i < values.length(); i++) strings.add(values.getString(i));
                editor.putStringSet(key, strings); break;
            default: throw new JSONException("Tipo de dado desconhecido no backup.");
        }
    }

    /**
     * Reads UTF-8 in 4096-character chunks and stops with IOException once the total passes the
     * limit, so oversized input is never fully buffered.
     */
    private static String readLimited(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Não foi possível abrir o arquivo.");
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            char[] chunk = new char[4096];
            int total = 0, read;
            while ((read = reader.read(chunk)) >= 0) {
                total += read;
                if (total > MAX_BACKUP_BYTES) throw new IOException("O arquivo é grande demais.");
                builder.append(chunk, 0, read);
            }
            return builder.toString();
        }
    }
}
