/*
 * Tests the morning briefing notification from start to finish. It serves a canned weather
 * forecast through the local web server and stores a profile, routines, a weather location and an
 * enabled briefing time. Then it fires the scheduled alarm and waits for the notification. The big
 * text must greet the user by name, count today's enabled routines, describe the forecast and end
 * with today's safety tip, and one alarm must be armed again afterwards.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class MorningBriefingReceiverTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        LocalWeb.start(folder.getRoot());
    }

    @Test
    public void alarmPostsTheBriefingWithNameRoutinesForecastAndTipAndReArms() throws Exception {
        // The file path starts with the forecast host name, which is where the local server looks
        // for this service's responses.
        File forecasts = new File(folder.getRoot(), "api.open-meteo.com/forecasts.json");
        forecasts.getParentFile().mkdirs();
        // Current temperature 21.4 and weather code 0 feed the expected "21 graus" and "céu
        // limpo"; a 10 percent rain probability gives the no-strong-rain sentence.
        Files.write(forecasts.toPath(), ("[{\"latitude\":-22.9,\"longitude\":-47.06,"
                + "\"current\":{\"temperature_2m\":21.4,\"apparent_temperature\":22,\"weather_code\":0},"
                + "\"daily\":{\"weather_code\":[0],\"temperature_2m_max\":[27],\"temperature_2m_min\":[15],"
                + "\"precipitation_probability_max\":[10]}}]").getBytes(StandardCharsets.UTF_8));
        ProfileStore.save(context, new ProfileStore.Profile("Maria", 72, 60f, 160f));
        // Two of the three routines are enabled, which gives "2 atividades"; the disabled one is
        // not counted.
        RoutineStore.save(context, Arrays.asList(
                new RoutineItem(1, "Caminhada", "", "Saúde", 8, 0, 127, 0, true, false),
                new RoutineItem(2, "Remédio", "", "Saúde", 9, 0, 127, 0, true, false),
                new RoutineItem(3, "Regar plantas", "", "Casa", 10, 0, 127, 0, false, false)));
        WeatherPreferences.save(context, false, "Campinas - São Paulo", -22.9, -47.06, 7, 0);
        // Briefing enabled at 7:00.
        MorningBriefingPreferences.save(context, true, 7, 0);

        MorningBriefingScheduler.schedule(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls up to 400 times at 25 ms, idling the main looper each time, until the briefing is
        // posted after its forecast fetch.
        for (int i = 0; i < 400 && notifications.size() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The full briefing is in the big-text extra, not the short text.
        String text = String.valueOf(notifications.getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_BIG_TEXT));
        assertTrue(text, text.startsWith("Olá, Maria. Bom dia. Você tem 2 atividades programadas hoje. "
                + "A previsão para hoje em Campinas - São Paulo é céu limpo. Agora faz 21 graus"));
        // The ending depends on today's entry from AntiScamContent, so the expected text is taken
        // from it rather than written out.
        assertTrue(text, text.endsWith("Não há indicação forte de chuva. Dica de segurança: " + AntiScamContent.today().text));
        // One alarm after firing shows the briefing re-armed itself.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
