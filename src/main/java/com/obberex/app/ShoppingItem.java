/*
 * A mutable shopping-list entry that converts to and from a JSONObject under the keys id, name,
 * note and bought.
 */
package com.obberex.app;

import org.json.JSONException;
import org.json.JSONObject;

/** An item of the shopping list. */
public class ShoppingItem {
    public int id;
    public String name;
    public String note;
    public boolean bought;

    public ShoppingItem(int id, String name, String note, boolean bought) {
        this.id = id;
        this.name = name;
        this.note = note;
        this.bought = bought;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        object.put("note", note);
        // With org.json, putting a null note removes the key, so after a round trip through
        // fromJson the note comes back as "".
        object.put("bought", bought);
        return object;
    }

    /** id and name are required; note and bought default to empty and false. */
    public static ShoppingItem fromJson(JSONObject object) throws JSONException {
        // getInt and getString throw JSONException when id or name is missing or of the wrong
        // type, so one bad entry fails the whole read.
        return new ShoppingItem(
                object.getInt("id"),
                object.getString("name"),
                object.optString("note", ""),
                object.optBoolean("bought", false)
        );
    }
}
