/*
 * Runs consignment return flows between two accounts against Supabase, which is started and reset
 * before and after every test so each test begins from the same seeded lots. Each user signs in
 * through IdentityTest.signIn and reaches the lots screen from the main menu. The consignee ticks
 * objects and starts a return, either in person (which renders a QR) or by post. The consignor
 * then confirms receipt, scanning the QR for in-person returns. The QR is read back from the
 * on-screen bitmap with ZXing, and scans are injected as activity results; other tests cover who
 * may start a return, TEST mode being read-only, and the Assistant profile lacking the feature.
 */
package it.alviro.vendite.dev;

import static it.alviro.vendite.dev.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import it.alviro.stubs.Supabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 21: Conto Vendita between the consignor Mario and the consignee Giulia (seed of the Supabase stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ConsignmentTest {
    /**
     * Each array holds email, password and the Authenticator secret, and is passed whole to
     * IdentityTest.signIn.
     */
    private static final String[] MARIO = {"mario.rossi@alviro.test", "Collezione-1999", "75W64PMWWN7VGW3UVPH6IZFX56F5SJFD"};
    private static final String[] GIULIA = {"giulia.bianchi@alviro.test", "Vetrina-2025", "HER6AMAH3T7LJXXXVZSWWM7FGOVY5JMJ"};
    /**
     * LOT is the seeded lot's name and is used as a button label; PERSON is the consignor's row
     * for an in-person return that has started but is not closed.
     */
    private static final String LOT = "Carte storiche 1999", PERSON = "Mandante — 1 oggetti — avviato — consegna con QR";

    /**
     * Resetting on both sides stops rows changed by one test from leaking into the next.
     */
    @Before @After public void seed() { Supabase.start(); Supabase.reset(); }

    @Test @Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
    public void consigneeReturnsInPersonAndConsignorConfirmsWithScannedQr() throws Exception {
        // Only OPERATIVE mode may create real returns; without it the start step only shows a
        // hint, as ownerInTestReadsButCannotReturn checks.
        AppProfile.setOwnerMode(RuntimeEnvironment.getApplication(), AppProfile.OPERATIVE);
        ConsignmentActivity lots = lots(MARIO);
        has(lots, "Lotti ceduti: 1 · lotti ricevuti: 0\n");
        has(lots, LOT + " — Giulia Bianchi — 5 oggetti — attivo");

        lots = lots(GIULIA);
        has(lots, "Lotti ceduti: 0 · lotti ricevuti: 1\n");
        ConsignmentReturnsActivity lot = via(lots, LOT);
        // Five objects minus the one already sold leaves four that can be returned.
        waitForText(lot, "Oggetti disponibili per la restituzione: 4."); // not Lugia, sold
        tap(lot, "Charizard — Set Base (in_vendita)");
        start(lot, 0);
        waitForText(lot, "Questo QR è valido per il reso indicato.");
        String qr = qr(lot);
        ConsignmentReturnsActivity mine = via(lots, "Le mie restituzioni");
        waitForText(mine, "Restituzioni associate: 1");
        tap(mine, "Aggiorna l'elenco");
        tap(mine, "Aggiorna l'elenco");                                   // before the first answer: only the newest screen fills
        // Waiting on every thread with this name ensures both replies have arrived. A split with
        // limit -1 giving length 2 means exactly one "Recupera QR" row, so the older reply added
        // no duplicates.
        waitForThreads("pt-consignment-rpc");
        assertEquals(text(mine), 2, text(mine).split("Recupera QR", -1).length);
        tap(mine, "Mandatario — 1 oggetti — avviato — consegna con QR · Recupera QR");
        waitForText(mine, "Questo QR è valido per il reso indicato.");
        // Recovering the QR must reproduce exactly the code shown when the return was started.
        assertEquals(qr, qr(mine));

        ConsignmentReturnsActivity confirm = via(lots(MARIO), "Le mie restituzioni");
        waitForText(confirm, "Restituzioni associate: 1");
        // The consignor opens the return and ticks the object before the scan, which is then
        // matched against that return.
        tap(confirm, PERSON);
        tap(confirm, "Charizard — Set Base");
        scan(confirm, qr);
        has(confirm, "QR del reso identificato.");
        received(confirm);
        waitForText(confirm, "Mandante — 1 oggetti — chiuso — consegna con QR");
    }

    @Test @Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
    public void returnRulesWhoStartsNothingSelectedByPostAndForeignQr() throws Exception {
        AppProfile.setOwnerMode(RuntimeEnvironment.getApplication(), AppProfile.OPERATIVE);
        ConsignmentReturnsActivity own = via(lots(MARIO), LOT);
        waitForText(own, "Oggetti disponibili");
        tap(own, "Charizard");
        // Mode 1 is by post; the account that owns the lot is not its consignee, so the server
        // refuses to start the return.
        start(own, 1);
        waitForText(own, "Reso non confermato: Solo il mandatario del lotto può avviare una restituzione.");

        ConsignmentActivity lots = lots(GIULIA);
        ConsignmentReturnsActivity lot = via(lots, LOT);
        waitForText(lot, "Oggetti disponibili");
        // With nothing ticked the screen stops locally with a message and no dialog opens.
        tap(lot, "Avvia restituzione");
        has(lot, "Seleziona almeno un oggetto.");
        tap(lot, "Blastoise");
        start(lot, 1);
        waitForText(lot, "Restituzione avviata. La vendita è sospesa finché il mandante non conferma.");
        String[] qr = new String[2];
        // Starts two in-person returns in turn. Each pass reopens the lot, whose available count
        // drops from 3 to 2 because every started return takes its object out.
        for (int i = 0; i < 2; i++) {
            lot = via(lots, LOT);
            waitForText(lot, "Oggetti disponibili per la restituzione: " + (3 - i) + ".");
            tap(lot, i == 0 ? "Venusaur" : "Pikachu");
            start(lot, 0);
            waitForText(lot, "Questo QR è valido");
            qr[i] = qr(lot);
        }

        lots = lots(MARIO);
        ConsignmentReturnsActivity confirm = via(lots, "Le mie restituzioni");
        waitForText(confirm, "Restituzioni associate: 3");
        tap(confirm, PERSON); // the newest: Pikachu
        tap(confirm, "Pikachu");
        // A QR from a different return is refused locally, before any confirmation.
        scan(confirm, qr[0]);
        has(confirm, "QR di un'altra restituzione o codice non valido.");
        // Typing only the part after the last '|' sends that code to the server, which refuses it
        // for this return.
        type(confirm, "Scansiona QR del reso", qr[0].substring(qr[0].lastIndexOf('|') + 1));
        received(confirm);
        waitForText(confirm, "Conferma non eseguita: QR non valido per questo reso.");

        confirm = via(lots, "Le mie restituzioni");
        waitForText(confirm, "Restituzioni associate: 3");
        // The by-post return is confirmed without any scan.
        tap(confirm, "Mandante — 1 oggetti — avviato — spedizione");
        tap(confirm, "Blastoise");
        received(confirm);
        waitForText(confirm, "Mandante — 1 oggetti — chiuso — spedizione");
    }

    @Test @Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
    public void ownerInTestReadsButCannotReturn() {
        // Without a sign-in the lots screen shows the identity prompt instead of lots.
        ConsignmentActivity signedOut = open(ConsignmentActivity.class);
        waitForText(signedOut, "Lotti non disponibili: Accedi con la tua identità ALVIRO");
        ConsignmentActivity lots = lots(GIULIA);
        // Owner mode is not set to OPERATIVE here, so the screen is consult-only and starting a
        // return just shows a hint.
        has(lots, "Modalità TEST: sola consultazione.");
        ConsignmentReturnsActivity lot = via(lots, LOT);
        waitForText(lot, "Oggetti disponibili");
        tap(lot, "Charizard");
        start(lot, 0);
        has(lot, "Apri ALVIRO Owner in OPERATIVA per un reso reale.");
    }

    /**
     * Without the OwnerRole shadow the app runs as the Assistant: the menu lacks the entry, and
     * both consignment screens finish at once, the first with a toast.
     */
    @Test public void assistantHasNoConsignment() {
        assertFalse(text(open(MainActivity.class)).contains("Conto Vendita"));
        assertTrue(open(ConsignmentActivity.class).isFinishing());
        assertEquals("Conto Vendita non disponibile per il profilo Assistente alle vendite.", ShadowToast.getTextOfLatestToast());
        assertTrue(open(ConsignmentReturnsActivity.class).isFinishing());
    }

    // ---- What the two users do ----

    /** Signs in (email, password, Authenticator), then Conto Vendita from the main menu. */
    private static ConsignmentActivity lots(String[] user) {
        IdentityTest.signIn(user);
        MainActivity main = open(MainActivity.class);
        tap(main, "Conto Vendita");
        // The lots activity is built from the intent the menu tap started, so any extras reach it.
        ConsignmentActivity lots = open(ConsignmentActivity.class, started(main));
        waitForText(lots, "Lotti ceduti: ");
        return lots;
    }

    private static ConsignmentReturnsActivity via(Activity from, String button) {
        tap(from, button);
        // Builds the returns screen from the intent that the button tap started.
        return open(ConsignmentReturnsActivity.class, started(from));
    }

    /** Starts the return of the ticked objects: 0 in person, 1 by post; then confirms. */
    private static void start(ConsignmentReturnsActivity s, int mode) {
        tap(s, "Avvia restituzione");
        // The mode chooser is the latest dialog; clickOnItem picks the row, and yes confirms the
        // follow-up dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        yes();
    }

    private static void received(ConsignmentReturnsActivity s) {
        tap(s, "Conferma esclusivamente gli oggetti ricevuti");
        yes();
    }

    private static void yes() {
        // Idling first lets the confirmation dialog appear before its positive button is pressed.
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** The consignor's camera: the scanner returns what it read. */
    private static void scan(ConsignmentReturnsActivity s, String read) {
        // Granting the camera first makes the tap launch the scanner rather than a permission
        // request; its result carries SCAN_RESULT and a QR_CODE format.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(s, "Scansiona QR di restituzione");
        Intent scanner = shadowOf(s).getNextStartedActivityForResult().intent;
        shadowOf(s).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", read).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
    }

    /** What a camera reads from the QR shown on the screen. */
    private static String qr(Activity s) throws Exception {
        // Copies the pixels into an int array, one value per pixel row by row, as
        // RGBLuminanceSource takes them.
        Bitmap b = ((BitmapDrawable) image(s.getWindow().getDecorView()).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // A rendered code, not a photo: read it as a pure barcode, as its module grid is exact.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, true)).getText();
    }

    private static ImageView image(View v) {
        // The QR image is found by a content description starting with "Codice QR"; String.valueOf
        // turns a missing description into "null", which never matches.
        if (v instanceof ImageView && String.valueOf(v.getContentDescription()).startsWith("Codice QR")) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
