/*
 * Holds the app's role and owner mode in one place. The is* checks compare the value from role()
 * with the three role names. mode and isTest read the owner's choice from private
 * SharedPreferences. The allow* guards show a message and finish the calling activity when a
 * screen is not permitted, and banner() turns role and mode into a status line.
 */
package it.alviro.vendite.dev;

import android.app.Activity;
import android.content.Context;

public final class AppProfile {
    private static final String PREFS = "pt_owner_mode_alpha_v1";
    private static final String KEY = "selected_mode";
    public static final String OWNER = "OWNER";
    public static final String ASSISTANT = "ASSISTANT";
    public static final String CONSUMER = "CONSUMER";
    public static final String TEST = "test";
    public static final String OPERATIVE = "operativa";

    private AppProfile() {}

    /**
     * The role is a value fixed in code, not stored; displayName, every is* check and mode all
     * derive from it.
     */
    public static String role() { return ASSISTANT; }
    public static String displayName() {
        if (isOwner()) return "Owner";
        if (isAssistant()) return "Assistente alle vendite";
        return "Consumer";
    }
    public static boolean isOwner() { return OWNER.equals(role()); }
    public static boolean isConsumer() { return CONSUMER.equals(role()); }
    public static boolean isAssistant() { return ASSISTANT.equals(role()); }

    public static String mode(Context context) {
        // Non-owners are always reported as OPERATIVE, so isTest is false for them.
        if (!isOwner()) return OPERATIVE;
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, TEST);
        // Any stored value other than "operativa", including unknown strings, maps to TEST, and
        // TEST is also the default when nothing is stored.
        return OPERATIVE.equals(value) ? OPERATIVE : TEST;
    }

    public static boolean isTest(Context context) { return isOwner() && TEST.equals(mode(context)); }

    public static boolean setOwnerMode(Context context, String requested) {
        // Only the owner may change the mode, and only to one of the two known values; commit
        // writes at once and returns whether the write succeeded.
        if (!isOwner() || !(TEST.equals(requested) || OPERATIVE.equals(requested))) return false;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, requested)
                .commit();
    }

    public static boolean allowOwnerSandbox(Activity activity) {
        // True only for the owner in TEST; otherwise the activity gets a message and is finished,
        // so callers should return as soon as this gives false.
        if (isOwner() && isTest(activity)) return true;
        Ui.msg(activity, isOwner()
                ? "Funzione di simulazione disponibile soltanto in TEST. Le operazioni reali sono gestite da schermate dedicate."
                : "Funzione riservata all\'Owner del progetto.");
        activity.finish();
        return false;
    }

    public static boolean allowSalesSandbox(Activity activity) {
        // The assistant passes in any mode, while the owner passes only in TEST.
        if (isAssistant() || isTest(activity)) return true;
        Ui.msg(activity, isOwner()
                ? "Questa funzione è soltanto una simulazione. Per le vendite reali usa Vendita nella schermata iniziale in modalità OPERATIVA."
                : "Le vendite non sono accessibili al profilo Consumer.");
        activity.finish();
        return false;
    }

    public static String banner(Context context) {
        if (isOwner()) {
            return isTest(context)
                    ? "OWNER · TEST · SIMULAZIONI ISOLATE · NESSUNA VENDITA REALE"
                    : "OWNER · OPERATIVA · VENDITE SOLO SE AUTORIZZATE DAL PC";
        }
        if (isAssistant()) return "ASSISTENTE ALLE VENDITE · ANTEPRIMA · SOLO SIMULAZIONI";
        return "CONSUMER · ANTEPRIMA · ACCESSO COMMERCIALE NON ATTIVO";
    }
}
