package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import it.alviro.stubs.UpdateStorage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the release check against the update-storage stand-in (UpdateStorage). */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File manifest;

    @Before public void storage() throws Exception {
        manifest = new File(folder.getRoot(), "alpha/assistant/latest.json");
        UpdateStorage.start(folder.getRoot());
    }

    private void publish(int code, String name, String packageId, String channel) throws Exception {
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), String.format("{\"schema\":1,\"channel\":\"%s\",\"package_id\":\"%s\","
                + "\"version_code\":%d,\"version_name\":\"%s\",\"notes\":\"Note %s\"}",
                channel, packageId, code, name, name).getBytes(StandardCharsets.UTF_8));
    }

    private void publish(int code, String name) throws Exception { publish(code, name, "it.alviro.assistant", "alpha/assistant"); }

    private static <T extends Activity> T follow(Activity from, Class<T> to) {
        assertEquals(to.getName(), Screens.started(from).getComponent().getClassName());
        return Screens.open(to);
    }

    /** Waits until the screen's own check has answered: UpdateClient runs checks one at a time. */
    private static void settle(Activity screen) {
        AtomicBoolean done = new AtomicBoolean();
        UpdateClient.check(screen, (r, e) -> done.set(true));
        Screens.waitFor(done::get);
    }

    private static List<Dialog> dialogs() { return ShadowDialog.getShownDialogs(); }

    private static String message(int i) { return shadowOf((AlertDialog) dialogs().get(i)).getMessage().toString(); }

    @Test public void newerReleaseReportedFromSettings() throws Exception {
        publish(54, "0.3.38");
        AccessActivity home = Screens.open(AccessActivity.class);
        Screens.tap(home, "Impostazioni");
        SettingsActivity settings = follow(home, SettingsActivity.class);
        Screens.tap(settings, "Aggiornamenti Android");
        UpdatesActivity updates = follow(settings, UpdatesActivity.class);
        Screens.waitForText(updates, "Nuova versione 0.3.38 rilevata. Non è consentito installarla");
    }

    @Test public void sameCodeSuspendedChannelAndForeignManifestsOfferNothing() throws Exception {
        publish(53, "0.3.37");
        UpdatesActivity updates = Screens.open(UpdatesActivity.class);
        Screens.waitForText(updates, "Versione già aggiornata rispetto al canale");
        assertTrue(manifest.delete());
        Screens.tap(updates, "Controlla aggiornamenti");
        Screens.waitForText(updates, "Canale aggiornamenti sospeso");
        publish(54, "0.3.38", "it.alviro.owner", "alpha/assistant");
        Screens.tap(updates, "Controlla aggiornamenti");
        Screens.waitForText(updates, "Versione destinata a un'altra app");
        publish(54, "0.3.38", "it.alviro.assistant", "alpha/owner");
        Screens.tap(updates, "Controlla aggiornamenti");
        Screens.waitForText(updates, "Versione destinata a un'altra app");
        publish(54, "x");
        Screens.tap(updates, "Controlla aggiornamenti");
        Screens.waitForText(updates, "Manifest aggiornamento non valido");
    }

    @Test public void mainMenuNoticeAndDialogOncePerCodeWithinADay() throws Exception {
        publish(54, "0.3.38");
        MainActivity menu = Screens.open(MainActivity.class);
        Screens.waitForText(menu, "Aggiornamento disponibile: 0.3.38");
        assertEquals("Versione 0.3.38\nNote 0.3.38", message(0));
        ((AlertDialog) dialogs().get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        follow(menu, UpdatesActivity.class);

        menu = Screens.open(MainActivity.class);
        Screens.waitForText(menu, "Aggiornamento disponibile: 0.3.38");
        assertEquals("same code within a day: notice only", 1, dialogs().size());

        publish(55, "0.3.39");
        Screens.waitForText(Screens.open(MainActivity.class), "Aggiornamento disponibile: 0.3.39");
        assertEquals(2, dialogs().size());
        assertTrue(message(1).startsWith("Versione 0.3.39"));
    }

    @Test @Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
    public void ownerStartScreenAnnouncesEachReleaseOnce() throws Exception {
        publish(54, "0.3.38");
        settle(Screens.open(AccessActivity.class));
        assertEquals(1, dialogs().size());
        assertTrue(message(0).startsWith("ALVIRO 0.3.38 è disponibile"));
        settle(Screens.open(AccessActivity.class));
        assertEquals("same release: announced once", 1, dialogs().size());
        publish(55, "0.3.39");
        settle(Screens.open(AccessActivity.class));
        assertEquals(2, dialogs().size());
        assertTrue(message(1).startsWith("ALVIRO 0.3.39"));
    }
}
