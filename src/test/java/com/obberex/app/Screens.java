package com.obberex.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

import web.LocalWeb;

/**
 * Serves the app's https hosts from a fresh folder and opens screens for one test, closing them
 * after it so that no ad banner stays listening; reads a screen built in code (its texts, the view
 * showing a text) and the armed alarms.
 */
final class Screens extends ExternalResource {
    private final TemporaryFolder web = new TemporaryFolder();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Override protected void before() throws Throwable {
        web.create();
        LocalWeb.start(web.getRoot());
    }

    @Override protected void after() {
        for (ActivityController<?> screen : opened) screen.close();
        web.delete();
    }

    <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        return controller.get();
    }

    static List<TextView> all(Activity activity) {
        return all(activity, TextView.class);
    }

    static <T extends View> List<T> all(Activity activity, Class<T> kind) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), kind, found);
        return found;
    }

    static String text(Activity activity) {
        return text(activity.getWindow().getDecorView());
    }

    /** Every text under root, one a line. */
    static String text(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, TextView.class, found);
        StringBuilder out = new StringBuilder();
        for (TextView view : found) out.append(view.getText()).append('\n');
        return out.toString();
    }

    /** The first view whose text or content description contains label. */
    static TextView find(Activity activity, String label) {
        for (TextView view : all(activity)) {
            if (view.getText().toString().contains(label)
                    || String.valueOf(view.getContentDescription()).contains(label)) return view;
        }
        throw new AssertionError("no view shows " + label + " in\n" + text(activity));
    }

    static void tap(Activity activity, String label) {
        find(activity, label).performClick();
    }

    /** The intents of every alarm now set. */
    static List<Intent> alarms() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager manager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        List<Intent> intents = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : manager.getScheduledAlarms()) {
            intents.add(shadowOf(alarm.operation).getSavedIntent());
        }
        return intents;
    }

    /** The simple names of the receivers with an alarm set. */
    static Set<String> receivers() {
        Set<String> names = new TreeSet<>();
        for (Intent intent : alarms()) names.add(intent.getComponent().getShortClassName().substring(1));
        return names;
    }

    /** The routine ids with a reminder alarm set. */
    static Set<Integer> armedRoutines() {
        Set<Integer> ids = new TreeSet<>();
        for (Intent intent : alarms()) {
            if (intent.getComponent().getClassName().equals(ReminderReceiver.class.getName())) ids.add(intent.getIntExtra("item_id", -1));
        }
        return ids;
    }

    private static <T extends View> void collect(View view, Class<T> kind, List<T> out) {
        if (kind.isInstance(view)) out.add(kind.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), kind, out);
        }
    }
}
