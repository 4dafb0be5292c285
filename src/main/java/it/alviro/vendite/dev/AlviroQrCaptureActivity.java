package it.alviro.vendite.dev;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/** Activity di cattura QR con layout e titolo propri. */
public final class AlviroQrCaptureActivity extends CaptureActivity {
    /**
     * The layout must contain a DecoratedBarcodeView with id zxing_barcode_scanner.
     */
    @Override protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.pt_capture_qr);
        setTitle("ALVIRO · Lettore QR");
        return findViewById(R.id.zxing_barcode_scanner);
    }
}
