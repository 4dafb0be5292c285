/*
 * Walks the Owner's inventory flow with the OwnerRole shadow: a local offline session over the
 * music collection, fed typed or scanned QR codes. Saved items must land only in SecureStore, not
 * in plain preferences. A second test feeds malformed, foreign and repeated QR codes, each refused
 * with its own dialog. It then shows that pairing with, and starting, the test server both fail in
 * this release build, even with a stored bearer. The helpers offline() and typeQr() open the
 * session and submit a QR; they are shared by both tests.
 */
package it.alviro.vendite.dev;

import static it.alviro.vendite.dev.Screens.has;
import static it.alviro.vendite.dev.NewCardTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 20: the Owner's inventory in TEST: the local offline simulation; the bridge refuses in release. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OwnerRole.class, instrumentedPackages = "it.alviro.vendite.dev")
public class InventoryTest {
    static final String ITEM = "alviro://inventory/v1/music/123e4567-e89b-42d3-a456-426614174000/";

    /**
     * Builds a v2 QR for the same item: the path version becomes v2, the id is appended, and the
     * printed JSON travels as unpadded URL-safe Base64 in m, as in v2(13, ...) giving
     * .../v2/.../13?m=....
     */
    static String v2(int id, String printed) {
        return ITEM.replace("/v1/", "/v2/") + id + "?m=" + Base64.getUrlEncoder().withoutPadding().encodeToString(printed.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens the inventory screen, chooses the collection at spinner position 2, and starts the
     * offline session. Both tests begin here.
     */
    static InventoryActivity offline() {
        InventoryActivity inventory = Screens.open(InventoryActivity.class);
        NewCardTest.pick(inventory, 2);                                // Musica
        Screens.tap(inventory, "Avvia simulazione locale offline");
        return inventory;
    }

    static void typeQr(InventoryActivity inventory, String qr) {
        Screens.type(inventory, "QR ALVIRO o scansione", qr);
        Screens.tap(inventory, "Conferma QR inserito");
    }

    @Test public void offlineSimulationSavesTypedAndScannedItems() throws Exception {
        InventoryActivity inventory = offline();
        has(inventory, "SIMULAZIONE LOCALE · Musica · In collezione\nOggetti confermati nella sessione: 0");
        typeQr(inventory, ITEM + "12");
        has(inventory, "Scheda non verificata sul server\nmusic · 12");
        // No code has been captured yet, so using it must be refused with a toast.
        Screens.tap(inventory, "Usa codice acquisito");
        assertEquals("Acquisisci il codice o scegli Prosegui senza codice", toast());
        Screens.tap(inventory, "Scansiona codice a barre");
        // The barcode scan result is delivered through PairedPc.scanned with its ZXing format
        // name. The same call later delivers QR results.
        PairedPc.scanned(inventory, "5099706293514", "EAN_13");
        Screens.tap(inventory, "Usa codice acquisito");
        has(inventory, "Codice acquisito: 5099706293514");
        Screens.find(inventory, "In vendita").performClick();
        Screens.tap(inventory, "Salva e prossimo");
        assertEquals("Salvato solo nella simulazione locale", toast());
        has(inventory, "Oggetti confermati nella sessione: 1");

        Screens.tap(inventory, "Scansiona QR");
        PairedPc.scanned(inventory, "5099706293514", "EAN_13");
        assertEquals("Atteso QR ALVIRO, non codice a barre.", toast());
        Screens.tap(inventory, "Scansiona QR");
        PairedPc.scanned(inventory, v2(13, "{\"t\":\"Kind Of Blue\",\"a\":\"Miles Davis\"}"), "QR_CODE");
        has(inventory, "Kind Of Blue (da QR; non verificato)\nMetadati stampati nel QR (non verificati): Miles Davis");
        Screens.tap(inventory, "Prosegui senza codice");
        has(inventory, "Codice del produttore: invariato");
        Screens.tap(inventory, "Salva e prossimo");
        has(inventory, "Oggetti confermati nella sessione: 2");

        // The plain preferences file must not carry the items; the encrypted SecureStore entry,
        // read next, holds them.
        assertFalse(inventory.getSharedPreferences("sandbox_inventory", 0).getString("events", "").contains("music"));
        JSONArray saved = new JSONArray(SecureStore.get(inventory, "sandbox_inventory", "events", "[]"));
        // Each saved event is compared as "qr status_id producer_code". The first item was
        // switched to In vendita and kept its barcode; the second skipped the code, and opt yields
        // null, which prints as "null".
        for (int i = 0; i < 2; i++) assertEquals(new String[] {ITEM + "12 4 5099706293514", ITEM + "13 3 null"}[i], saved.getJSONObject(i).getString("qr")
                + " " + saved.getJSONObject(i).getInt("new_status_list_id") + " " + saved.getJSONObject(i).opt("producer_code"));
    }

    @Test public void badQrsRefusedAndBridgeRefusedInRelease() throws Exception {
        InventoryActivity inventory = offline();
        // Item 5 is saved first, so that the v2 QR with id 5 in the table below counts as already
        // inventoried within the session.
        typeQr(inventory, ITEM + "5");
        Screens.tap(inventory, "Prosegui senza codice");
        Screens.tap(inventory, "Salva e prossimo");
        // Each pair is an input and the reason expected after the dialog's fixed prefix. A leading
        // zero in the id is not canonical, a plain web address is not recognised, and the books
        // collection does not match music.
        String[][] refused = {{ITEM + "012", "QR non valido: QR v1 non canonico"}, {"https://alviro.it/x", "QR non valido: QR ALVIRO non riconosciuto"},
                {ITEM.replace("music", "books") + "12", "QR di un'altra collezione"}, {v2(5, "{\"t\":\"X\"}"), "Oggetto già inventariato nella sessione"}};
        for (String[] qr : refused) {
            typeQr(inventory, qr[0]);
            assertEquals("ALVIRO - collaudo: " + qr[1], Screens.dialog());
        }

        Screens.tap(inventory, "Torna ai filtri");
        Screens.tap(inventory, "Apri Impostazioni inventario");
        // The settings screen is opened with the exact intent the inventory screen started.
        InventoryConnectionActivity settings = Screens.open(InventoryConnectionActivity.class, Screens.started(inventory));
        Screens.tap(settings, "Collega al sandbox inventario");
        assertEquals("Inserisci il codice del sandbox.", toast());
        Screens.type(settings, "Codice di associazione", "483920");
        Screens.tap(settings, "Collega al sandbox inventario");
        assertEquals("Associazione sandbox non riuscita: " + NewCardTest.RELEASE, toast());
        has(settings, "Sandbox inventario: non associato");

        assertFalse(Screens.find(inventory, "Avvia inventario sul server di collaudo").isEnabled());
        // A credential kept from an earlier debug build: this release build still refuses.
        SecureStore.put(inventory, "pt_inventory_auth", "bearer", NewCardTest.BEARER);
        // After the reload the stored credential shows up as a remembered link, yet starting the
        // server inventory is still refused in release.
        Screens.tap(inventory, "Ricarica stato collegamento di collaudo");
        has(inventory, "Titolare: collegamento alpha memorizzato");
        Screens.tap(inventory, "Avvia inventario sul server di collaudo");
        assertEquals("ALVIRO - collaudo: Avvio non riuscito: " + NewCardTest.RELEASE, Screens.dialog());
    }
}
