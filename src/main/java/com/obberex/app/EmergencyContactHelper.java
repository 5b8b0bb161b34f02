package com.obberex.app;

import android.content.Context;

/** Hands dose events to the caregiver messages; the sender's own settings decide what goes out. */
public final class EmergencyContactHelper {
    private EmergencyContactHelper() {
    }

    public static void notifyLowStock(Context context, RoutineItem item, int remaining) {
        AutomaticMessageSender.sendLowStock(context.getApplicationContext(), item, remaining, null);
    }

    public static void notifyDoseSkipped(Context context, int itemId, long scheduledAt,
                                         String title, String details) {
        AutomaticMessageSender.sendMissedDose(context.getApplicationContext(), itemId, scheduledAt,
                title, details, null);
    }
}
