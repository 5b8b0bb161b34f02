/*
 * Checks RoutineItem's JSON parsing and its weekday mask. fromJson fills defaults for absent
 * fields, raises counts below their minimums and survives a toJson round trip. A missing title
 * throws JSONException. The mask tests show that bit 0 is Sunday and bit 6 is Saturday, so a
 * Calendar day value d maps to bit d − 1.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutineItemTest {
    @Test
    public void fromJsonFillsDefaultsAndClampsCounts() throws Exception {
        RoutineItem item = RoutineItem.fromJson(new JSONObject("{id:7,title:'Caminhar',hour:8,minute:30}"));
        assertEquals("", item.details);
        assertEquals("Casa", item.category);
        // With all seven day bits set, the default item runs every day.
        assertEquals(0b1111111, item.daysMask);
        assertTrue(item.enabled);
        assertFalse(item.completed || item.specificDate);
        assertEquals(-1, item.stockUnits);
        assertEquals(1, item.unitsPerDose);
        assertEquals(5, item.lowStockAt);

        item = RoutineItem.fromJson(new JSONObject(
                "{id:7,title:'Remédio',hour:8,minute:30,unitsPerDose:0,lowStockAt:-3,expiryMonth:-1,stockUnits:-1}"));
        assertEquals(1, item.unitsPerDose);
        assertEquals(0, item.lowStockAt);
        assertEquals(0, item.expiryMonth);
        assertFalse(item.tracksStock());

        // A null PIN hash comes back as an empty string after toJson and fromJson.
        item.photoSafetyPinHash = null;
        item.stockUnits = 12;
        RoutineItem copy = RoutineItem.fromJson(item.toJson());
        assertEquals("", copy.photoSafetyPinHash);
        assertEquals(12, copy.stockUnits);
        // Only the title is absent in this input, and that alone makes parsing throw.
        assertThrows(JSONException.class, () -> RoutineItem.fromJson(new JSONObject("{id:7,hour:8,minute:30}")));
    }

    @Test
    public void runsOnTheDaysOfItsMask() {
        // 0b0000010 sets only bit 1, which is Calendar.MONDAY (2) minus one.
        RoutineItem monday = new RoutineItem(1, "Feira", "", "Casa", 9, 0, 0b0000010, 0, true, false);
        assertTrue(monday.runsOnCalendarDay(Calendar.MONDAY));
        assertFalse(monday.runsOnCalendarDay(Calendar.SUNDAY));
        assertFalse(monday.runsOnCalendarDay(Calendar.TUESDAY));
        // 0b1000001 sets bits 0 and 6, which are Sunday (1) and Saturday (7).
        RoutineItem weekend = new RoutineItem(2, "Missa", "", "Casa", 9, 0, 0b1000001, 0, true, false);
        assertTrue(weekend.runsOnCalendarDay(Calendar.SUNDAY) && weekend.runsOnCalendarDay(Calendar.SATURDAY));
        assertFalse(weekend.runsOnCalendarDay(Calendar.FRIDAY));
    }
}
