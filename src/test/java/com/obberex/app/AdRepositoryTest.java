package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class AdRepositoryTest {
    @Rule public TemporaryFolder web = new TemporaryFolder();

    @Test
    public void deliversTheEnabledHttpsAdsInOrder() throws Exception {
        LocalWeb.start(web.getRoot());
        // The repository is a process-wide singleton: screens of earlier tests leave listeners on it.
        Field instance = AdRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Files.write(new File(web.newFolder("ads-database.example"), "ads.json").toPath(), ("{"
                + "\"farmacia\":{\"imageUrl\":\"https://ads.example/f.png\",\"order\":2},"
                + "\"mercado\":{\"imageUrl\":\"https://ads.example/m.png\",\"order\":1},"
                + "\"pausado\":{\"imageUrl\":\"https://ads.example/p.png\",\"enabled\":false},"
                + "\"inseguro\":{\"imageUrl\":\"http://ads.example/i.png\"}}").getBytes(StandardCharsets.UTF_8));
        List<List<AdItem>> delivered = new CopyOnWriteArrayList<>();
        AdRepository.Listener listener = delivered::add;
        AdRepository ads = AdRepository.get(RuntimeEnvironment.getApplication());
        ads.addListener(listener);
        for (int i = 0; i < 500 && delivered.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ads.removeListener(listener);
        assertEquals(0, delivered.get(0).size());
        assertEquals("mercado", delivered.get(1).get(0).id);
        assertEquals("farmacia", delivered.get(1).get(1).id);
        assertEquals(2, delivered.get(1).size());
    }
}
