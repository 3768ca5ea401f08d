/*
 * Exception that carries a numeric code. The camera callbacks raise -4502 when the capture session
 * fails to configure or no back camera is found.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

/**
 * Checked exception that carries a numeric error code, reported through
 * {@link ScanResultListener#onExceptionThrown(Throwable)}.
 */
public class QRCodeScannerSDKException extends Exception {

    /**
     * A public, mutable field that getErrorCode returns unchanged; no message or cause is set.
     */
    public int errorCode;

    public QRCodeScannerSDKException(int errorCode) {
        this.errorCode = errorCode;
    }


    /**
     * Returns the specific error code.
     *
     * @return a numeric identification of the error.
     */
    public int getErrorCode() {return errorCode;}
}
