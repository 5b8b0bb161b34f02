package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Answers to medication doses, stored as one JSON array string, oldest first. Methods are
 * synchronized on the class.
 */
public final class MedicationHistoryStore {
    private static final String PREFS = "agente_rotina_medicamentos";
    private static final String KEY_EVENTS = "events";
    /** Keeps the newest answers only, so the stored string stays small. */
    private static final int MAX_EVENTS = 500;
    /** A taken dose of another occurrence within this window counts as a possible duplicate. */
    private static final long RECENT_TAKEN_MS = 4L * 60L * 60L * 1000L;

    private MedicationHistoryStore() {
    }

    public static synchronized void record(Context context, int itemId, long scheduledAt,
                                           String title, String details, String status,
                                           int minutes) {
        List<MedicationEvent> events = load(context);
        events.add(new MedicationEvent(itemId, scheduledAt, title, details, status, minutes,
                System.currentTimeMillis()));
        while (events.size() > MAX_EVENTS) events.remove(0);
        JSONArray array = new JSONArray();
        for (MedicationEvent event : events) {
            try { array.put(event.toJson()); }
            catch (JSONException ignored) {}
        }
        prefs(context).edit().putString(KEY_EVENTS, array.toString()).commit();
    }

    public static boolean isOccurrenceTaken(Context context, int itemId, long scheduledAt) {
        return hasStatus(context, itemId, scheduledAt, "taken");
    }

    /** True when the occurrence has an answer with this status. */
    public static synchronized boolean hasStatus(Context context, int itemId, long scheduledAt,
                                                 String status) {
        for (MedicationEvent event : load(context)) {
            if (event.itemId == itemId && event.scheduledAt == scheduledAt
                    && status.equals(event.status)) return true;
        }
        return false;
    }

    /** The latest dose of the item taken for another occurrence in the last hours, else null. */
    public static synchronized MedicationEvent recentTaken(Context context, int itemId,
                                                           long scheduledAt) {
        long since = System.currentTimeMillis() - RECENT_TAKEN_MS;
        MedicationEvent latest = null;
        for (MedicationEvent event : load(context)) {
            if (event.itemId == itemId && event.scheduledAt != scheduledAt
                    && "taken".equals(event.status) && event.timestamp >= since
                    && (latest == null || event.timestamp >= latest.timestamp)) latest = event;
        }
        return latest;
    }

    /** Every answer, newest first. */
    public static synchronized List<MedicationEvent> newestFirst(Context context) {
        List<MedicationEvent> events = load(context);
        List<MedicationEvent> result = new ArrayList<>();
        for (int index = events.size() - 1; index >= 0; index--) result.add(events.get(index));
        return result;
    }

    /** An unreadable entry is skipped; the others are kept. */
    private static List<MedicationEvent> load(Context context) {
        List<MedicationEvent> events = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY_EVENTS, "[]"));
            for (int index = 0; index < array.length(); index++) {
                try { events.add(MedicationEvent.fromJson(array.getJSONObject(index))); }
                catch (JSONException ignored) {}
            }
        } catch (JSONException ignored) {
        }
        return events;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
