/*
 * Offers a sandbox-only calculator that turns a price and a percentage into a discount amount and
 * a final price, both shown with two decimals. Nothing is stored or sent.
 */
package it.alviro.vendite.dev;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class DiscountsActivity extends BaseActivity {
    @Override public void onCreate(Bundle state) {
        // Outside the sales sandbox onCreate returns without building any screen.
        super.onCreate(state); if (!AppProfile.allowSalesSandbox(this)) return;
        LinearLayout root = Ui.screen(this, "Sconti");
        Ui.text(this, root, "Calcolatore di sconto per simulazioni. Non modifica i prezzi di catalogo e non applica promozioni in produzione.", 14);
        EditText price = Ui.edit(this, root, "Prezzo iniziale (EUR)"); price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText percent = Ui.edit(this, root, "Sconto percentuale (0–100)"); percent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView result = Ui.text(this, root, "Inserisci un importo e una percentuale.", 17);
        Ui.button(this, root, "Calcola prezzo scontato", v -> { try {
            // Accepts a comma as the decimal separator; parse errors, including empty fields, are
            // caught below as invalid input.
            BigDecimal p=new BigDecimal(Ui.str(price).replace(',','.')), d=new BigDecimal(Ui.str(percent).replace(',','.'));
            // The price must be 0–1,000,000 and the percentage 0–100; both bounds are inclusive.
            if(p.signum()<0||p.compareTo(new BigDecimal("1000000"))>0||d.signum()<0||d.compareTo(new BigDecimal("100"))>0) throw new IllegalArgumentException("Importi fuori intervallo");
            // For 19.99 at 15%: 19.99 × 15 = 299.85, divided by 100 to two decimals with HALF_UP
            // gives 3.00, so the final price is 16.99.
            BigDecimal off=p.multiply(d).divide(new BigDecimal("100"),2,RoundingMode.HALF_UP), fin=p.subtract(off).setScale(2,RoundingMode.HALF_UP);
            result.setText("Sconto: EUR "+off.toPlainString()+"\nPrezzo finale: EUR "+fin.toPlainString());
        } catch(Exception e){ result.setText("Prezzo o percentuale non validi."); } });
        Ui.button(this, root, "Torna alla Home", v -> finish());
    }
}
