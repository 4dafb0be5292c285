/*
 * Owner-only screen that pairs this device with a PC by scanning a QR the PC displays. A button
 * runs launchScanner, which checks the Owner profile and camera permission (resuming through
 * onRequestPermissionsResult) and starts the ZXing scan. onActivityResult checks the result format
 * and content, then hands it to GatewayClient.pairFromQr. A second button asks /auth/context
 * whether the PC has granted the OWNER role. scanInProgress blocks a second scan; it is cleared on
 * a result, on a failed launch and on resume.
 */
package it.alviro.vendite.dev;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

/** Associazione al PC: il PC mostra il QR, Android lo legge e avvia l'associazione. */
public final class PairPcActivity extends BaseActivity {
    /**
     * Request code used to match the camera permission answer; scanner results are recognised by
     * IntentIntegrator instead.
     */
    private static final int CAMERA_REQUEST = 2101;
    private TextView status;
    private boolean scanInProgress;

    /**
     * Updates the status line and shows a dialog; skipped once the activity is finishing or
     * destroyed, since a dialog could no longer be shown.
     */
    private void phase(String title, String message) {
        if (isFinishing() || isDestroyed()) return;
        status.setText(message);
        new AlertDialog.Builder(this)
                .setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    private void launchScanner() {
        // Checked again here because launchScanner is also reached from the permission callback.
        if (!AppProfile.isOwner()) { Ui.msg(this, "Associazione riservata a Owner."); return; }

        // Without permission the request is made and the method returns; a grant restarts it from
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            status.setText("Per attivare Owner, ALVIRO deve poter usare la fotocamera. "
                    + "Autorizza «Consenti» nella finestra Android.");
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
            return;
        }
        // The guard follows the permission check, so a pending permission request never sets the
        // flag.
        if (scanInProgress) return;
        scanInProgress = true;
        try {
            status.setText("Fotocamera: inquadra il QR di attivazione visualizzato dal PC.");
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setCaptureActivity(AlviroQrCaptureActivity.class);
            integrator.setOrientationLocked(false);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(false);
            integrator.setPrompt("Inquadra il QR Owner generato su pcdemo.example");
            // Opens the capture activity for a result, delivered to onActivityResult.
            integrator.initiateScan();
        } catch (RuntimeException | LinkageError error) {
            scanInProgress = false;
            status.setText("Lettore QR non disponibile. Non è stata inviata alcuna credenziale.");
        }
    }

