package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the sale / exchange simulation, as the operator taps it. */
@RunWith(RobolectricTestRunner.class)
public class SaleTest {
    static final String GUID = "123e4567-e89b-42d3-a456-426614174000";

    /** An ALVIRO QR built by QrPayload's rules: v1 is the bare identity, v2 adds m=base64url(JSON). */
    static String qr(int version, String kind, int id, String json) {
        String base = "alviro://inventory/v" + version + "/" + kind + "/" + GUID + "/" + id;
        return json == null ? base : base + "?m="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    static void add(SaleActivity sale, String qr, String price) {
        Screens.type(sale, "Scansiona o incolla", qr);
        Screens.type(sale, "Prezzo concordato", price);
        Screens.tap(sale, "Aggiungi alla vendita");
    }

    static void confirmDialog() {
        assertEquals("Conferma simulazione", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void draftRefusesMistakesThenSavesEncryptedAndEmpties() throws Exception {
        SaleActivity sale = Screens.open(SaleActivity.class);
        add(sale, qr(1, "books", 42, null), "");
        assertTrue(Screens.text(sale).contains("Impossibile aggiungere"));
        assertTrue(Screens.text(sale).contains("Righe della prova: 0"));
        add(sale, qr(1, "books", 42, null), "12,5");
        add(sale, qr(2, "books", 42, "{\"t\":\"Dune\"}"), "3");       // same item as v2
        assertTrue(Screens.text(sale).contains("Impossibile aggiungere: Oggetto già aggiunto in questa prova"));
        add(sale, qr(2, "books", 43, "{\"t\":\"Dune\"}"), "1,234");   // three decimals
        add(sale, "alviro://inventory/v1/books/" + GUID + "/044", "1"); // not canonical
        assertTrue(Screens.text(sale).contains("Impossibile aggiungere: QR v1 non canonico"));
        add(sale, qr(2, "books", 43, "{\"t\":\"Dune\"}"), "7");
        String shown = Screens.text(sale);
        assertTrue(shown, shown.contains("Righe della prova: 2\n1. books / 42 · EUR 12.50\n2. Dune · EUR 7.00\nTotale di prova: EUR 19.50"));

        Screens.tap(sale, "Salva simulazione locale");                 // no payment given
        assertTrue(Screens.text(sale).contains("Controlla il pagamento"));
        Screens.type(sale, "Pagamento ricevuto", "19,49");
        Screens.tap(sale, "Salva simulazione locale");
        assertTrue(Screens.text(sale).contains("Controlla il pagamento: Il pagamento indicato non copre il totale"));
        assertEquals(null, sale.getSharedPreferences("pt_sales_sandbox", 0).getString("events", null));
        Screens.type(sale, "Pagamento ricevuto", "20");
        Screens.tap(sale, "Salva simulazione locale");
        confirmDialog();
        assertTrue(Screens.text(sale).contains("SIMULAZIONE SALVATA SOLO SUL TELEFONO"));
        assertTrue(Screens.text(sale).contains("Righe della prova: 0"));
        String raw = sale.getSharedPreferences("pt_sales_sandbox", 0).getString("events", "");
        assertTrue(raw.startsWith("enc1:"));
        assertFalse(raw.contains("Dune"));
        JSONObject saved = new JSONArray(SecureStore.get(sale, "pt_sales_sandbox", "events", "[]")).getJSONObject(0);
        assertEquals("Contanti 19.50 20.00 2 true", saved.getString("payment_method") + " " + saved.getString("total")
                + " " + saved.getString("paid") + " " + saved.getInt("item_count") + " " + saved.getBoolean("test_only"));

        Screens.tap(sale, "Salva simulazione locale");
        assertTrue(Screens.text(sale).contains("Aggiungi almeno un oggetto."));
        add(sale, qr(1, "games", 7, null), "5");
        Screens.tap(sale, "Svuota bozza");
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screens.text(sale).contains("Bozza di prova svuotata.\n"));
        assertTrue(Screens.text(sale).contains("Righe della prova: 0"));
    }

    @Test public void scanAsksForCameraOpensScannerAndFillsQrField() {
        SaleActivity sale = Screens.open(SaleActivity.class);
        ShadowActivity screen = shadowOf(sale);
        Screens.tap(sale, "Scansiona QR oggetto");
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", screen.getNextStartedActivityForResult().intent.getAction());
        sale.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(Screens.text(sale).contains("Autorizzazione fotocamera necessaria"));

        shadowOf(sale.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        sale.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = screen.getNextStartedActivityForResult();
        assertEquals(AlviroQrCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        AlviroQrCaptureActivity camera = Robolectric.buildActivity(AlviroQrCaptureActivity.class, scan.intent).create().get();
        assertEquals("ALVIRO · Lettore QR", camera.getTitle().toString());
        assertNotNull((DecoratedBarcodeView) camera.findViewById(R.id.zxing_barcode_scanner));

        String code = qr(1, "comics", 5, null);
        screen.receiveResult(scan.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertTrue(Screens.text(sale).contains("Formato errato: serve il QR ALVIRO."));
        screen.receiveResult(scan.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(Screens.text(sale).contains("Scansione annullata."));
        screen.receiveResult(scan.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals(code, ((EditText) Screens.find(sale, "Scansiona o incolla")).getText().toString());
        Screens.type(sale, "Prezzo concordato", "4");
        Screens.tap(sale, "Aggiungi alla vendita");
        assertTrue(Screens.text(sale).contains("1. comics / 5 · EUR 4.00"));
    }
}
