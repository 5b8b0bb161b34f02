/*
 * Drives HomeActivity under Robolectric to check that its settings screen saves each choice and
 * arms or cancels the matching alarm receivers. Before each test, LocalWeb is started over a fresh
 * temporary folder, so any request the screen makes is answered from files the test writes there
 * as host/path. Each test taps labelled views through Screens, then checks the preference stores,
 * the registered receivers, toasts and the text on screen. Asynchronous work is awaited by
 * polling: idle the main looper, sleep 10 ms, for up to 500 rounds, which bounds each wait near
 * five seconds.
 */
package com.obberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {
    /**
     * A new folder is made for every test, so files served or written in one test never reach
     * another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * LocalWeb must be started before any activity is built, so that requests made during the test
     * reach this test's folder; a profile is stored up front so every test starts with one saved.
     */
    @Before public void serve() throws Exception {
        web.LocalWeb.start(folder.getRoot());
        ProfileStore.save(context, new ProfileStore.Profile("Ana", 70, 70, 170));
    }

    /**
     * Each switch is tapped twice: the first tap must save it as enabled and register its
     * receiver, the second must save it as disabled and unregister the receiver.
     */
    @Test public void eachSwitchSavesItselfAndArmsOrCancelsItsAlarm() {
        // The weather setting is stored with its city and coordinates but switched off, so
        // enabling it afterwards must keep that city, as the assertion on the city below checks.
        WeatherPreferences.save(context, false, "Recife", -8.05, -34.9, 6, 30);
        AntiScamPreferences.save(context, false, 9, 15);
        MorningBriefingPreferences.save(context, false, 7, 45);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The labels carry the stored times, so the weather hour 6 and minute 30 only match if the
        // screen writes them two digits wide, as 06:30.
        String[] switches = {"Previsão falada todo dia às 06:30", "Dica antigolpe todo dia às 09:15", "Boletim da manhã às 07:45"};
        Set<String> receivers = Set.of("WeatherReceiver", "AntiScamReceiver", "MorningBriefingReceiver");
        for (String label : switches) Screens.tap(controller.get(), label);
        // containsAll, not equals, so other receivers registered at the same time do not fail the
        // test.
        assertTrue(Screens.receivers().containsAll(receivers));
        assertTrue(WeatherPreferences.enabled(context) && AntiScamPreferences.enabled(context) && MorningBriefingPreferences.enabled(context));
        assertEquals("Recife", WeatherPreferences.city(context));
        // Enabling must not change the saved times; the list fixes the order as anti-scam hour and
        // minute, then briefing hour and minute.
        assertEquals(List.of(9, 15, 7, 45), List.of(AntiScamPreferences.hour(context), AntiScamPreferences.minute(context),
                MorningBriefingPreferences.hour(context), MorningBriefingPreferences.minute(context)));
        for (String label : switches) Screens.tap(controller.get(), label);
        // disjoint requires that none of the three receivers stays registered after the second
        // round of taps.
        assertTrue(Collections.disjoint(Screens.receivers(), receivers));
        assertFalse(WeatherPreferences.enabled(context) || AntiScamPreferences.enabled(context) || MorningBriefingPreferences.enabled(context));

        // Easy mode takes effect on the screen created again.
        Screens.tap(controller.get(), "Modo fácil");
        // Idling runs whatever the easy-mode tap posted, so the store and the configuration are
        // read after that work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettingsStore.easyMode(context));
        // The font scale is read from the activity the controller holds after the tap and must be
        // 1.18, within 0.001.
        assertEquals(1.18f, controller.get().getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test public void automaticMessagesNeedTheCaregiversConsent() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Fields are picked by position: index 0 is taken as the contact name and index 1 as the
        // phone, so adding an EditText above them would break this test and the city test.
        List<EditText> fields = Screens.all(home, EditText.class);
        fields.get(0).setText("Bia");
        fields.get(1).setText("(11) 98765-4321");
        Screens.tap(home, "Avisar este responsável");
        Screens.tap(home, "Mensagens automáticas");
        Screens.tap(home, "Estoque baixo");
        Screens.tap(home, "Salvar responsável");
        // Automatic messages were switched on but consent was not given, so the save must leave
        // them off both in the store and on the switch.
        assertFalse(AppSettingsStore.automaticMessagesEnabled(context));
        assertFalse(((Switch) Screens.find(home, "Mensagens automáticas")).isChecked());
        // Each kind shows its own saved choice while the messages are off.
        HomeActivity reopened = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(((Switch) Screens.find(reopened, "Dose não confirmada")).isChecked());
        assertFalse(((Switch) Screens.find(reopened, "Estoque baixo")).isChecked());
        // The test send is tapped on the first activity, not the reopened one, and must be refused
        // with the status text, which shows that nothing has been sent yet.
        Screens.tap(home, "Enviar teste");
        waitFor(home, "Ative as mensagens automáticas e aceite a autorização.\nÚltimo envio: Nenhum envio realizado.");

        // Messages are switched back on and the consent box is ticked before saving, so this time
        // the store must keep them enabled.
        Screens.tap(home, "Mensagens automáticas");
        Screens.tap(home, "O responsável autorizou");
        Screens.tap(home, "Salvar responsável");
        assertTrue(AppSettingsStore.automaticMessagesEnabled(context));
        Screens.tap(home, "Confirmar contato");
        // The expected text stops at the bullet, so whatever the screen writes after it is not
        // compared.
        waitFor(home, "Mensagem automática enviada ao responsável.\nÚltimo envio: Mensagem automática enviada ao responsável. • ");
        // The posted message is read from the outbox file that LocalWeb writes under the messaging
        // host; it must carry the contact-confirmation type and the saved contact name.
        String sent = new String(Files.readAllBytes(new File(folder.getRoot(), "messaging-worker.example/outbox.jsonl").toPath()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("\"type\":\"contact_confirmation\"") && sent.contains("\"contactName\":\"Bia\""));
    }

    @Test public void cityIsLookedUpAndAnUnknownOneIsRefused() throws Exception {
        // Only one place is written for the geocoding path, and the same response is on disk for
        // both lookups that follow.
        write("geocoding-api.open-meteo.com/places.json",
                "[{\"name\":\"Recife\",\"latitude\":-8.05,\"longitude\":-34.9,\"admin1\":\"Pernambuco\"}]");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.tap(home, "Previsão falada");
        // The third EditText on the screen is taken as the city field.
        EditText city = Screens.all(home, EditText.class).get(2);
        city.setText("Atlântida");
        Screens.tap(home, "Salvar cidade");
        waitFor(home, "Cidade não encontrada. Confira o nome e a internet.");
        // A refused city must leave the weather setting unconfigured and must not register its
        // receiver.
        assertFalse(WeatherPreferences.configured(context));
        assertFalse(Screens.receivers().contains("WeatherReceiver"));

        // Lowercase input must end in the stored, capitalised place name shown together with its
        // region.
        city.setText("recife");
        Screens.tap(home, "Salvar cidade");
        waitFor(home, "Cidade: Recife - Pernambuco");
        // The longitude from the response must be stored unchanged, within 1e-9.
        assertEquals(-34.9, WeatherPreferences.longitude(context), 1e-9);
        assertTrue(Screens.receivers().contains("WeatherReceiver"));
    }

    /**
     * Export writes through the content resolver into a byte stream; the same bytes are then fed
     * back for restore, and a file that is not a backup must be refused.
     */
    @Test public void backupIsExportedAndRestoredThroughTheScreen() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The contact is saved after the activity is set up, so the exported data must come from
        // the store at the time of export.
        AppSettingsStore.saveEmergencyContact(context, "Bia", "11987654321", true);
        Uri backup = Uri.parse("content://documents/backup.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // With the shadow resolver, whatever the app writes to this URI lands in written.
        shadowOf(context.getContentResolver()).registerOutputStream(backup, written);
        Screens.tap(controller.get(), "Exportar backup");
        // Export must open the document-create picker; its result is delivered by hand with the
        // backup URI.
        ShadowActivity.IntentForResult export = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        shadowOf(controller.get()).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(backup));
        assertEquals("Backup salvo.", ShadowToast.getTextOfLatestToast());

        // Restore reads exactly the bytes that export wrote.
        shadowOf(context.getContentResolver()).registerInputStream(backup, new ByteArrayInputStream(written.toByteArray()));
        // The contact is cleared first, so a name appearing on the screen after restore can only
        // have come from the backup.
        AppSettingsStore.saveEmergencyContact(context, "", "", false);
        assertEquals("Bia", restore(controller, backup));
        assertEquals("Backup restaurado.", ShadowToast.getTextOfLatestToast());

        Uri other = Uri.parse("content://documents/other.json");
        // "{}" is valid JSON but not a backup, so restoring it must show the refusal toast.
        shadowOf(context.getContentResolver()).registerInputStream(other, new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)));
        restore(controller, other);
        assertEquals("Não foi possível restaurar. Escolha um backup do Agente de Rotinas.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void updateCheckOffersTheNewVersionDownloadsItAndOpensTheInstaller() throws Exception {
        // The served manifest offers versionCode 12 with a download URL, which the dialog and the
        // download request are then checked against.
        write("rotinas-updates.example/app/latest.json", "{\"versionCode\":12,\"versionName\":\"2.0\","
                + "\"downloadUrl\":\"https://rotinas-updates.example/downloads/agente-12.apk\"}");
        // The automatic check on opening waits its six hours, so only the button checks.
        AppUpdatePreferences.beginCheck(context, false);
        // The app is marked as allowed to request package installs before the check runs.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.tap(home, "Verificar atualizações");
        // Polls for the update dialog for up to 500 rounds of 10 ms.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Versão 2.0 disponível.\n\nAtualize para receber as novidades.", shadowOf(dialog).getMessage().toString());
        // Accepting the dialog must queue the download; idling lets that work run before the
        // request is looked up.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // expectedDownload gives the id the app keeps for its queued download, and that id finds
        // the request in the DownloadManager shadow.
        long id = ApkUpdateDownloader.expectedDownload(context);
        DownloadManager.Request request = shadowOf(context.getSystemService(DownloadManager.class)).getRequest(id);
        assertEquals("https://rotinas-updates.example/downloads/agente-12.apk", shadowOf(request).getUri().toString());

        // One completion broadcast is sent twice, first with the request marked failed and then
        // marked successful.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        context.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A atualização não foi concluída. Tente novamente.", ShadowToast.getTextOfLatestToast());
        // A failed download must only show a toast and must not start any activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        // A successful download must start an ACTION_VIEW intent with the APK MIME type, which
        // hands the file to the installer.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** Picks file as the backup to restore; answers the name on the screen built again. */
    private static String restore(ActivityController<HomeActivity> controller, Uri file) {
        Screens.tap(controller.get(), "Restaurar backup");
        // Restore must open the document-open picker; the chosen file is delivered as its result.
        ShadowActivity.IntentForResult open = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        shadowOf(controller.get()).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(file));
        // Idling lets the restore run, so the field read next shows the restored state.
        shadowOf(Looper.getMainLooper()).idle();
        // The first EditText is read as the contact name.
        return Screens.all(controller.get(), EditText.class).get(0).getText().toString();
    }

    /**
     * Polls the screen text for up to 500 rounds of 10 ms; the assertion message carries the whole
     * screen text, so a failure shows what was actually on screen.
     */
    private static void waitFor(Activity activity, String text) throws InterruptedException {
        for (int i = 0; i < 500 && !Screens.text(activity).contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(Screens.text(activity), Screens.text(activity).contains(text));
    }

    /**
     * Creates the host/path directories first, because each test writes nested paths under a fresh
     * folder.
     */
    private void write(String path, String json) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
