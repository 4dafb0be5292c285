/*
 * Runs the live-sale screens in OPERATIVA mode, with the OwnerRole shadow, against a paired and
 * approved PC. Two canonical v1 QR codes point at the gateway's seeded database: one copy
 * available, one blocked by an earlier sale. The preflight test checks QR validation and both PC
 * answers. The checkout test builds a cart and meets the licence refusal on commit. It then shows
 * that the pending draft survives and must be retried under the same sale ID, including when
 * reached again from the receipts screen.
 */
package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 16 and 17 in OPERATIVA: the sale preflight, the live-sale cart whose commit the refused licence stops, receipts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
public class LiveSaleTest {
    static final String DB = "5f0c8a3e-2b7d-4c91-9e6a-1d2f3b4c5a60";   // the PC database of stubs/gateway-seed.json
    static final String ZAGOR = "alviro://inventory/v1/comics/" + DB + "/103", DYLAN = "alviro://inventory/v1/comics/" + DB + "/102";

    /**
     * Owner mode is set to OPERATIVE on the application before each test opens any screen.
     */
    @Before public void operativa() { AppProfile.setOwnerMode(RuntimeEnvironment.getApplication(), AppProfile.OPERATIVE); }

    @Test public void preflightAnswersAvailableForAScannedQrAndBlockedForAPastedOne() {
        // Camera permission is granted up front, so the scan button can start the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LiveSalePreflightActivity check = Screens.open(LiveSalePreflightActivity.class);
        PairedPc.pairAndApprove(check);
        Screens.type(check, "Scansiona o incolla", "alviro://inventory/v1/comics/" + DB + "/0103");   // not canonical
        Screens.tap(check, "Verifica scheda sul PC");
        assertTrue(Screens.text(check).contains("QR non valido. Scansiona un QR inventario ALVIRO."));
        Screens.tap(check, "Scansiona QR ALVIRO");
        PairedPc.scanned(check, ZAGOR, "QR_CODE");
        Screens.tap(check, "Verifica scheda sul PC");
        // A canonical scanned QR reaches the PC, which reports the copy available at version 1.
        Screens.waitForText(check, "DISPONIBILE ORA: comics/103 — Zagor n. 1 - La foresta degli agguati · quantità 1 · versione 1.");
        Screens.type(check, "Scansiona o incolla", DYLAN);
        Screens.tap(check, "Verifica scheda sul PC");
        Screens.waitForText(check, "VENDITA BLOCCATA: comics/102 — scheda già presente in 1 vendite precedenti da riconciliare.");
    }

    private static void add(LiveSaleCheckoutActivity sale, String qr, String price) {
        Screens.type(sale, "QR ALVIRO della scheda", qr);
        Screens.type(sale, "Prezzo di vendita", price);
        Screens.tap(sale, "Aggiungi al carrello e verifica disponibilità");
    }

    @Test public void cartKeepsThePendingDraftWhenTheLicenceRefusesTheCommit() throws Exception {
        LiveSaleCheckoutActivity sale = Screens.open(LiveSaleCheckoutActivity.class);
        PairedPc.pairAndApprove(sale);
        // A comma decimal is accepted: 25,5 becomes a total of 25.50, and the same string is
        // stored as total_paid.
        add(sale, ZAGOR, "25,5");
        Screens.waitForText(sale, "Totale € 25.50");
        add(sale, ZAGOR, "3");                                                       // the same copy twice
        assertTrue(Screens.text(sale).contains("QR o importo non validi / ripetuti."));
        add(sale, DYLAN, "12");
        // This copy already sits in an earlier sale to reconcile, so the cart refuses it with the
        // PC's conflict code.
        Screens.waitForText(sale, "Scheda non disponibile: PENDING_SALE_CONFLICT");
        Screens.tap(sale, "SALVA VENDITA E AGGIORNA GIACENZA");                       // payment not confirmed
        assertTrue(Screens.text(sale).contains("Conferma la ricezione del pagamento."));
        Screens.tap(sale, "Ho verificato di aver ricevuto il pagamento");
        Screens.tap(sale, "SALVA VENDITA E AGGIORNA GIACENZA");
        // The positive button confirms the commit dialog, whose request the licence then refuses
        // with HTTP 403.
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        Screens.waitForText(sale, "ESITO DA VERIFICARE: Vendite bloccate: licenza vendite non attiva. Nessuna giacenza modificata (HTTP 403).");
        Screens.tap(sale, "Annulla bozza rifiutata");
        // Because the outcome is uncertain, the refused draft cannot be discarded, and its sale ID
        // has to stay.
        assertTrue(Screens.text(sale).contains("Esito non certo: non eliminare l'ID vendita."));
        // The pending request is read from the checkout's own preferences file, as a JSON payload.
        JSONObject draft = new JSONObject(sale.getSharedPreferences("alviro_owner_real_sale_v1", 0).getString("pending_sale_payload", ""));
        JSONObject item = draft.getJSONObject("sale").getJSONArray("items").getJSONObject(0);
        assertEquals("25.50", draft.getJSONObject("sale").getString("total_paid"));
        // The draft expects version 1, the version the PC reported for this copy.
        assertEquals(1, item.getInt("expected_version"));

        ReceiptActivity receipts = Screens.open(ReceiptActivity.class);
        String shown = Screens.text(receipts);
        assertTrue(shown, shown.contains("Nessuna ricevuta locale confermata.\nATTENZIONE: una richiesta di vendita è pendente."));
        Screens.tap(receipts, "Apri vendita reale");
        LiveSaleCheckoutActivity again = Screens.open(LiveSaleCheckoutActivity.class, Screens.started(receipts));
        assertTrue(Screens.text(again).contains("RICHIESTA PENDENTE: " + draft.getJSONObject("sale").getString("id")));
        // While a request is pending, no other copy can be added.
        add(again, DYLAN, "12");
        assertTrue(Screens.text(again).contains("Concludi la richiesta pendente prima di aggiungere altre copie."));
        // A retry resends the stored draft under its original ID and meets the same refusal.
        Screens.tap(again, "Riprova la richiesta pendente con lo stesso ID");
        Screens.waitForText(again, "ESITO DA VERIFICARE: Vendite bloccate");
    }
}
