/*
 * Persists routine items as one JSON string in a private preferences file, together with a day
 * stamp and a signature of the spoken text. load is the entry point for every read: it seeds
 * defaults on first use or after a parse error, and clears completion flags when the stored day
 * differs from today. The three mutators each load, change the matching item and save while
 * holding the class lock. save also asks the offline voice to prepare phrases again when the
 * spoken text of enabled items changes, and markCompleted opens the celebration screen once the
 * last of today's routines is done.
 */
package com.obberex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The routine list is stored as one JSON array string in SharedPreferences. load, save,
 * setEnabled, markCompleted and consumeMedicationDose are synchronized on the class.
 */
public class RoutineStore {
    private static final String PREFS = "minha_rotina";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_DAY = "completed_day";
    private static final String KEY_SPEECH_SIGNATURE = "speech_signature";

    public static synchronized List<RoutineItem> load(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The yyyy-MM-dd string in Locale.US keeps the digits ASCII, so plain string equality
        // detects a new day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String savedDay = pref.getString(KEY_DAY, "");
        String rawItems = pref.getString(KEY_ITEMS, "");

        List<RoutineItem> items = new ArrayList<>();
        // On first run there is no stored list, so the defaults are written and today is stamped.
        if (rawItems.isEmpty()) {
            items = defaults();
            save(context, items);
            pref.edit().putString(KEY_DAY, today).apply();
            return items;
        }

        try {
            JSONArray array = new JSONArray(rawItems);
            for (int i = 0; i < array.length(); i++) {
                RoutineItem item = RoutineItem.fromJson(array.getJSONObject(i));
                // Reinicia somente o estado de conclusão; nome, horário e configurações ficam.
                if (!today.equals(savedDay)) item.completed = false;
                items.add(item);
            }

            // Writing back on a new day makes the reset persist and updates the stamp, so the
            // reset happens only once per day.
            if (!today.equals(savedDay)) {
                save(context, items);
                pref.edit().putString(KEY_DAY, today).apply();
            }
        } catch (JSONException error) {
            items = defaults();
            save(context, items);
        }
        return items;
    }

    public static synchronized void save(Context context, List<RoutineItem> items) {
        JSONArray array = new JSONArray();
        for (RoutineItem item : items) {
            // An item whose toJson throws is silently left out of the stored array.
            try { array.put(item.toJson()); }
            catch (JSONException ignored) {}
        }
        // Each save stamps today, so items written after midnight are not reset again on the next
        // load that day.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        StringBuilder speechSignature = new StringBuilder();
        // Only enabled items contribute, each with id, title, details and medication flag, so
        // toggling enabled or editing these texts changes the signature, while time or stock edits
        // do not.
        for (RoutineItem item : items) {
            if (item.enabled) {
                speechSignature.append(item.id).append('|')
                        .append(item.title).append('|')
                        .append(item.details).append('|')
                        .append(item.isMedication()).append(';');
            }
        }
        boolean speechTextChanged = !speechSignature.toString().equals(
                pref.getString(KEY_SPEECH_SIGNATURE, ""));

        // commit writes synchronously, so the new list is stored before voice preparation starts
        // or the caller continues.
        pref.edit().putString(KEY_ITEMS, array.toString()).putString(KEY_DAY, today)
                .putString(KEY_SPEECH_SIGNATURE, speechSignature.toString()).commit();

        // The application context is passed to the preparer so it does not keep a reference to an
        // Activity context.
        if (speechTextChanged && !AudioPreparationStatus.read(context).running) {
            // Prepara novamente as frases faladas quando o texto das rotinas ativas muda.
            MaleOfflineVoice.prepareRoutinePhrases(context.getApplicationContext());
        }
    }

    public static synchronized boolean setEnabled(Context context, int id, boolean enabled) {
        // Returns false and writes nothing when no item has the id; only the first match is
        // changed.
        List<RoutineItem> items = load(context);
        boolean found = false;
        for (RoutineItem item : items) {
            if (item.id == id) { item.enabled = enabled; found = true; break; }
        }
        if (found) save(context, items);
        return found;
    }

