/*
 * Keeps one optional event label in private preferences for sandbox testing and shows it on a
 * screen that is rebuilt after every save.
 */
package it.alviro.vendite.dev;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class EventActivity extends BaseActivity {
    @Override public void onCreate(Bundle state) { super.onCreate(state); if (!AppProfile.allowSalesSandbox(this)) return; render(); }
    /**
     * Saving checks the sandbox profile again, rejects labels over 120 characters and accepts an
     * empty label, which shows as no event. It then rebuilds the screen, which reads the stored
     * value back.
     */
    private void render() { LinearLayout root=Ui.screen(this,"Luogo / evento"); Ui.text(this,root,"Etichetta facoltativa per il collaudo locale, non sincronizzata con le vendite di produzione.",14); SharedPreferences p=getSharedPreferences("pt_sale_event_alpha",MODE_PRIVATE); String saved=p.getString("label",""); Ui.text(this,root,saved.isEmpty()?"Nessun evento selezionato.":"Evento di prova: "+saved,14); EditText event=Ui.edit(this,root,"Nome fiera, mercatino o luogo"); event.setText(saved); Ui.button(this,root,"Salva evento locale",v->{ if(!AppProfile.allowSalesSandbox(this))return; String value=Ui.str(event); if(value.length()>120){ Ui.msg(this,"Il nome non può superare 120 caratteri."); return;} p.edit().putString("label",value).apply(); render(); }); Ui.button(this,root,"Torna alla Home",v->finish()); }
}
