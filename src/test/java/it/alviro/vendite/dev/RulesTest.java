package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 22: the rules of QrPayload.parse, AtomicSaleOutbox and SecureStore, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String G = SaleTest.GUID;

    private static String v2(String json) { return SaleTest.qr(2, "books", 42, json); }

    /** The refusal's message, with its cause's when the refusal wraps one. */
    private static String refused(String qr) {
        IllegalArgumentException e = assertThrows(qr, IllegalArgumentException.class, () -> QrPayload.parse(qr));
        return e.getCause() == null ? e.getMessage() : e.getMessage() + ": " + e.getCause().getMessage();
    }

    @Test public void qrPayloadAcceptsOnlyCanonicalCodes() {
        QrPayload v1 = QrPayload.parse(SaleTest.qr(1, "books", 42, null));
        assertEquals("books 42  " + G, v1.kind + " " + v1.localId + " " + v1.title + " " + v1.dbGuid);
        String full = "{\"t\":\"" + "T".repeat(56) + "\",\"a\":\"" + "A".repeat(42) + "\",\"p\":\"" + "P".repeat(42)
                + "\",\"y\":\"1999\",\"o\":\"1999-01-31\",\"n\":\"" + "N".repeat(28) + "\",\"d\":\"123456789012\"}";
        QrPayload v2 = QrPayload.parse(SaleTest.qr(2, "music", 42, full));
        assertEquals(SaleTest.qr(1, "music", 42, null), v2.canonicalIdentity());
        assertEquals(56, v2.title.length());
        assertEquals("1999-01-31 123456789012", v2.firstEditionDate + " " + v2.discogsReleaseId);

        String b = "alviro://inventory/v1/books/" + G, m = "Metadati QR v2 non validi: ";
        String[][] cases = {
            {null, "QR ALVIRO non riconosciuto"}, {"https://alviro.example/x", "QR ALVIRO non riconosciuto"},
            {b + "/42?m=" + "A".repeat(400), "QR ALVIRO non riconosciuto"}, {b + "/42#x", "QR non valido"}, {b + "/42/1", "QR non valido"},
            {b.replace("v1", "v3") + "/42", "Versione QR sconosciuta"}, {b.replace("books", "toys") + "/42", "Collezione QR sconosciuta"},
            {b.replace(G, G.toUpperCase()) + "/42", "QR v1 non canonico"}, {b + "/007", "QR v1 non canonico"}, {b + "/42/", "QR v1 non canonico"},
            {v2(null), "QR v2 non canonico"}, {v2("{\"t\":\"x\"}") + "&x=1", "QR v2 non canonico"},
            {v2(null) + "?m=eyJ0IjoieCJ9==", "Metadati QR non validi"}, {v2("{}"), m + "Metadati QR mancanti"},
            {v2("{\"z\":\"x\"}"), m + "Campo QR sconosciuto"}, {v2("{\"t\":7}"), m + "Campo QR sconosciuto"},
            {v2("{\"t\":\"\"}"), m + "Contenuto QR non valido"}, {v2("{\"t\":\"" + "T".repeat(57) + "\"}"), m + "Contenuto QR non valido"},
            {v2("{\"t\":\"a\\nb\"}"), m + "Contenuto QR non valido"}, {v2("{\"d\":\"012\"}"), m + "ID Discogs non valido"},
        };
        for (String[] c : cases) assertEquals(c[0], c[1], refused(c[0]));
        String ab = v2("{\"t\":\"ab\"}");  // 10 bytes: the last character carries 4 unused bits; set one of them
        assertEquals(m + "Codifica QR non canonica", refused(ab.substring(0, ab.length() - 1) + (char) (ab.charAt(ab.length() - 1) + 1)));
        assertTrue(refused(v2("not json")).startsWith(m));
    }

    private static final String SALE = "{id:'" + G + "',payment_confirmed:true,payment_method:'contanti',event_label:'Fiera',"
            + "items:[{kind:'books',db_guid:'" + G + "',local_id:1,expected_version:1,unit_price:'3.00'},"
            + "{kind:'music',db_guid:'" + G + "',local_id:1,expected_version:2.0,unit_price:'2.5'}],total_paid:'5.50'}";

    @Test public void outboxValidatesQueuesAndAcknowledges() throws Exception {
        AtomicSaleOutbox.validate(new JSONObject(SALE));
        assertThrows(IllegalArgumentException.class, () -> AtomicSaleOutbox.validate(null));
        String v = "Versione o identita scheda non valida", x = "Importo non valido";
        String[][] cases = {{"id:'" + G, "id:'" + G.toUpperCase(), "UUID non canonico"}, {"id:'" + G + "',", "", "UUID mancante"},
            {"confirmed:true", "confirmed:'true'", "Pagamento non confermato"}, {"'contanti'", "'Scambio'", "Metodo non approvato: scambi esclusi"},
            {"'Fiera'", "'" + "x".repeat(121) + "'", "Evento troppo lungo"}, {"items:[{", "items:[],x:[{", "Numero schede non valido"},
            {"'music'", "'toys'", "Collezione non riconosciuta"}, {"'music'", "'books'", "Stesso QR due volte"},
            {"version:2.0", "version:2.5", v}, {"version:1,", "version:0,", v}, {"local_id:1,expected_version:1", "local_id:3000000000,expected_version:1", v},
            {"'3.00'", "'3.001'", x}, {"'3.00'", "'-0.50'", x}, {"'3.00'", "3", "Importi EUR come stringhe decimali"},
            {"'5.50'", "'5.49'", "Totale e quote differenti"}};
        for (String[] c : cases) {
            String text = SALE.replace(c[0], c[1]);
            RuntimeException e = assertThrows(c[1], RuntimeException.class, () -> AtomicSaleOutbox.validate(new JSONObject(text)));
            assertEquals(c[1], c[2], e.getMessage());
            assertEquals(c[2], c[2].startsWith("Metodo") || c[2].startsWith("Pagamento"), e instanceof SecurityException);
        }

        Activity host = Screens.open(EventActivity.class);
        JSONObject sale = new JSONObject(SALE);
        AtomicSaleOutbox.enqueue(host, sale);
        sale.put("payment_method", "altro");                                 // the queue keeps its own copy
        assertEquals("contanti", AtomicSaleOutbox.pending(host).getJSONObject(0).getString("payment_method"));
        assertTrue(host.getSharedPreferences("pt_atomic_sale_outbox_v1", 0).getString("events", "").startsWith("enc1:"));
        assertEquals("Vendita gia in coda: riutilizza quella",
                assertThrows(IllegalStateException.class, () -> AtomicSaleOutbox.enqueue(host, new JSONObject(SALE))).getMessage());

        String receipt = "{state:'committed',stock_updated:true,sale_id:'" + G + "',item_count:2,total:'5.50'}";
        for (String bad : new String[] {"'committed'|'pending'", "true|false", "item_count:2|item_count:1", "'5.50'|'3.00'",
                "sale_id:'" + G + "'|sale_id:'" + G.replace('1', '2') + "'"}) {
            String[] swap = bad.split("\\|");
            assertEquals(bad, "Ricevuta server non coerente", assertThrows(bad, SecurityException.class,
                    () -> AtomicSaleOutbox.acknowledge(host, G, new JSONObject(receipt.replace(swap[0], swap[1])))).getMessage());
        }
        assertThrows(SecurityException.class, () -> AtomicSaleOutbox.acknowledge(host, G, null));
        assertEquals(1, AtomicSaleOutbox.pending(host).length());
        assertEquals("UUID vendita assente dalla coda", assertThrows(IllegalArgumentException.class,
                () -> AtomicSaleOutbox.acknowledge(host, G.replace('1', '9'), new JSONObject(receipt))).getMessage());
        AtomicSaleOutbox.acknowledge(host, G, new JSONObject(receipt));
        assertEquals(0, AtomicSaleOutbox.pending(host).length());
        AtomicSaleOutbox.acknowledge(host, G, null);                       // already committed: nothing to do
        assertEquals("Vendita gia in coda: riutilizza quella",
                assertThrows(IllegalStateException.class, () -> AtomicSaleOutbox.enqueue(host, new JSONObject(SALE))).getMessage());

        JSONArray full = new JSONArray();
        for (int i = 0; i < 100; i++) full.put(new JSONObject().put("id", "x" + i).put("state", "committed"));
        SecureStore.put(host, "pt_atomic_sale_outbox_v1", "events", full.toString());
        JSONObject other = new JSONObject(SALE.replace("id:'" + G, "id:'" + G.replace('1', '3')));
        AtomicSaleOutbox.enqueue(host, other);                              // the oldest committed sale makes room
        JSONArray kept = new JSONArray(SecureStore.get(host, "pt_atomic_sale_outbox_v1", "events", ""));
        assertEquals("100 x1", kept.length() + " " + kept.getJSONObject(0).getString("id"));
        assertEquals(1, AtomicSaleOutbox.pending(host).length());
        for (int i = 0; i < 100; i++) full.getJSONObject(i).put("state", "pending");
        SecureStore.put(host, "pt_atomic_sale_outbox_v1", "events", full.toString());
        assertEquals("Coda piena: sincronizza le vendite", assertThrows(IllegalStateException.class, () -> AtomicSaleOutbox.enqueue(host, other)).getMessage());
        SecureStore.put(host, "pt_atomic_sale_outbox_v1", "events", full.put(new JSONObject()).toString());
        assertEquals("Archivio non consistente", assertThrows(IllegalStateException.class, () -> AtomicSaleOutbox.pending(host)).getMessage());
        SecureStore.put(host, "pt_atomic_sale_outbox_v1", "events", "[{\"state\":\"sent\"}]");
        assertEquals("Stato coda sconosciuto", assertThrows(IllegalStateException.class, () -> AtomicSaleOutbox.pending(host)).getMessage());
        host.getSharedPreferences("pt_atomic_sale_outbox_v1", 0).edit().putString("events", "[]").commit();
        assertEquals("Dati locali non cifrati: importazione bloccata",
                assertThrows(IllegalStateException.class, () -> AtomicSaleOutbox.enqueue(host, other)).getMessage());
    }

    @Test public void secureStoreEncryptsAndNeverFallsBackOnBadData() {
        Activity host = Screens.open(EventActivity.class);
        assertEquals("vuoto", SecureStore.get(host, "f", "k", "vuoto"));
        assertTrue(SecureStore.put(host, "f", "k", "Caffè · 3,50 €"));
        String first = host.getSharedPreferences("f", 0).getString("k", "");
        assertTrue(SecureStore.put(host, "f", "k", "Caffè · 3,50 €"));
        String second = host.getSharedPreferences("f", 0).getString("k", "");
        assertTrue(first.startsWith("enc1:") && !first.contains("Caff"));
        assertNotEquals("a fresh IV each time", first, second);
        assertEquals("Caffè · 3,50 €", SecureStore.get(host, "f", "k", ""));

        byte[] packed = Base64.getDecoder().decode(second.substring(5));
        byte[] tampered = packed.clone();
        tampered[20] ^= 1;
        byte[] wrongIv = packed.clone();
        wrongIv[0] = 16;
        String[][] cases = {{"Caffè", "Dati locali non cifrati: importazione bloccata"},
            {"enc1:" + Base64.getEncoder().encodeToString(tampered), "Impossibile decifrare"},
            {"enc1:" + Base64.getEncoder().encodeToString(new byte[29]), "Impossibile decifrare"},
            {"enc1:" + Base64.getEncoder().encodeToString(wrongIv), "Impossibile decifrare"}};
        for (String[] c : cases) {
            host.getSharedPreferences("f", 0).edit().putString("k", c[0]).commit();
            IllegalStateException e = assertThrows(c[0], IllegalStateException.class, () -> SecureStore.get(host, "f", "k", "vuoto"));
            assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
            assertEquals("kept as it was", c[0], host.getSharedPreferences("f", 0).getString("k", ""));
        }
    }
}
