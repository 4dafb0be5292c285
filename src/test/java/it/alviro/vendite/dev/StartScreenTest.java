package it.alviro.vendite.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher, its Assistant tiles, and the full menu. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private static void opens(Activity screen, String label, Class<?> target) {
        Screens.tap(screen, label);
        Intent next = Screens.started(screen);
        assertEquals(label, target.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @Test public void tilesAndMenuOpenTheAssistantScreens() {
        AccessActivity start = Screens.open(AccessActivity.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(start.getPackageName());
        assertEquals(AccessActivity.class.getName(),
                start.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        String shown = Screens.text(start);
        assertTrue(shown, shown.startsWith("Accesso iniziale · Area Assistente alle vendite"));
        for (String ownerOnly : new String[] {"Agenda", "Inventario", "Autorizzazione", "Ricevute", "Verifica QR", "Catalogo"})
            assertFalse(ownerOnly, shown.contains(ownerOnly));
        opens(start, "Account ALVIRO", IdentityActivity.class);
        opens(start, "Vendita\nSimulazione", SaleActivity.class);
        opens(start, "Scambio\nSimulazione", SaleActivity.class);
        opens(start, "Sconti\nCalcolo", DiscountsActivity.class);
        opens(start, "Evento\nSessione locale", EventActivity.class);
        opens(start, "Storico\nProve locali", SalesHistoryActivity.class);
        opens(start, "Impostazioni\nVersione Assistente", SettingsActivity.class);
        opens(start, "Guida\nIstruzioni", HelpActivity.class);
        opens(start, "Menu completo", MainActivity.class);

        MainActivity menu = Screens.open(MainActivity.class);
        shown = Screens.text(menu);
        assertTrue(shown, shown.contains("ALVIRO Assistente alle vendite\n"));
        assertTrue(shown.contains("ASSISTENTE ALLE VENDITE · ANTEPRIMA · SOLO SIMULAZIONI\nOperazioni disponibili\nProfilo Assistente alle vendite"));
        assertFalse("Conto Vendita is not for the Assistant", shown.contains("Conto Vendita"));
        assertFalse(shown.contains("Agenda delle collezioni"));
        opens(menu, "Vendita - simulazione", SaleActivity.class);
        opens(menu, "Storico simulazioni", SalesHistoryActivity.class);
        opens(menu, "Sconti - calcolatore", DiscountsActivity.class);
        opens(menu, "Luogo / evento", EventActivity.class);
        opens(menu, "Guida", HelpActivity.class);
    }
}
