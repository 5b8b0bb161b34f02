/*
 * Holds one birthday reminder (name, day, month, alert time and on/off switch) and converts it to
 * and from a JSON object, using the same keys in both directions so stored items survive a round
 * trip.
 */
package com.obberex.app;

import org.json.JSONException;
import org.json.JSONObject;

/** A birthday reminder with its alert time. */
public class BirthdayItem {
    public int id;
    public String name;
    public int day;
    public int month;
    public int hour;
    public int minute;
    public boolean enabled;

    public BirthdayItem(
            int id,
            String name,
            int day,
            int month,
            int hour,
            int minute,
            boolean enabled
    ) {
        this.id = id;
        this.name = name;
        this.day = day;
        this.month = month;
        this.hour = hour;
        this.minute = minute;
        this.enabled = enabled;
    }

    /**
     * Writes every field under the key that fromJson reads back.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        object.put("day", day);
        object.put("month", month);
        object.put("hour", hour);
        object.put("minute", minute);
        object.put("enabled", enabled);
        return object;
    }

    /**
     * id, name, day and month are required and throw JSONException when missing. Records without
     * the alert fields load with a 09:00 alert and are enabled.
     */
    public static BirthdayItem fromJson(JSONObject object) throws JSONException {
        return new BirthdayItem(
                object.getInt("id"),
                object.getString("name"),
                object.getInt("day"),
                object.getInt("month"),
                object.optInt("hour", 9),
                object.optInt("minute", 0),
                object.optBoolean("enabled", true)
        );
    }
}