    private void openCameraSettings() {
        // Opens this app's system details page; if no activity handles it, a message is shown
        // instead.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        try { startActivity(intent); }
        catch (Exception error) { Ui.msg(this, "Apri le autorizzazioni Android di ALVIRO Owner."); }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Non-Owner builds close before any view is built.
        if (!AppProfile.isOwner()) {
            Ui.msg(this, "Associazione PC riservata alla versione Owner.");
            finish();
            return;
        }
        LinearLayout content = Ui.screen(this, "Attivazione Owner tramite QR");
        Ui.text(this, content, "1. Sul PC pcdemo.example apri «ALVIRO Owner - associazione dispositivo» e genera un nuovo QR "
                + "(valido cinque minuti).", 15);
        Ui.text(this, content, "2. Premi il tasto qui sotto, autorizza la fotocamera e inquadra il QR direttamente dallo schermo del PC.", 15);
        Ui.text(this, content, "3. Conferma personalmente il ruolo OWNER nella finestra del PC. La sola scansione non concede privilegi.", 15);
        status = Ui.text(this, content, "Pronto alla scansione.", 16);

        Ui.button(this, content, "SCANSIONA QR DI ATTIVAZIONE OWNER", v -> launchScanner())
                .setContentDescription("Scansiona QR di attivazione");
        Ui.button(this, content, "Autorizzazioni fotocamera Android", v -> openCameraSettings());
        Ui.button(this, content, "Verifica autorizzazione Owner sul PC", v -> {
            // Without a stored pairing there is nothing to ask the PC.
            if (!GatewayClient.isConfigured(this)) {
                status.setText("Prima scansiona e associa il PC con QR.");
                return;
            }
            try {
                GatewayClient.post(this, "/auth/context",
                        new JSONObject().put("environment", AppProfile.mode(this)), (response, error) -> {
                            if (isFinishing() || isDestroyed()) return;
                            // Authorization needs both server_authorized true and role exactly
                            // "OWNER"; an error, a null response or any other role shows the
                            // waiting message.
                            if (error != null || response == null || !response.optBoolean("server_authorized")
                                    || !"OWNER".equals(response.optString("role"))) {
                                phase("Associazione in attesa",
                                        "Il QR è stato acquisito, ma il ruolo Owner NON è ancora autorizzato sul PC. "
                                                + "Premi «Approva questo dispositivo come OWNER» su Windows.");
                            } else {
                                phase("Owner autorizzato",
                                        "Identità Owner riconosciuta sul PC. Vendite produttive ancora bloccate fino al GATE.");
                            }
                        });
            } catch (Exception e) { status.setText("Verifica non eseguita; nessuna autorizzazione concessa."); }
        });
        Ui.button(this, content, "Torna alla funzione precedente", v -> finish());
        // Replaces the default status when a pairing already exists.
        if (GatewayClient.isConfigured(this))
            status.setText("PC già associato. Verifica il ruolo Owner sul PC oppure scansiona un nuovo QR per riassociare.");
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode != CAMERA_REQUEST) return;
        // Only one permission is requested, so grants[0] is the camera; an empty array, as after
        // an interrupted request, counts as denial.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
            status.setText("Fotocamera autorizzata. Avvio lettore QR...");
            launchScanner();
        } else {
            status.setText("Fotocamera non autorizzata: premi «Autorizzazioni fotocamera Android» e abilita il permesso.");
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result means the request did not come from the scanner, and it falls through to
        // super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // The flag is cleared whatever the scan outcome.
            scanInProgress = false;
            String contents = result.getContents();
            // A cancelled scan has null contents, so it skips this format check and reaches the
            // cancel message.
            if (contents != null && !IntentIntegrator.QR_CODE.equals(result.getFormatName())) {
                status.setText("Formato non valido: necessario QR di attivazione.");
                return;
            }
            if (contents == null) {
                status.setText("Lettura QR annullata. Nessun dispositivo associato.");
                return;
            }
            // The QR is checked locally before any network call.
            if (!GatewayClient.isValidPairingQr(contents)) {
                phase("QR non valido", "Il QR non è di attivazione ALVIRO. Genera un nuovo QR nella "
                        + "finestra di associazione sul PC.");
                return;
            }

            status.setText("QR riconosciuto. Verifica ID utente, database, firma del PC e associazione HTTPS in corso...");
            GatewayClient.pairFromQr(this, contents, (response, error) -> {
                // The answer arrives later, when the activity may already be closing.
                if (isFinishing() || isDestroyed()) return;
                if (error != null || response == null) {
                    phase("Associazione rifiutata", "Impossibile associare il PC. "
                            + (error == null ? "Verifica connessione e scadenza QR." : error)
                            + ". L'associazione precedente non è stata sostituita.");
                } else {
                    // Defaults to empty, and substring up to min(12, length) avoids an exception
                    // on short IDs: a 40-character ID shows its first 12, an empty one shows
                    // nothing.
                    String ownerId = response.optString("owner_user_id", "");
                    phase("PC riconosciuto e associato",
                            "ID utente: " + ownerId.substring(0, Math.min(12, ownerId.length())) + "… · "
                                    + "Database: " + response.optString("database_id") + " · PC autorizzabili: "
                                    + response.optInt("pc_count", 1)
                                    + ". Attendi l'approvazione Owner nella finestra Windows; il solo QR non concede permessi di vendita.");
                }
            });
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onResume() {
        super.onResume();
        // Clears the flag on return to the screen, so a scan that delivered no result cannot block
        // the button.
        scanInProgress = false;
    }
}
