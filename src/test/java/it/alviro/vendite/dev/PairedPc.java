package it.alviro.vendite.dev;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import it.alviro.stubs.PcGateway;

import org.robolectric.shadows.ShadowActivity;

/** The Owner's PC as tests need it: pairing with the gateway stand-in, and the scanner's answer. */
final class PairedPc {
    private PairedPc() {}

    /** Pairs with the QR the PC shows, then the Owner approves the phone at the PC. */
    static void pairAndApprove(Activity any) {
        String[] error = {null};
        boolean[] done = {false};
        GatewayClient.pairFromQr(any, PcGateway.start(), (result, problem) -> { error[0] = problem; done[0] = true; });
        Screens.waitFor(() -> done[0]);
        assertNull(error[0]);
        PcGateway.approveDevices();
    }

    /** The scanner the screen just opened returns this text in this barcode format. */
    static void scanned(Activity screen, String contents, String format) {
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format));
        Screens.idle();
    }
}
