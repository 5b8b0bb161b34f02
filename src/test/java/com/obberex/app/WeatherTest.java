/*
 * Tests the weather feature against LocalWeb, which answers the app's https calls from files each
 * test writes under a fresh temporary folder, with the first path segment naming the host. The
 * tests cover finding a city by name, the spoken forecast built from the nearest served entry and
 * kept for the day, the daily alarm that opens WeatherActivity and re-arms only while enabled, and
 * a forecast that lands after its screen was destroyed.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so that LocalWeb serves that test's folder; the server and the https
     * redirection made by the first call last for the whole JVM.
     */
    @Before
    public void serve() throws Exception {
        LocalWeb.start(folder.getRoot());
    }

    @Test
    public void findCityTakesTheFirstMatchWithItsStateOrSaysItIsUnknown() throws Exception {
        write("geocoding-api.open-meteo.com/places.json", "["
                + "{\"name\":\"São Paulo\",\"latitude\":-23.55,\"longitude\":-46.63,\"country\":\"Brasil\",\"admin1\":\"São Paulo\"},"
                + "{\"name\":\"Brasília\",\"latitude\":-15.78,\"longitude\":-47.93,\"country\":\"Brasil\"}]");
        // LocalWeb drops case, accents and outer spaces before matching whole names, so " sao
        // paulo " finds the first entry. Its admin1 follows after " - ", while Brasília has no
        // admin1 and keeps its bare name.
        WeatherClient.Place place = WeatherClient.findCity(" sao paulo ");
        assertEquals("São Paulo - São Paulo", place.name);
        assertEquals(-46.63, place.lon, 1e-9);
        assertEquals("Brasília", WeatherClient.findCity("Brasília").name);
        // No served name folds to Atlântida, so the search answers an empty results array.
        try {
            WeatherClient.findCity("Atlântida");
            fail();
        } catch (Exception expected) {
            assertEquals("Cidade não encontrada", expected.getMessage());
        }
    }

    @Test
    public void forecastUsesTheNearestPlaceAddsWarningsAndIsCachedForTheDay() throws Exception {
        write("api.open-meteo.com/forecasts.json", "[" + forecast(-23.55, -46.63, 36.4, 9.5, 95, "null") + ","
                + forecast(-3.1, -60.0, 31, 24, 61, "80") + "]");
        // With the saved -23.5, -46.6 in the query, the first entry is 0.05 and 0.03 degrees away
        // (squared distance 0.0034) and the second is tens of degrees off. LocalWeb therefore
        // serves max 36.4, min 9.5, code 95 and a null rain chance.
        WeatherPreferences.save(context, true, "São Paulo", -23.5, -46.6, 7, 0);

        // The current 29.5 and 31.6 become 30 and 32, min 9.5 becomes 10 and max 36.4 becomes 36.
        // The null rain chance reads as 0 per cent, and code 95 gives both the storm wording and
        // the storm warning.
        String text = WeatherClient.refreshForecast(context);
        assertEquals("Olá, amigo. A previsão para hoje em São Paulo é com possibilidade de tempestade. "
                + "Agora faz 30 graus, com sensação de 32. A mínima será 10 e a máxima 36 graus. "
                + "A chance máxima de chuva é 0 por cento. Não há indicação forte de chuva. "
                + "Atenção ao calor intenso: hidrate-se e evite o sol forte. Prepare um agasalho, pois fará frio. "
                + "Há risco de tempestade; acompanhe os alertas oficiais da sua região.", text);
        // Once fetched, the day's text is reused; refreshForecast asks again.
        write("api.open-meteo.com/forecasts.json", "[" + forecast(-23.55, -46.63, 25, 15, 0, "40") + "]");
        // The file now holds clear-sky code 0, so an unchanged text shows that the cached copy was
        // returned.
        assertEquals(text, WeatherClient.forecast(context));
        assertTrue(WeatherClient.refreshForecast(context).contains("é céu limpo. "));
    }

    @Test
    public void dailyAlarmOpensTheWeatherScreenWhenEnabledAndReArms() {
        WeatherPreferences.save(context, true, "São Paulo", -23.5, -46.6, 7, 0);
        WeatherScheduler.schedule(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // idle lets the main looper run the fired alarm's work before the started activity and the
        // re-armed alarm are checked.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WeatherActivity.class.getName(),
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Turned off, the alarm opens nothing and is not set again.
        WeatherPreferences.save(context, false, "São Paulo", -23.5, -46.6, 7, 0);
        // The receiver is called directly with a null Intent; the count dropping from 1 to 0 shows
        // that this run also cancels the alarm left pending.
        new WeatherReceiver().onReceive(context, null);
        assertNull(shadowOf(context).getNextStartedActivity());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    @Config(shadows = MaleOfflineVoiceTest.PcmTrack.class)
    public void forecastArrivingAfterTheScreenClosedIsNotSpoken() throws Exception {
        MaleOfflineVoiceTest.layVoiceFiles(context);
        write("api.open-meteo.com/forecasts.json", "[" + forecast(-22.9, -47.0, 30, 20, 0, "10") + "]");
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<WeatherActivity> screen = Robolectric.buildActivity(WeatherActivity.class).setup();
        screen.pause().stop().destroy();
        // The counter is reset after setup, so nothing played while the screen was opening counts
        // against the late forecast.
        MaleOfflineVoiceTest.PcmTrack.plays.set(0);

        locations.simulateLocation(DeviceLocationTest.fix(-22.9));
        // Waiting for the text shows that the forecast did reach the closed screen's views before
        // playback is judged.
        HoroscopeTest.await(() -> Screens.text(screen.get()).contains("A previsão para hoje em sua localização"));
        // The voice runs its work in order, so this ends after any reading the forecast queued.
        CountDownLatch queued = new CountDownLatch(1);
        MaleOfflineVoice.preparePhrases(context, new String[0], queued::countDown);
        assertTrue(queued.await(10, TimeUnit.SECONDS));
        assertEquals(0, MaleOfflineVoiceTest.PcmTrack.plays.get());
    }

    /**
     * Every entry keeps the current temperatures 29.5 and 31.6. The code fills both the current
     * and the daily weather_code, and rain is pasted in raw, so "null" becomes a JSON null.
     */
    private static String forecast(double lat, double lon, double max, double min, int code, String rain) {
        return "{\"latitude\":" + lat + ",\"longitude\":" + lon + ",\"current\":{\"temperature_2m\":29.5,"
                + "\"apparent_temperature\":31.6,\"weather_code\":" + code + "},\"daily\":{\"weather_code\":[" + code
                + "],\"temperature_2m_max\":[" + max + "],\"temperature_2m_min\":[" + min
                + "],\"precipitation_probability_max\":[" + rain + "]}}";
    }

    private void write(String path, String body) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    }
}
