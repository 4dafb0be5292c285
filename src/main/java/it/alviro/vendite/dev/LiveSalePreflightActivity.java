/*
 * Owner-only read-only precheck: it takes an inventory QR, either scanned with the camera or
 * pasted into the field, and asks the PC gateway whether that single item can be sold now, without
 * reserving or recording anything. Control runs from scan() through the camera permission request
 * and the ZXing scanner, and onActivityResult only fills the text field. check() then parses the
 * field into a QrPayload, posts one item to "/sale/preflight" and turns the asynchronous reply
 * into a status message. The checking flag and the status view are shared between check() and its
 * callback.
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

import org.json.JSONArray;
import org.json.JSONObject;

/** Precheck read-only; it neither reserves nor writes anything. */
public final class LiveSalePreflightActivity extends BaseActivity {
    /**
     * Request code that links the permission request in scan() to its answer in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_REQUEST = 6401;
    private EditText qr; private TextView status; private boolean checking = false;
    @Override public void onCreate(Bundle b){
        // Non-Owner profiles finish before any view exists, so qr and status stay null. The return
        // keeps the layout code from running.
        super.onCreate(b); if (!AppProfile.isOwner()){Ui.msg(this,"Funzione riservata all'Owner verificato.");finish();return;}
        LinearLayout r=Ui.screen(this,"Vendita · verifica disponibilità");
        Ui.text(this,r,"PRECONTROLLO SOLA LETTURA · NESSUNA VENDITA SALVATA. La verifica accerta lo stato nel database, non conferma un incasso e NON riserva né scarica la scheda.",14);
        Ui.text(this,r,"La verifica è disponibile in OPERATIVA soltanto dopo l'associazione Owner al PC. In TEST non consulta il magazzino reale.",14);
        qr=Ui.edit(this,r,"Scansiona o incolla il QR ALVIRO dell'oggetto");qr.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Ui.button(this,r,"Scansiona QR ALVIRO",v->scan());
        Ui.button(this,r,"Verifica scheda sul PC (sola lettura)",v->check());
        status=Ui.text(this,r,"Scansiona una scheda per verificarne disponibilità, versione e presenza in altre vendite.",15);
        Ui.text(this,r,"REGISTRAZIONE DISABILITATA. Il salvataggio della vendita reale, lo scarico giacenza e lo storico atomico richiedono il GATE transazionale.",14);
    }
    /**
     * The status null check covers the early finish in onCreate. In TEST mode the message is
     * rewritten on every return to the screen.
     */
    @Override protected void onResume(){super.onResume();Ui.refreshOwnerMode(this); if (status!=null && AppProfile.isTest(this)) status.setText("Modalità TEST: verifica reale sospesa. Torna a OPERATIVA per controllare la disponibilità.");}
    /**
     * Without camera permission it only asks for it and returns. The scan restarts from
     * onRequestPermissionsResult once access is granted.
     */
    private void scan(){if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CAMERA},CAMERA_REQUEST);return;}IntentIntegrator i=new IntentIntegrator(this);i.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);i.setCaptureActivity(AlviroQrCaptureActivity.class);i.setOrientationLocked(false);i.setPrompt("Inquadra il QR ALVIRO della scheda");i.initiateScan();}
    /**
     * An empty grants array, as when the request is interrupted, is treated as a denial.
     */
    @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] grants){super.onRequestPermissionsResult(request,permissions,grants);if(request==CAMERA_REQUEST){if(grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED)scan();else{if(status!=null)status.setText("Autorizzazione fotocamera non concessa.");}}}
    /**
     * parseActivityResult returns null for results that did not come from the scanner, and those
     * go to super. Content with a non-QR format is rejected, and null content means the user
     * cancelled. A good scan only fills the field, and the check still has to be tapped.
     */
    @Override protected void onActivityResult(int request,int code,Intent data){IntentResult r=IntentIntegrator.parseActivityResult(request,code,data);if(r!=null){if(r.getContents()!=null&&qr!=null&&IntentIntegrator.QR_CODE.equals(r.getFormatName()))qr.setText(r.getContents());else if(r.getContents()!=null) status.setText("Non è un QR ALVIRO.");else if(status!=null)status.setText("Scansione annullata.");return;}super.onActivityResult(request,code,data);}
    private void check(){
        // Ignores taps while a request is in flight, so the same item is never posted twice at
        // once.
        if(checking)return;
        if(AppProfile.isTest(this)){status.setText("Verifica disponibile soltanto in modalità OPERATIVA.");return;}
        if(!GatewayClient.isConfigured(this)){status.setText("Associa prima ALVIRO Owner al PC dalle Impostazioni.");return;}
        // Any parse exception counts as an invalid QR, and nothing is sent.
        QrPayload q; try{q=QrPayload.parse(Ui.str(qr));}catch(Exception e){status.setText("QR non valido. Scansiona un QR inventario ALVIRO.");return;}
        try{
            JSONObject item=new JSONObject().put("kind",q.kind).put("db_guid",q.dbGuid.toString()).put("local_id",q.localId);
            JSONArray items=new JSONArray().put(item);JSONObject body=new JSONObject().put("environment","operativa").put("items",items);
            // The flag is set only after the body has been built. The catch below clears it if
            // building throws.
            checking=true;status.setText("Interrogazione del database sul PC in corso...");
            GatewayClient.post(this,"/sale/preflight",body,(response,error)->{
                // If the activity is closing, the views are not touched.
                if(isFinishing()||isDestroyed())return;
                checking=false;
                if(error!=null||response==null){status.setText("Verifica non riuscita: "+(error==null?"nessuna risposta dal PC":error)+". Nessuna vendita è stata creata.");return;}
                // Only the first returned item is read. A missing array or element falls into the
                // blocked-sale message.
                JSONArray out=response.optJSONArray("items");JSONObject one=out==null?null:out.optJSONObject(0);
                if(one==null){status.setText("Risposta non valida: nessuna vendita consentita.");return;}
                String subject=one.optString("kind")+"/"+one.optString("local_id");
                // Both the overall all_available and the item's own available must be true. Either
                // missing defaults to false, so an incomplete reply blocks the sale.
                if(response.optBoolean("all_available",false)&&one.optBoolean("available",false)){
                    status.setText("DISPONIBILE ORA: "+subject+" — "+one.optString("title","")+" · quantità "+one.optInt("quantity")+" · versione "+one.optLong("expected_version")+". ATTENZIONE: verifica non vincolante; il commit dovrà ricontrollare i dati. Vendita NON registrata.");
                }else{
                    // Maps known reason codes to text, shows unknown codes raw, and shows a
                    // missing reason as UNKNOWN. For example, PENDING_SALE_CONFLICT with
                    // conflicting_unapplied_sales 2 yields "scheda già presente in 2 vendite
                    // precedenti da riconciliare".
                    String reason=one.optString("reason","UNKNOWN"),why="PENDING_SALE_CONFLICT".equals(reason)?"scheda già presente in "+one.optInt("conflicting_unapplied_sales",0)+" vendite precedenti da riconciliare":"NOT_FOR_SALE".equals(reason)?"scheda non più in vendita":"QUANTITY_NOT_SINGLE".equals(reason)?"quantità non unitaria":"NOT_FOUND".equals(reason)?"scheda non trovata":"condizione non verificabile ("+reason+")";
                    status.setText("VENDITA BLOCCATA: "+subject+" — "+why+". Nessun incasso registrato, nessuna giacenza modificata.");
                }
            });
        }catch(Exception e){checking=false;status.setText("Impossibile formulare il precontrollo.");}
    }
}
