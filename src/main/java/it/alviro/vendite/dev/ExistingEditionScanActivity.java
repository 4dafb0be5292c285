/*
 * Lets an Owner in the operational profile pick an existing Edition by its QR code and has the
 * paired PC gateway confirm that Edition before a new photo is used. onCreate checks the profile
 * and builds the screen. scan launches the ZXing QR scanner, asking for camera permission first if
 * needed, and onActivityResult writes the decoded text into the input field. verify parses that
 * text, posts the identity to the gateway, checks that the reply matches, and opens
 * ExistingCardOcrActivity. The working flag blocks a second request while one is pending.
 */
package it.alviro.vendite.dev;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public final class ExistingEditionScanActivity extends BaseActivity {
    /**
     * Request code that lets onRequestPermissionsResult recognise the camera request that scan
     * made.
     */
    private static final int CAMERA_PERMISSION = 7412;
    private EditText input;
    private TextView status;
    /**
     * Set to true just before the gateway post and cleared in its callback or when the request
     * cannot be built; while it is true, verify returns at once.
     */
    private boolean working = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes the screen before any view is built, so input and status stay null on this path.
        if (!AppProfile.isOwner() || AppProfile.isTest(this) || !GatewayClient.isConfigured(this)) {
            Ui.msg(this, "Accedi come Owner in OPERATIVA e associa il PC HTTPS.");
            finish();
            return;
        }
        LinearLayout root = Ui.screen(this, "Aggiorna Edizione da fotografia");
        Ui.setBackAction(this, v -> finish());
        Ui.text(this, root, "Scansiona il QR dell'Edizione esistente. Windows controlla l'identità nel database; la nuova foto serve per estrarre soltanto dati da verificare. Nessun salvataggio automatico.", 15);
        input = Ui.edit(this, root, "QR ALVIRO dell'Edizione");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Ui.button(this, root, "Scansiona QR", v -> scan());
        Ui.button(this, root, "Verifica Edizione sul PC", v -> verify());
        status = Ui.text(this, root, "Pronto per la lettura QR.", 14);
    }

    private void scan() {
        // Without camera permission, scan only requests it and returns; after the user grants it,
        // onRequestPermissionsResult calls scan again.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setCaptureActivity(AlviroQrCaptureActivity.class);
        integrator.setOrientationLocked(false);
        integrator.setPrompt("QR della Edizione ALVIRO");
        integrator.initiateScan();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because exactly one permission was requested; if it is
        // denied, nothing further happens.
        if (requestCode == CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) scan();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed to super.
        IntentResult scan = IntentIntegrator.parseActivityResult(request, result, data);
        if (scan != null) {
            // A cancelled scan has null contents, and any format other than QR is rejected; both
            // cases only update the status text.
            if (scan.getContents() != null && IntentIntegrator.QR_CODE.equals(scan.getFormatName())) {
                input.setText(scan.getContents());
            } else if (status != null) {
                status.setText("QR annullato o formato non valido.");
            }
        } else {
            super.onActivityResult(request, result, data);
        }
    }

    private void verify() {
        if (working) return;
        // Checked again when the button is pressed, because the profile or the gateway pairing may
        // have changed since onCreate.
        if (AppProfile.isTest(this) || !GatewayClient.isConfigured(this)) {
            status.setText("Verifica disponibile soltanto a Owner OPERATIVA.");
            return;
        }
        final QrPayload payload;
        try {
            // Any parse exception, including one from empty input, stops here with a message and
            // sends nothing.
            payload = QrPayload.parse(Ui.str(input));
        } catch (Exception e) {
            status.setText("QR Edizione non valido.");
            return;
        }
        try {
            JSONObject request = new JSONObject()
                    .put("environment", "operativa")
                    .put("kind", payload.kind)
                    .put("db_guid", payload.dbGuid.toString())
                    .put("local_id", payload.localId);
            working = true;
            status.setText("Windows verifica identità edizione e versione attuale...");
            GatewayClient.post(this, "/edition/ocr/lookup", request, (response, error) -> {
                // The reply is ignored once the activity is closing, so no views are touched after
                // teardown.
                if (isFinishing() || isDestroyed()) return;
                working = false;
                if (error != null || response == null) {
                    status.setText("Verifica negata: " + (error == null ? "nessuna risposta" : error));
                    return;
                }
                // The gateway must echo the same kind, db_guid and local_id, with a row_version of
                // at least 1; a missing row_version reads as 0 and blocks the flow.
                if (!payload.kind.equals(response.optString("kind"))
                        || !payload.dbGuid.toString().equals(response.optString("db_guid"))
                        || payload.localId != response.optInt("local_id")
                        || response.optLong("row_version", 0) < 1) {
                    status.setText("Identità Edizione non coincidente: procedura bloccata.");
                    return;
                }
                Intent intent = new Intent(this, ExistingCardOcrActivity.class);
                intent.putExtra("pt_existing_kind", payload.kind);
                intent.putExtra("pt_existing_db_guid", payload.dbGuid.toString());
                intent.putExtra("pt_existing_local_id", payload.localId);
                // The confirmed row version is passed on with the identity.
                intent.putExtra("pt_existing_version", response.optLong("row_version"));
                intent.putExtra("pt_existing_title", response.optString("title", ""));
                intent.putExtra("pt_existing_release_id", payload.discogsReleaseId);
                intent.putExtra("pt_existing_barcode", "");
                startActivity(intent);
            });
        } catch (Exception e) {
            // Reached when building the JSON fails before the post, so working is reset and verify
            // can be tried again.
            working = false;
            status.setText("Richiesta non valida.");
        }
    }
}
