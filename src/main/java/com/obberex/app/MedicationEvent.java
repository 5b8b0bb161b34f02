/*
 * Holds one answer to one medication reminder occurrence as a mutable record with a JSON round
 * trip. toJson writes seven fixed keys and fromJson reads them back. item_id, scheduled_at, status
 * and timestamp are read with the throwing getters, so a missing one raises JSONException, while
 * title, details and minutes fall back to "" or 0.
 */
package com.obberex.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer to one dose: status is "taken", "skipped", "acknowledged" or "snoozed", minutes the
 * snooze length, timestamp when the answer was recorded.
 */
public class MedicationEvent {
    public int itemId;
    /**
     * Together with itemId, this identifies the dose occurrence, so every answer to the same dose
     * shares both values.
     */
    public long scheduledAt;
    public String title;
    public String details;
    public String status;
    public int minutes;
    public long timestamp;

    public MedicationEvent(int itemId, long scheduledAt, String title, String details,
                           String status, int minutes, long timestamp) {
        this.itemId = itemId;
        this.scheduledAt = scheduledAt;
        this.title = title;
        this.details = details;
        this.status = status;
        this.minutes = minutes;
        this.timestamp = timestamp;
    }

    /**
     * The key names here must match those read in fromJson, because stored history is read back
     * only by them.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("item_id", itemId);
        object.put("scheduled_at", scheduledAt);
        object.put("title", title);
        object.put("details", details);
        object.put("status", status);
        object.put("minutes", minutes);
        object.put("timestamp", timestamp);
        return object;
    }

    /**
     * A missing minutes entry yields 0, which suits every status except snoozed.
     */
    public static MedicationEvent fromJson(JSONObject object) throws JSONException {
        return new MedicationEvent(
                object.getInt("item_id"),
                object.getLong("scheduled_at"),
                object.optString("title", ""),
                object.optString("details", ""),
                object.getString("status"),
                object.optInt("minutes", 0),
                object.getLong("timestamp")
        );
    }
}