    public static RoutineItem findById(Context context, int id) {
        // The returned item is a fresh object built by load, so changing it has no effect until it
        // is part of a list passed to save.
        for (RoutineItem item : load(context)) if (item.id == id) return item;
        return null;
    }

    public static synchronized void markCompleted(Context context, int id, boolean completed) {
        List<RoutineItem> items = load(context);
        for (RoutineItem item : items) {
            if (item.id == id) {
                // completedNow is true only for a false-to-true change, so marking an item that is
                // already done, or clearing one, never opens the celebration.
                boolean completedNow = completed && !item.completed;
                item.completed = completed;
                // The list is saved even when the flag did not change.
                save(context, items);
                if (completedNow && allOfTodaysRoutinesCompleted(items)) {
                    Intent success = new Intent(context, CompletionCelebrationActivity.class);
                    // NEW_TASK is needed because the context may not be an Activity; CLEAR_TOP
                    // removes any activities above an existing celebration instance in the task.
                    success.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(success);
                }
                break;
            }
        }
    }

    /**
     * Verifica se todas as tarefas ativas de hoje foram concluídas.
     * Retorna false quando não há nenhuma tarefa para hoje.
     */
    private static boolean allOfTodaysRoutinesCompleted(List<RoutineItem> items) {
        java.util.Calendar today = java.util.Calendar.getInstance();
        int count = 0;
        for (RoutineItem item : items) {
            if (!item.enabled) continue;
            // A dated item counts only on that exact day (Calendar months start at 0, hence the
            // +1); otherwise the weekday bitmask decides.
            boolean forToday = item.specificDate
                    ? item.year == today.get(java.util.Calendar.YEAR)
                    && item.month == today.get(java.util.Calendar.MONTH) + 1
                    && item.day == today.get(java.util.Calendar.DAY_OF_MONTH)
                    : item.runsOnCalendarDay(today.get(java.util.Calendar.DAY_OF_WEEK));
            if (!forToday) continue;
            count++;
            // Returns false at the first pending item, so with three items due today and one
            // unfinished the result is false even if the other two are done.
            if (!item.completed) return false;
        }
        return count > 0;
    }

    public static synchronized int consumeMedicationDose(Context context, int id) {
        List<RoutineItem> items = load(context);
        for (RoutineItem item : items) {
            if (item.id == id && item.tracksStock()) {
                // Subtracts at least one unit and stops at 0, so 3 units with a dose of 2 leave 1
                // and then 0, never -1, which would turn tracking off.
                item.stockUnits = Math.max(0, item.stockUnits
                        - Math.max(1, item.unitsPerDose));
                save(context, items);
                return item.stockUnits;
            }
        }
        // -1 covers both an unknown id and an item that does not track stock.
        return -1;
    }

    private static List<RoutineItem> defaults() {
        List<RoutineItem> items = new ArrayList<>();
        // Every default uses mask 127 (every day); only the first has a 40-minute repeat interval,
        // and the second and fifth start disabled. The medication item keeps stock at -1, so it
        // tracks no stock until a count is set.
        items.add(new RoutineItem(101, "Beber água", "Um copo de água", "Saúde", 8, 0, 127, 40, true, false));
        items.add(new RoutineItem(102, "Tomar medicamento", "Confira o nome e a dose", "Medicamento", 9, 0, 127, 0, false, false));
        items.add(new RoutineItem(103, "Ir ao banheiro", "Pausa rápida para se cuidar", "Saúde", 10, 30, 127, 0, true, false));
        items.add(new RoutineItem(104, "Tirar o lixo", "Recolher lixeiras da casa", "Casa", 19, 0, 127, 0, true, false));
        items.add(new RoutineItem(105, "Organizar a cozinha", "Louça e bancada", "Casa", 20, 0, 127, 0, false, false));
        return items;
    }
}
