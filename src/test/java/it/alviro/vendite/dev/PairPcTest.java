package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import it.alviro.stubs.PcGateway;
import it.alviro.stubs.Supabase;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the Owner pairs the PC by QR from Settings and has the PC confirm the Owner role. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
public class PairPcTest {
    private static PairPcActivity scanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Screens.open(PairPcActivity.class);
    }

    private static void scan(PairPcActivity pair, String qr, String format, String shown) {
        Screens.tap(pair, "SCANSIONA QR DI ATTIVAZIONE OWNER");
        PairedPc.scanned(pair, qr, format);
        try { Screens.waitForText(pair, shown); } catch (AssertionError e) { throw new AssertionError(Screens.text(pair), e); }
    }

    @Test public void pairsFromSettingsThenVerifiesOwnerRole() {
        SettingsActivity settings = Screens.open(SettingsActivity.class);
        assertTrue(Screens.text(settings).contains("ID utente: non ancora verificato · Database: non associato"));
        Screens.tap(settings, "Verifica autorizzazione Owner sul PC");            // not paired yet
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(Screens.dialog().startsWith("Verifica Owner non disponibile"));
        Screens.tap(settings, "Associa ALVIRO Android al PC (QR)");
        assertEquals(PairPcActivity.class.getName(), Screens.started(settings).getComponent().getClassName());

        PairPcActivity pair = scanner();
        Screens.tap(pair, "Verifica autorizzazione Owner sul PC");
        assertTrue(Screens.text(pair).contains("Prima scansiona e associa il PC con QR."));
        scan(pair, PcGateway.start(), "QR_CODE", "Database: alvirocollezionetitolare01 · PC autorizzabili: 1.");
        assertTrue(Screens.dialog().startsWith("PC riconosciuto e associato"));
        Screens.tap(pair, "Verifica autorizzazione Owner sul PC");                 // not yet approved on the PC
        Screens.waitForText(pair, "il ruolo Owner NON è ancora autorizzato sul PC");
        PcGateway.approveDevices();
        Screens.tap(pair, "Verifica autorizzazione Owner sul PC");
        Screens.waitForText(pair, "Identità Owner riconosciuta sul PC.");

        settings = Screens.open(SettingsActivity.class);
        String owner = GatewayClient.getOwnerBinding(settings).optString("owner_user_id");
        assertTrue(Screens.text(settings).contains("ID utente ALVIRO: " + owner.substring(0, 12)
                + "… · Database: alvirocollezionetitolare01 · PC associati: 1"));
        Screens.tap(settings, "Verifica autorizzazione Owner sul PC");
        Screens.waitFor(() -> Screens.dialog().startsWith("Verifica Owner riuscita: Dispositivo Owner riconosciuto dal gateway. In TEST"));
    }

    @Test public void refusesWrongShapeWrongPinAndAnotherOwnersPc() {
        PairPcActivity pair = scanner();
        String qr = PcGateway.start();
        scan(pair, qr, "EAN_13", "Formato non valido: necessario QR di attivazione.");
        scan(pair, qr.replace("port=8767", "port=8768"), "QR_CODE", "Il QR non è di attivazione ALVIRO.");
        String wrongPin = qr.replaceFirst("pin=[0-9a-f]", qr.contains("pin=0") ? "pin=1" : "pin=0");
        scan(pair, wrongPin, "QR_CODE", "PIN di associazione errato (HTTP 403)");
        scan(pair, qr, "QR_CODE", "PC autorizzabili: 1.");
        scan(pair, qr, "QR_CODE", "QR scaduto: genera un nuovo QR sul PC (HTTP 410)");    // the pin is used once
        PcGateway.reinstall(true);
        try { scan(pair, PcGateway.pairingQr(), "QR_CODE", "ASSOCIAZIONE NEGATA: questo PC appartiene a un altro ID utente"); }
        finally { PcGateway.reinstall(false); }
        assertEquals(1, GatewayClient.countPairedPc(pair));
    }

    @Test public void accountCheckAsksThePairedPcToConfirmTheAal2Session() {
        Supabase.start();
        Supabase.reset();
        IdentityActivity account = Screens.open(IdentityActivity.class);
        IdentityTest.password(account, IdentityTest.ANNA, IdentityTest.ANNA_PW);
        Screens.waitForText(account, "Inserisci il codice Authenticator per terminare");
        // The Authenticator reads the real clock; Robolectric's, seen from this package, stands still.
        IdentityTest.code(account, IdentityTest.totp(IdentityTest.ANNA_TOTP, Instant.now().getEpochSecond() - System.currentTimeMillis() / 1000));
        Screens.waitForText(account, "PC non associato: effettua il pairing QR e riprova.");
        PairedPc.pairAndApprove(account);
        Screens.tap(account, "Riprova verifica PC + account");
        Screens.waitFor(account::isFinishing);
        assertEquals("Identità ALVIRO verificata. Accesso completato.", ShadowToast.getTextOfLatestToast());
    }
}
