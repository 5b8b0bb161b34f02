/*
 * Robolectric tests that feed AdRepository from a local web server backed by a temporary folder.
 * The ad list sits at ads-database.example/ads.json, and each image sits under a folder named
 * after the host in its URL. One test checks that a listener first receives an empty list and then
 * only the enabled HTTPS ads, sorted by order. The other checks that MedicationHistoryActivity's
 * banner replaces its loading text with the decoded picture. serve resets the singleton before
 * each scenario.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class AdRepositoryTest {
    /**
     * LocalWeb serves this folder's root; subfolder names match the hosts used in the URLs.
     */
    @Rule public TemporaryFolder web = new TemporaryFolder();

    @Test
    public void deliversTheEnabledHttpsAdsInOrder() throws Exception {
        // Of the four ads, "pausado" is disabled and "inseguro" uses http, so only two are
        // expected to be delivered.
        serve("{\"farmacia\":{\"imageUrl\":\"https://ads.example/f.png\",\"order\":2},"
                + "\"mercado\":{\"imageUrl\":\"https://ads.example/m.png\",\"order\":1},"
                + "\"pausado\":{\"imageUrl\":\"https://ads.example/p.png\",\"enabled\":false},"
                + "\"inseguro\":{\"imageUrl\":\"http://ads.example/i.png\"}}");
        // Uses a thread-safe list because callbacks append to it while the test thread reads its
        // size.
        List<List<AdItem>> delivered = new CopyOnWriteArrayList<>();
        AdRepository.Listener listener = delivered::add;
        AdRepository ads = AdRepository.get(RuntimeEnvironment.getApplication());
        ads.addListener(listener);
        // Polls for up to 500 × 10 ms, about 5 s. Each round idles the main looper so posted
        // deliveries run, and the loop stops once two lists have arrived.
        for (int i = 0; i < 500 && delivered.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ads.removeListener(listener);
        // The first delivery is the empty list, sent before the load finishes.
        assertEquals(0, delivered.get(0).size());
        // Ascending order puts "mercado" (order 1) before "farmacia" (order 2).
        assertEquals("mercado", delivered.get(1).get(0).id);
        assertEquals("farmacia", delivered.get(1).get(1).id);
        assertEquals(2, delivered.get(1).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picture as the start does
    public void theBannerShowsTheAdsPicture() throws Exception {
        serve("{\"mercado\":{\"title\":\"Mercado\",\"imageUrl\":\"https://ads.example/m.png\"}}");
        // The 40-pixel width is what the final assertion reads back from the bitmap.
        BufferedImage picture = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(picture, "png", new File(web.newFolder("ads.example"), "m.png"));
        ActivityController<MedicationHistoryActivity> screen = Robolectric.buildActivity(MedicationHistoryActivity.class).setup();
        TextView placeholder = Screens.find(screen.get(), "Carregando");
        // Waits, up to about 5 s, for the banner to hide its loading text.
        for (int i = 0; i < 500 && placeholder.getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The picture view is taken to be the first child of the placeholder's parent.
        ImageView image = (ImageView) ((ViewGroup) placeholder.getParent()).getChildAt(0);
        // The screen is closed before the assertions, so it is torn down even when one of them
        // fails.
        screen.close();
        assertEquals(View.GONE, placeholder.getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** The ads database holds json; the repository, a process-wide singleton, starts afresh. */
    private void serve(String json) throws Exception {
        LocalWeb.start(web.getRoot());
        // Screens of earlier tests leave listeners on the singleton.
        Field instance = AdRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next AdRepository.get build a new instance that
        // reads the new JSON.
        instance.set(null, null);
        Files.write(new File(web.newFolder("ads-database.example"), "ads.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
