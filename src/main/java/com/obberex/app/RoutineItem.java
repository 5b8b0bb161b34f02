/*
 * Holds one routine as a plain mutable record and converts it to and from a flat JSON object whose
 * keys match the field names. Scheduling uses either the weekday bitmask or, when specificDate is
 * set, an exact year, month and day, plus hour and minute. Stock and expiry fields only take
 * effect when isMedication matches the category or title, so tracksStock, hasExpiryDate,
 * daysUntilExpiry and expiryDateLabel all depend on it. fromJson fills missing optional keys with
 * the same defaults the constructors set, so objects that omit optional keys still load.
 */
package com.obberex.app;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutineItem {
    public int id;
    public String title;
    public String details;
    public String category;
    public int hour;
    public int minute;
    /** Bits 0-6: domingo a sábado. */
    public int daysMask;
    public int repeatIntervalMinutes;
    public boolean specificDate;
    public int year;
    public int month;
    public int day;
    public boolean enabled;
    public boolean completed;
    /** -1 desativa o estoque. */
    public int stockUnits;
    public int unitsPerDose;
    public int lowStockAt;
    /** Ano/mês/dia com 0 significa data de validade não informada. */
    public int expiryYear;
    public int expiryMonth;
    public int expiryDay;

    // Confirmação opcional por foto.
    public boolean photoConfirmationRequired;
    public String medicationBoxSignature;
    public boolean medicationBoxValidated;
    public String photoSafetyPinHash;

    /**
     * Delegates with specificDate false and a zeroed date, so the item is scheduled by daysMask
     * alone.
     */
    public RoutineItem(int id, String title, String details, String category,
                       int hour, int minute, int daysMask, int repeatIntervalMinutes,
                       boolean enabled, boolean completed) {
        this(id, title, details, category, hour, minute, daysMask,
                repeatIntervalMinutes, false, 0, 0, 0, enabled, completed);
    }

    public RoutineItem(int id, String title, String details, String category,
                       int hour, int minute, int daysMask, int repeatIntervalMinutes,
                       boolean specificDate, int year, int month, int day,
                       boolean enabled, boolean completed) {
        this.id = id;
        this.title = title;
        this.details = details;
        this.category = category;
        this.hour = hour;
        this.minute = minute;
        this.daysMask = daysMask;
        this.repeatIntervalMinutes = repeatIntervalMinutes;
        this.specificDate = specificDate;
        this.year = year;
        this.month = month;
        this.day = day;
        this.enabled = enabled;
        this.completed = completed;
        // Stock starts disabled at -1 and the other extras start at their defaults; fromJson
        // overwrites all of them after construction.
        this.stockUnits = -1;
        this.unitsPerDose = 1;
        this.lowStockAt = 5;
        this.photoConfirmationRequired = false;
        this.medicationBoxSignature = "";
        this.medicationBoxValidated = false;
        this.photoSafetyPinHash = "";
        this.expiryYear = 0;
        this.expiryMonth = 0;
        this.expiryDay = 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("title", title);
        object.put("details", details);
        object.put("category", category);
        object.put("hour", hour);
        object.put("minute", minute);
        object.put("daysMask", daysMask);
        object.put("repeatIntervalMinutes", repeatIntervalMinutes);
        object.put("specificDate", specificDate);
        object.put("year", year);
        object.put("month", month);
        object.put("day", day);
        object.put("enabled", enabled);
        object.put("completed", completed);
        object.put("stockUnits", stockUnits);
        object.put("unitsPerDose", unitsPerDose);
        object.put("lowStockAt", lowStockAt);
        object.put("expiryYear", expiryYear);
        object.put("expiryMonth", expiryMonth);
        object.put("expiryDay", expiryDay);
        object.put("photoConfirmationRequired", photoConfirmationRequired);
        // Null signature and hash are written as empty strings, matching the empty-string defaults
        // fromJson reads back.
        object.put("medicationBoxSignature", medicationBoxSignature == null ? "" : medicationBoxSignature);
        object.put("medicationBoxValidated", medicationBoxValidated);
        object.put("photoSafetyPinHash", photoSafetyPinHash == null ? "" : photoSafetyPinHash);
        return object;
    }

    public static RoutineItem fromJson(JSONObject object) throws JSONException {
        // id, title, hour and minute are read with getInt and getString, which throw JSONException
        // when the key is absent; every other key falls back to a default, with daysMask
        // defaulting to all seven bits (0b1111111 = 127, every day).
        RoutineItem item = new RoutineItem(
                object.getInt("id"), object.getString("title"),
                object.optString("details", ""),
                object.optString("category", "Casa"),
                object.getInt("hour"), object.getInt("minute"),
                object.optInt("daysMask", 0b1111111),
                object.optInt("repeatIntervalMinutes", 0),
                object.optBoolean("specificDate", false),
                object.optInt("year", 0), object.optInt("month", 0),
                object.optInt("day", 0),
                object.optBoolean("enabled", true),
                object.optBoolean("completed", false));
        // stockUnits is not clamped: any negative value leaves stock tracking off, since
        // tracksStock requires at least 0.
        item.stockUnits = object.optInt("stockUnits", -1);
        // Doses are forced to at least 1 unit, and the low-stock threshold and expiry parts to at
        // least 0, so a stored dose of 0 becomes 1 and a stored threshold of -3 becomes 0.
        item.unitsPerDose = Math.max(1, object.optInt("unitsPerDose", 1));
        item.lowStockAt = Math.max(0, object.optInt("lowStockAt", 5));
        item.expiryYear = Math.max(0, object.optInt("expiryYear", 0));
        item.expiryMonth = Math.max(0, object.optInt("expiryMonth", 0));
        item.expiryDay = Math.max(0, object.optInt("expiryDay", 0));
        item.photoConfirmationRequired = object.optBoolean("photoConfirmationRequired", false);
        item.medicationBoxSignature = object.optString("medicationBoxSignature", "");
        item.medicationBoxValidated = object.optBoolean("medicationBoxValidated", false);
        item.photoSafetyPinHash = object.optString("photoSafetyPinHash", "");
        return item;
    }

    /** Calendar.SUNDAY .. Calendar.SATURDAY -> bits 0..6. */
    public boolean runsOnCalendarDay(int calendarDay) {
        // Calendar day constants run from 1 to 7, so subtracting 1 picks the bit; Monday (2) tests
        // bit 1, so a mask of 2 runs only on Mondays while 127 runs daily.
        return (daysMask & (1 << (calendarDay - 1))) != 0;
    }

    public boolean isMedication() {
        // Joins category and title with a space, treating null as empty, and lowercases with the
        // default locale before looking for any of the keywords, accented or not; a match in
        // either field counts.
        String value = ((category == null ? "" : category) + " "
                + (title == null ? "" : title)).toLowerCase();
        return value.contains("medicamento") || value.contains("remédio")
                || value.contains("remedio") || value.contains("comprimido")
                || value.contains("cápsula") || value.contains("capsula");
    }

    public boolean tracksStock() {
        return isMedication() && stockUnits >= 0;
    }

    public boolean hasExpiryDate() {
        // A year below 2000 or any part left at 0, as in the constructor defaults, means there is
        // no date.
        return isMedication() && expiryYear >= 2000 && expiryMonth >= 1
                && expiryMonth <= 12 && expiryDay >= 1 && expiryDay <= 31;
    }

    /** Quantidade de dias entre hoje e a validade. Negativo significa vencido. */
    public long daysUntilExpiry() {
        // Long.MAX_VALUE stands for no date, so any comparison such as days <= N is false for such
        // an item.
        if (!hasExpiryDate()) return Long.MAX_VALUE;
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Both calendars are pinned to noon so that a daylight-saving day of 23 or 25 hours still
        // divides to about 1 and rounds to a whole day; expiry tomorrow yields 1, today 0 and
        // yesterday -1.
        today.set(java.util.Calendar.HOUR_OF_DAY, 12);
        today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0);
        today.set(java.util.Calendar.MILLISECOND, 0);
        java.util.Calendar expiry = java.util.Calendar.getInstance();
        // clear() drops the leftover fields and milliseconds of the current time, and the month is
        // shifted because Calendar months start at 0.
        expiry.clear();
        expiry.set(expiryYear, expiryMonth - 1, expiryDay, 12, 0, 0);
        return Math.round((expiry.getTimeInMillis() - today.getTimeInMillis())
                / (24d * 60d * 60d * 1000d));
    }

    public String expiryDateLabel() {
        if (!hasExpiryDate()) return "Não informada";
        // Day and month are zero-padded to two digits and the year to four, so day 5 of month 3
        // prints as 05/03/ followed by the year.
        return String.format(java.util.Locale.getDefault(), "%02d/%02d/%04d",
                expiryDay, expiryMonth, expiryYear);
    }
}
