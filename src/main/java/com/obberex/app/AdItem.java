/*
 * Holds one ad entry parsed from a JSON object, with its id supplied separately by the caller.
 */
package com.obberex.app;

import org.json.JSONObject;

public class AdItem {
    public String id = "";
    public String title = "";
    public String imageUrl = "";
    public String clickUrl = "";
    public boolean enabled = true;
    public int order;
    public long updatedAt;

    /**
     * Missing keys fall back to defaults: title "Publicidade", empty URLs, enabled true, order 0,
     * updatedAt 0; a null id becomes empty.
     */
    public static AdItem fromJson(String id, JSONObject item) {
        AdItem ad = new AdItem();
        ad.id = id == null ? "" : id;
        ad.title = item.optString("title", "Publicidade");
        ad.imageUrl = item.optString("imageUrl", "");
        ad.clickUrl = item.optString("clickUrl", "");
        ad.enabled = item.optBoolean("enabled", true);
        ad.order = item.optInt("order", 0);
        ad.updatedAt = item.optLong("updatedAt", 0L);
        return ad;
    }
}
