package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the saved simulations, newest first, with their count. */
@RunWith(RobolectricTestRunner.class)
public class SalesHistoryTest {
    @Test public void listsSavedSimulationsNewestFirst() throws Exception {
        SalesHistoryActivity empty = Screens.open(SalesHistoryActivity.class);
        assertTrue(Screens.text(empty).contains("Simulazioni locali: 0\nNessuna simulazione salvata."));

        SaleActivity sale = Screens.open(SaleActivity.class);
        SaleTest.add(sale, SaleTest.qr(1, "music", 1, null), "5");
        Screens.type(sale, "Pagamento ricevuto", "5");
        Screens.tap(sale, "Salva simulazione locale");
        SaleTest.confirmDialog();
        SaleTest.add(sale, SaleTest.qr(1, "movies", 2, null), "8");
        SaleTest.add(sale, SaleTest.qr(1, "movies", 3, null), "1");
        ChromeTest.first(sale.getWindow().getDecorView(), Spinner.class).setSelection(2); // Scambio: the payment field is ignored
        Screens.tap(sale, "Salva simulazione locale");
        SaleTest.confirmDialog();

        SalesHistoryActivity history = Screens.open(SalesHistoryActivity.class);
        String shown = Screens.text(history);
        assertTrue(shown, shown.contains("Simulazioni locali: 2\n"));
        int exchange = shown.indexOf("2 oggetti\nScambio · EUR 9.00\nSOLO TEST");
        int cash = shown.indexOf("1 oggetti\nContanti · EUR 5.00\nSOLO TEST");
        assertTrue(shown, exchange > 0 && cash > exchange);
        assertEquals("0", new JSONArray(SecureStore.get(history, "pt_sales_sandbox", "events", "")).getJSONObject(1).getString("paid"));
        Screens.tap(history, "Nuova simulazione vendita");
        assertEquals(SaleActivity.class.getName(), Screens.started(history).getComponent().getClassName());

        // Entries not marked test_only are counted but never listed; an unreadable archive is said so and kept.
        SecureStore.put(history, "pt_sales_sandbox", "events", "[{\"total\":\"1.00\",\"item_count\":9},\"x\"]");
        shown = Screens.text(Screens.open(SalesHistoryActivity.class));
        assertTrue(shown, shown.contains("Simulazioni locali: 2\nNuova simulazione"));
        history.getSharedPreferences("pt_sales_sandbox", 0).edit().putString("events", "[]").commit();
        assertTrue(Screens.text(Screens.open(SalesHistoryActivity.class)).contains("Archivio locale di prova illeggibile; dati non modificati."));
        assertEquals("[]", history.getSharedPreferences("pt_sales_sandbox", 0).getString("events", ""));
    }
}
