/*
 * Receives either decoded scan text with a width value, or a thrown exception.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

public interface ScanResultListener {
    void onScannedImage(String data, int width);

    void onExceptionThrown(Throwable exception);
}
