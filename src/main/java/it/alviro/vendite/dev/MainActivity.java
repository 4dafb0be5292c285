/*
 * Home menu that onCreate builds once from the profile (Owner, Assistant or other) and, for the
 * Owner, from the TEST or operative mode. Each button opens another activity. The mode shown is
 * remembered, and onResume rebuilds the screen when the mode has changed elsewhere, for instance
 * in Settings. In debuggable builds an Intent extra runs a write-then-read self-test of
 * SecureStore. An update check appends a notice and shows a dialog at most once a day for each
 * release code.
 */
package it.alviro.vendite.dev;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

public final class MainActivity extends BaseActivity {
    /**
     * The mode the current buttons were built for, compared in onResume.
     */
    private String displayedMode;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        /* QA self-test of the encrypted store: only on explicit Intent extra in debuggable builds. */
        if (getIntent().getBooleanExtra("pt_selftest_crypto", false) &&
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Writes a fixed value and reads it back. PASS needs both a successful put and an
            // identical read.
            boolean ok = SecureStore.put(this, "pt_qa_secure", "fixture", "TEST_AES_GCM_FIXTURE_ONLY");
            String got = SecureStore.get(this, "pt_qa_secure", "fixture", "");
            Log.i("ALVIRO_QA", ok && "TEST_AES_GCM_FIXTURE_ONLY".equals(got)
                    ? "AES_GCM_ROUNDTRIP_PASS" : "AES_GCM_ROUNDTRIP_FAIL");
        }
        // Captured before the menu is built, so the comparison in onResume matches what is on
        // screen.
        displayedMode = AppProfile.mode(this);
        LinearLayout r=Ui.screen(this,"ALVIRO " + AppProfile.displayName());
        Ui.text(this,r,AppProfile.banner(this),15);
        Ui.text(this,r,"Operazioni disponibili",19);
        // Every profile except Assistant, Consumer included, gets the consignment entry.
        if (!AppProfile.isAssistant())
            Ui.button(this,r,"Conto Vendita — lotti ceduti / ricevuti",v->startActivity(new Intent(this,ConsignmentActivity.class)));
        if(AppProfile.isOwner()){
        // The TEST and operative Owner menus share no entries. Real-sale screens appear only
        // outside TEST.
        if(AppProfile.isTest(this)){
            Ui.button(this,r,"Vendita / scambio - simulazione",v->startActivity(new Intent(this,SaleActivity.class)));
            Ui.button(this,r,"Inventario QR (Owner) - collaudo",v->startActivity(new Intent(this,InventoryActivity.class)));
            Ui.button(this,r,"Aggiungi alla collezione - bozza",v->startActivity(new Intent(this,NewCardActivity.class)));
            Ui.button(this,r,"Storico vendite - simulazioni",v->startActivity(new Intent(this,SalesHistoryActivity.class)));
            Ui.button(this,r,"Sconti - calcolatore",v->startActivity(new Intent(this,DiscountsActivity.class)));
            Ui.button(this,r,"Luogo / evento",v->startActivity(new Intent(this,EventActivity.class)));
        } else {
            Ui.text(this,r,"Modalità OPERATIVA. Ogni vendita reale richiede la verifica del dispositivo Owner sul PC, il GATE di produzione attivo e la conferma del pagamento. Se il PC nega l'autorizzazione, nessun articolo viene scaricato.",15);
            Ui.button(this,r,"Vendita reale · carrello e pagamento",v->startActivity(new Intent(this,LiveSaleCheckoutActivity.class)));
            Ui.button(this,r,"Verifica scheda per vendita (sola lettura)",v->startActivity(new Intent(this,LiveSalePreflightActivity.class)));
            Ui.button(this,r,"OCR Edizione esistente: approva e salva",v->startActivity(new Intent(this,ExistingEditionScanActivity.class)));
            Ui.button(this,r,"Ricevute · ultima vendita confermata",v->startActivity(new Intent(this,ReceiptActivity.class)));
            Ui.button(this,r,"Apri Impostazioni per passare a TEST",v->startActivity(new Intent(this,SettingsActivity.class)));
        }
        } else if(AppProfile.isAssistant()){
            Ui.text(this,r,"Profilo Assistente alle vendite: solo prova locale in questa anteprima. Le vendite reali richiederanno autorizzazione server del titolare.",14);
            Ui.button(this,r,"Vendita - simulazione",v->startActivity(new Intent(this,SaleActivity.class)));
            Ui.button(this,r,"Storico simulazioni",v->startActivity(new Intent(this,SalesHistoryActivity.class)));
            Ui.button(this,r,"Sconti - calcolatore",v->startActivity(new Intent(this,DiscountsActivity.class)));
            Ui.button(this,r,"Luogo / evento",v->startActivity(new Intent(this,EventActivity.class)));
        } else {
            // Profiles that are neither Owner nor Assistant get explanatory text only, with no
            // operation buttons.
            Ui.text(this,r,"Profilo Consumer: l'area di consultazione e le eventuali funzioni commerciali devono ancora essere progettate e abilitate dal server. Questa anteprima non mostra i dati del titolare.",14);
        }
        // Offered to the Owner in both modes.
        if(AppProfile.isOwner()){
            Ui.button(this,r,"Agenda delle collezioni",v->startActivity(new Intent(this,AgendaActivity.class)));
            Ui.button(this,r,"Autorizzazione vendite · scadenza / rinnovo",v->startActivity(new Intent(this,SaleGateActivity.class)));
        }
        Ui.button(this,r,"Guida",v->startActivity(new Intent(this,HelpActivity.class)));
        Ui.text(this,r,"Impostazioni: icona ingranaggio al centro della barra inferiore.",14);
        // The payment warning appears only for an Owner outside TEST.
        Ui.text(this,r,AppProfile.isOwner() && !AppProfile.isTest(this) ? "Le vendite reali sono autorizzate esclusivamente dal PC Owner. Prima di salvare, verificare l'avvenuto pagamento." : "Le funzioni di prova non modificano le giacenze reali.",14);
        // Returns when the activity is closing or no release is found, and errors are otherwise
        // ignored. The notice text is appended on every check. The dialog is skipped when the
        // stored code equals the release code and less than 86_400_000 ms, which is 24 hours, have
        // passed. For example, if code 42 was shown at T, the dialog is skipped at T+3h and shown
        // again at T+25h. Code and time are saved before the dialog opens.
        UpdateClient.check(this,(release,error)->{if(isFinishing()||isDestroyed()||release==null)return;Ui.text(this,r,"Aggiornamento disponibile: "+release.name,14);SharedPreferences s=getSharedPreferences("pt_updates_notice",MODE_PRIVATE);int code=s.getInt("code",0);long when=s.getLong("when",0L),now=System.currentTimeMillis();if(code==release.code&&now-when<86_400_000L)return;s.edit().putInt("code",release.code).putLong("when",now).apply();new AlertDialog.Builder(this).setTitle("Aggiornamento ALVIRO disponibile").setMessage("Versione "+release.name+"\n"+release.notes).setPositiveButton("Visualizza aggiornamento",(d,w)->startActivity(new Intent(this,UpdatesActivity.class))).setNegativeButton("Più tardi",null).show();});
    }

    @Override protected void onResume() {
        super.onResume();
        // Recreating rebuilds the menu for the new mode. A finishing activity is left alone.
        if (displayedMode != null && !displayedMode.equals(AppProfile.mode(this)) && !isFinishing())
            recreate();
    }
}
