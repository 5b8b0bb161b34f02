/*
 * Keeps the shopping list as one JSON array string in its own preferences file; load parses the
 * whole string and save rewrites it in full. Neither method takes a lock, and save uses apply, so
 * the write finishes in the background.
 */
package com.obberex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ShoppingStore {
    private static final String PREFS = "assistente_diario_compras";
    private static final String KEY_ITEMS = "shopping_items";

    public static List<ShoppingItem> load(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A missing key reads as an empty array, which gives an empty list.
        String raw = pref.getString(KEY_ITEMS, "[]");
        List<ShoppingItem> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++)
                items.add(ShoppingItem.fromJson(array.getJSONObject(i)));
        } catch (JSONException ignored) {
            // On a parse error the stored key is removed so the next load starts empty, while any
            // items parsed before the failure are still returned.
            pref.edit().remove(KEY_ITEMS).apply();
        }
        return items;
    }

    public static void save(Context context, List<ShoppingItem> items) {
        JSONArray array = new JSONArray();
        for (ShoppingItem item : items) {
            // An item whose toJson throws is dropped from the saved list.
            try { array.put(item.toJson()); }
            catch (JSONException ignored) {}
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_ITEMS, array.toString()).apply();
    }
}
