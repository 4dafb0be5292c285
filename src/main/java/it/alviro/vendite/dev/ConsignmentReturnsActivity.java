/*
 * Runs the consignment-return workflow on one activity that swaps whole screens: the holder
 * ("mandatario") picks returnable objects of a lot and opens a return, and the owner ("mandante")
 * later confirms which objects arrived, by QR in person or by post. Every screen is rebuilt
 * through shell, which replaces root and message. Each asynchronous read compares root with the
 * screen it captured, so late results for an abandoned screen are dropped. Writes pass through
 * claim and end, which hold the busy flag. confirmingReturn and qrInput carry the review screen's
 * state into the camera permission and scan callbacks.
 */
package it.alviro.vendite.dev;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class ConsignmentReturnsActivity extends BaseActivity {
    /**
     * Request code for the camera permission; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int QR_CAMERA_PERMISSION = 7213;
    private LinearLayout root;
    private TextView message;
    /**
     * Id of the return open on the review screen. scanQr does nothing while it is empty, and a
     * scanned payload is accepted only if its middle field equals it, ignoring case.
     */
    private String confirmingReturn = "";
    /**
     * Set by claim and cleared by end, so a second server operation cannot start while one is
     * pending.
     */
    private boolean busy = false;
    /**
     * Marks that the permission request came from scanQr, so a later grant restarts the scan
     * automatically.
     */
    private boolean resumeScan = false;
    /**
     * Exists only on the review screen of an in-person return; confirmReceived treats null as an
     * empty code.
     */
    private EditText qrInput;

    /**
     * Reassigning root and message detaches the previous screen's views, so later updates reach
     * only the new screen.
     */
    private void shell(String title, String body) {
        root = Ui.screen(this, title);
        Ui.text(this, root, body, 14);
        message = Ui.text(this, root, "", 14);
    }

    /**
     * Real returns are allowed only when the profile is neither the assistant one nor the test
     * one.
     */
    private boolean enabled() { return !AppProfile.isAssistant() && !AppProfile.isTest(this); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (AppProfile.isAssistant()) { finish(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The lot id is accepted only if it has 36 hex digits or hyphens, loosely the UUID shape;
        // otherwise the list of returns opens instead.
        String linked = getIntent().getStringExtra("pt_cv_lotto_id");
        if (linked != null && linked.matches("[0-9a-fA-F-]{36}")) startLotReturn(linked);
        else myReturns();
    }

    /**
     * Gate for every server operation that must not overlap. After it returns true, every exit
     * path must call end, or busy stays set and all later operations are refused.
     */
    private boolean claim() {
        if (busy) { message.setText("Operazione precedente in corso."); return false; }
        if (!enabled()) { message.setText("Apri ALVIRO Owner in OPERATIVA per un reso reale."); return false; }
        busy = true; return true;
    }
    /**
     * message can be null only before the first shell call, hence the check.
     */
    private void end(String text) { busy = false; if (message != null) message.setText(text); }
    /**
     * Turns the checked JSONException into an unchecked one, so lambdas can build single-key
     * parameters inline.
     */
    private static JSONObject singleParam(String name, String value) {
        JSONObject p = new JSONObject(); try { p.put(name, value); } catch (JSONException e) { throw new IllegalArgumentException("Parametro reso non valido."); } return p;
    }
    /**
     * The value must equal the parser's canonical output, ignoring case, so only the full
     * 8-4-4-4-12 hex form passes. Null or unparsable values give false.
     */
    private boolean validId(String value) {
        if (value == null) return false;
        try { return UUID.fromString(value).toString().equalsIgnoreCase(value); } catch (Exception e) { return false; }
    }
    /**
     * Only objects in state ricevuto, in_vendita or scaduto can be offered for return.
     */
    private boolean isReturnable(JSONObject object) {
        String state = object.optString("stato");
        return "ricevuto".equals(state) || "in_vendita".equals(state) || "scaduto".equals(state);
    }

    private void startLotReturn(String lotId) {
        // Clearing review state here stops a scan result from being matched against a return that
        // is no longer shown.
        confirmingReturn = ""; qrInput = null;
        shell("Restituzione Conto Vendita", "Il mandatario seleziona gli oggetti da restituire. L'apertura sospende subito la vendita. La restituzione diventa definitiva soltanto dopo la conferma del mandante.");
        Ui.setBackAction(this, v -> myReturns());
        Ui.button(this, root, "Visualizza resi esistenti", v -> myReturns());
        // The captured screen lets the callback tell whether the user has since moved to another
        // screen.
        message.setText("Caricamento dei soli oggetti del mandato autorizzato…"); LinearLayout screen = root;
        ConsignmentClient.read(this, "pt_cv_lotto", singleParam("p_lotto_id", lotId), (res, err) -> {
            if (root != screen) return; // a later screen replaced this one
            if (err != null) { message.setText(err); return; }
            JSONArray objects = res == null ? null : res.optJSONArray("oggetti");
            if (objects == null) { message.setText("Lotto non verificabile."); return; }
            ArrayList<CheckBox> boxes = new ArrayList<>(); ArrayList<String> ids = new ArrayList<>();
            for (int i = 0; i < objects.length(); i++) {
                JSONObject object = objects.optJSONObject(i);
                // boxes and ids grow together, so index i of one always matches index i of the
                // other; chooseMode relies on this pairing.
                if (object == null || !isReturnable(object)) continue;
                String oid = object.optString("id", "");
                if (!validId(oid)) continue;
                CheckBox box = new CheckBox(this);
                box.setText(object.optString("titolo", "Oggetto") + " — " + object.optString("collezione", "") + " (" + object.optString("stato", "") + ")");
                box.setChecked(false); box.setTextSize(15); root.addView(box); boxes.add(box); ids.add(oid);
            }
            message.setText(boxes.isEmpty() ? "Non esistono oggetti restituibili in questo lotto." : "Oggetti disponibili per la restituzione: " + boxes.size() + ". Selezionali esplicitamente.");
            // With nothing returnable, no start button is offered.
            if (boxes.isEmpty()) return;
            Ui.button(this, root, "Avvia restituzione degli oggetti selezionati", v -> chooseMode(lotId, boxes, ids));
        });
    }

    /**
     * Collects the ids of checked boxes by shared index. Dialog item 0 selects "persona" and any
     * other item selects "posta".
     */
    private void chooseMode(String lotId, ArrayList<CheckBox> boxes, ArrayList<String> ids) {
        if (busy) return; JSONArray selected = new JSONArray();
        for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isChecked()) selected.put(ids.get(i));
        if (selected.length() == 0) { message.setText("Seleziona almeno un oggetto."); return; }
        new AlertDialog.Builder(this).setTitle("Modalità di restituzione").setItems(new String[]{"Consegna di persona (QR)", "Spedizione / posta (conferma del mandante)"}, (d, which) ->
                confirmStart(lotId, selected, which == 0 ? "persona" : "posta"))
                .setNegativeButton("Annulla", null).show();
    }

    /**
     * The confirmation dialog is the last step before the write. claim runs only when the positive
     * button is pressed, so cancelling leaves busy untouched.
     */
    private void confirmStart(String lotId, JSONArray selected, String mode) {
        new AlertDialog.Builder(this).setTitle("Conferma l'avvio del reso")
                .setMessage("Oggetti: " + selected.length() + ". Modalità: " + ("persona".equals(mode) ? "consegna di persona" : "posta") + ". La disponibilità alla vendita sarà sospesa. Il mandante dovrà confermare gli oggetti effettivamente ricevuti. Procedere?")
                .setNegativeButton("Annulla", null).setPositiveButton("Avvia il reso", (d, w) -> {
                    // A fresh return id is generated on each press, so a retry after an error
                    // creates a different return; the error text therefore sends the user to the
                    // list first.
                    if (!claim()) return; String id = UUID.randomUUID().toString();
                    JSONObject p = new JSONObject(); try { p.put("p_reso_id", id); p.put("p_lotto_id", lotId); p.put("p_modo", mode); p.put("p_oggetti", selected); p.put("p_contenuto_cifrato", JSONObject.NULL); } catch (Exception e) { end("Richiesta reso non valida."); return; }
                    message.setText("Registrazione della restituzione sul server…");
                    ConsignmentClient.writeReturn(this, "pt_cv_reso_avvia", p, (res, err) -> {
                        if (err != null) { end("Reso non confermato: " + err + ". Prima di riprovare verifica l'elenco dei resi."); return; }
                        // Success requires an explicit ok true; a missing response or flag is
                        // reported as unverifiable.
                        if (res == null || !res.optBoolean("ok", false)) { end("Risposta non verificabile. Controlla l'elenco dei resi."); return; }
                        end("Restituzione avviata. La vendita è sospesa finché il mandante non conferma.");
                        String token = res.optString("qr_token", "");
                        // A QR is shown only for in-person returns whose token is exactly 26
                        // letters or digits; otherwise the user gets a link to the list.
                        if ("persona".equals(mode) && token.matches("[A-Za-z0-9]{26}")) showToken(id, token, "Mostra questo QR al mandante per confermare la consegna.");
                        else Ui.button(this, root, "Consulta il nuovo reso", v -> myReturns());
                    });
                }).show();
    }

    /**
     * Lists the returns the server associates with the user. Role "a" is labelled Mandante and any
     * other role Mandatario. Role "a" gets a review button while the state is avviato or spedito.
     * Role "b" on an in-person return in those states can recover its QR. Every other row is plain
     * text.
     */
    private void myReturns() {
        confirmingReturn = ""; qrInput = null;
        shell("Resi Conto Vendita", "I resi dichiarati dal mandatario restano in sospeso finché il mandante non conferma fisicamente gli oggetti ricevuti. Le restituzioni confermate restano nello storico.");
        Ui.setBackAction(this, v -> finish()); Ui.button(this, root, "Aggiorna l'elenco", v -> myReturns());
        message.setText("Consultazione delle restituzioni autorizzate…"); LinearLayout screen = root;
        ConsignmentClient.read(this, "pt_cv_resi_miei", new JSONObject(), (res, err) -> {
            if (root != screen) return; // a later screen replaced this one
            if (err != null) { message.setText(err); return; }
            JSONArray returns = res == null ? null : res.optJSONArray("resi");
            if (returns == null) { message.setText("Risposta restituzioni non valida."); return; }
            // The count includes entries later skipped for a missing object or an invalid reso_id,
            // so it can exceed the rows shown.
            message.setText("Restituzioni associate: " + returns.length());
            if (returns.length() == 0) Ui.text(this, root, "Nessun reso presente.", 15);
            for (int i = 0; i < returns.length(); i++) {
                JSONObject r = returns.optJSONObject(i); if (r == null) continue; String id = r.optString("reso_id", ""); if (!validId(id)) continue;
                String role = r.optString("ruolo", ""); String state = r.optString("stato", ""); String mode = r.optString("modo", ""); JSONArray objects = r.optJSONArray("oggetti"); int count = objects == null ? 0 : objects.length();
                String summary = (role.equals("a") ? "Mandante" : "Mandatario") + " — " + count + " oggetti — " + state + " — " + ("persona".equals(mode) ? "consegna con QR" : "spedizione");
                if ("a".equals(role) && ("avviato".equals(state) || "spedito".equals(state))) Ui.button(this, root, summary + " · Verifica e conferma", v -> reviewReturn(r));
                else if ("b".equals(role) && "persona".equals(mode) && ("avviato".equals(state) || "spedito".equals(state))) Ui.button(this, root, summary + " · Recupera QR", v -> recoverToken(id));
                else Ui.text(this, root, summary, 14);
            }
        });
    }

    /**
     * Uses claim even though it only reads, so a QR recovery cannot overlap a pending write.
     * end("") releases busy before the token screen replaces this one.
     */
    private void recoverToken(String id) {
        if (!claim()) return; message.setText("Recupero del QR dal server autorizzato…");
        ConsignmentClient.read(this, "pt_cv_reso_qr_mio", singleParam("p_reso_id", id), (res, err) -> {
            if (err != null) { end("QR non recuperabile: " + err); return; }
            String token = res == null ? "" : res.optString("qr_token", "");
            if (!token.matches("[A-Za-z0-9]{26}")) { end("Risposta QR non verificabile."); return; }
            // res is non-null here, because a null response yields an empty token that fails the
            // pattern above.
            end(""); showToken(id, token, "Il mandante deve scansionare il QR di persona. QR di restituzione valido fino alla scadenza indicata dal server: " + res.optString("qr_scade_il", "non disponibile"));
        });
    }

    /**
     * The back action is set before validation, so even an invalid id or token leaves a way back
     * to the list.
     */
    private void showToken(String id, String token, String body) {
        shell("QR della restituzione", body); confirmingReturn = ""; Ui.setBackAction(this, v -> myReturns());
        if (!validId(id) || !token.matches("[A-Za-z0-9]{26}")) { message.setText("QR restituzione non valido."); return; }
        // QR payload: PTRESO1|<return id>|<token>
        String payload = "PTRESO1|" + id + "|" + token;
        try {
            // Asks for a 480x480 image with a two-module quiet zone; encoding exceptions are
            // reported rather than thrown.
            Map<EncodeHintType,Object> hints = new HashMap<>(); hints.put(EncodeHintType.MARGIN, 2);
            BitMatrix matrix = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, 480, 480, hints);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            // Copies each module into the bitmap one pixel at a time: set bits become black and
            // clear bits white.
            for (int y=0;y<matrix.getHeight();y++) for (int x=0;x<matrix.getWidth();x++) bitmap.setPixel(x,y,matrix.get(x,y)?Color.BLACK:Color.WHITE);
            ImageView image=new ImageView(this); image.setImageBitmap(bitmap); image.setAdjustViewBounds(true); image.setContentDescription("Codice QR consegna reso "+id); root.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
            message.setText("Questo QR è valido per il reso indicato. Non condividerlo pubblicamente. Non costituisce QR commerciale.");
        } catch(Exception e){ message.setText("Impossibile visualizzare il QR."); }
        Ui.button(this, root, "Torna alle restituzioni", v -> myReturns());
    }

    /**
     * Sets confirmingReturn before building the screen so scan results can be checked against this
     * return. Only objects not yet marked confermato, with a valid oggetto_id, become checkboxes.
     */
    private void reviewReturn(JSONObject r) {
        String id = r.optString("reso_id", ""); if (!validId(id)) return; confirmingReturn = id;
        String mode = r.optString("modo", ""); qrInput = null;
        shell("Conferma reso ricevuto", "Operazione riservata al mandante. Conferma soltanto gli oggetti effettivamente ricevuti. L'operazione registra una ricevuta server e chiude la restituzione quando tutti gli oggetti sono confermati.");
        Ui.setBackAction(this, v -> myReturns()); Ui.text(this, root, "Modalità: "+("persona".equals(mode)?"di persona (QR obbligatorio)":"posta"), 15);
        JSONArray objects = r.optJSONArray("oggetti"); ArrayList<CheckBox> boxes = new ArrayList<>(); ArrayList<String> ids=new ArrayList<>();
        if (objects != null) for (int i=0;i<objects.length();i++){ JSONObject o=objects.optJSONObject(i); if(o==null||o.optBoolean("confermato",false)) continue; String oid=o.optString("oggetto_id",""); if(!validId(oid)) continue; CheckBox c=new CheckBox(this); c.setChecked(false); c.setText(o.optString("titolo","Oggetto")+" — "+o.optString("collezione","")); c.setTextSize(15); root.addView(c); ids.add(oid); boxes.add(c);} 
        message.setText(boxes.size()+" oggetti ancora da confermare.");
        // When every object is already confirmed, no input or confirm button is added.
        if(boxes.isEmpty()) return;
        // For in-person returns the code can be scanned or pasted; both end up in qrInput, which
        // confirmReceived reads.
        if("persona".equals(mode)) { qrInput=Ui.edit(this, root, "Scansiona QR del reso o incolla il codice a 26 caratteri"); qrInput.setSingleLine(true); Ui.button(this, root, "Scansiona QR di restituzione", v -> scanQr()); }
        Ui.button(this, root, "Conferma esclusivamente gli oggetti ricevuti", v -> confirmReceived(id, boxes, ids, "persona".equals(mode)));
    }

    /**
     * Requires at least one checked object. For in-person returns the code is trimmed and
     * upper-cased with Locale.ROOT, so a pasted lowercase code such as "abc…" of 26 characters
     * passes as "ABC…". Post returns send JSON null as the token. The result counts as success
     * only when confermati is at least 1, after which the list is reloaded.
     */
    private void confirmReceived(String id, ArrayList<CheckBox> boxes, ArrayList<String> ids, boolean needsQr) {
        if(busy)return; JSONArray selected=new JSONArray(); for(int i=0;i<boxes.size();i++) if(boxes.get(i).isChecked()) selected.put(ids.get(i)); if(selected.length()==0){ message.setText("Seleziona gli oggetti realmente ricevuti."); return;}
        String token=null; if(needsQr){ token=qrInput==null?"":Ui.str(qrInput).trim().toUpperCase(Locale.ROOT); if(!token.matches("[A-Z0-9]{26}")){ message.setText("QR di persona obbligatorio: scansione o codice non valido."); return;} }
        final String qr=token;
        new AlertDialog.Builder(this).setTitle("Conferma definitiva della ricezione").setMessage("Dichiari di aver ricevuto fisicamente "+selected.length()+" oggetti? Il mandatario sarà notificato e le schede non saranno più disponibili per la vendita.").setNegativeButton("Non confermare",null).setPositiveButton("Conferma ricezione",(d,w)->{ if(!claim())return; JSONObject p=new JSONObject(); try{p.put("p_reso_id",id);p.put("p_oggetti",selected); p.put("p_qr_token", qr==null ? JSONObject.NULL : qr);}catch(Exception e){ end("Dati conferma non validi."); return;} message.setText("Conferma della ricezione sul server…"); ConsignmentClient.writeReturn(this,"pt_cv_reso_conferma",p,(res,err)->{ if(err!=null){ end("Conferma non eseguita: "+err); return;} if(res==null||res.optInt("confermati",0)<1){ end("Esito non verificabile. Controlla le restituzioni."); return;} end("Ricezione registrata: "+res.optInt("confermati",0)+" oggetti."); myReturns(); }); }).show();
    }

    /**
     * Runs only from the review screen. Without camera permission it requests it and records
     * resumeScan instead of scanning. The scanner is limited to QR codes and uses the app's own
     * capture activity.
     */
    private void scanQr(){ if(confirmingReturn.isEmpty()||qrInput==null)return; if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){resumeScan=true;requestPermissions(new String[]{Manifest.permission.CAMERA},QR_CAMERA_PERMISSION);return;} IntentIntegrator i=new IntentIntegrator(this); i.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE); i.setCaptureActivity(AlviroQrCaptureActivity.class); i.setOrientationLocked(false); i.setPrompt("Scansiona solo il QR di restituzione ALVIRO"); i.initiateScan(); }
    /**
     * Acts only on this activity's request code and only when the request came from scanQr. A
     * grant restarts the scan; a denial points to pasting the code.
     */
    @Override public void onRequestPermissionsResult(int request,String[]permissions,int[]results){ super.onRequestPermissionsResult(request,permissions,results); if(request!=QR_CAMERA_PERMISSION)return; if(resumeScan){resumeScan=false; if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)scanQr(); else message.setText("Permesso fotocamera negato. Puoi incollare il codice.");}}
    /**
     * parseActivityResult returns null for unrelated requests, which go to super. The split limit
     * -1 keeps empty trailing fields, so "PTRESO1|id|" yields three parts and fails on the token.
     * A valid scan only fills the input; the user still confirms explicitly.
     */
    @Override protected void onActivityResult(int request,int res,Intent data){ IntentResult result=IntentIntegrator.parseActivityResult(request,res,data); if(result==null){super.onActivityResult(request,res,data);return;} String raw=result.getContents(); if(raw==null||!IntentIntegrator.QR_CODE.equals(result.getFormatName())){if(message!=null)message.setText("Scansione annullata o non QR.");return;} String[]p=raw.split("\\|",-1); if(p.length!=3||!"PTRESO1".equals(p[0])||!confirmingReturn.equalsIgnoreCase(p[1])||!p[2].matches("[A-Za-z0-9]{26}")){message.setText("QR di un'altra restituzione o codice non valido.");return;} if(qrInput!=null)qrInput.setText(p[2]); message.setText("QR del reso identificato. Controlla gli oggetti ricevuti."); }
}
