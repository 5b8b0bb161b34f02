/*
 * Walks a chain of up to five screens. Each step builds the activity for the current intent and
 * runs it through setup. It then advances the main looper 1750 ms, prints and renders the screen,
 * and follows the activity that screen started next. The walk ends when a screen starts nothing,
 * starts an intent without a component, or reaches the fifth step. LocalWeb is started once,
 * before the first screen, and serves every step.
 */
package com.obberex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import web.LocalWeb;

/**
 * The start, as the app's host does it: launches the manifest's launcher (or -Dactivity=Name)
 * with LocalWeb serving -Dweb=folder (default an empty one), lets the splash's 1750 ms pass and,
 * for each screen reached, prints its name, texts and button labels and writes a PNG under
 * target/screens/. Run it with: mvn -q test -Dtest=StartScreens [-Dweb=DIR] [-Dactivity=Name]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {
    @Test
    public void start() throws Exception {
        // If -Dweb is empty or absent, a fresh temporary folder is served instead.
        String folder = System.getProperty("web", "");
        LocalWeb.start(folder.isEmpty() ? Files.createTempDirectory("web").toFile() : new File(folder));
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        // Without -Dactivity the package's launch intent is used. A given name is resolved inside
        // com.obberex.app, so -Dactivity=HomeActivity opens com.obberex.app.HomeActivity.
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, "com.obberex.app." + name);
        File screens = new File(System.getProperty("user.dir"), "target/screens");
        screens.mkdirs();
        // The five-step bound ends the walk even if screens keep starting one another.
        for (int step = 0; intent != null && step < 5; step++) {
            // The class the intent names is cast to an Activity type so buildActivity accepts it.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Matches the splash delay, so the splash's follow-up has already been started when
            // the next started activity is read.
            ShadowLooper.idleMainLooper(1750, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Names like 0-SplashActivity.png order the images by step.
            show(activity, new File(screens, step + "-" + type.getSimpleName() + ".png"));
            intent = shadowOf(activity).getNextStartedActivity();
            // An intent without a component cannot be loaded through Class.forName, so the walk
            // stops there.
            if (intent != null && intent.getComponent() == null) intent = null;
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        // The view is measured and laid out at an exact 1080 × 2280 pixels before drawing. Without
        // this it has no size, and the bitmap would stay blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2280);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + png + ")");
    }

    /**
     * Prints visible views depth first. The visibility check returns before recursing, so a hidden
     * group hides its whole subtree. Views with empty text are skipped, and buttons are printed in
     * brackets, for example "   [SALVAR]".
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "   [" : "   ")
                    + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
