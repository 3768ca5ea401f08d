/*
 * Runs when the camera2 capture session opens, on the scanner's background handler. It stores the
 * session in the scanner and starts a repeating TEMPLATE_PREVIEW request that feeds both the
 * on-screen surface and the ImageReader whose frames ImageProcessTask decodes. Failures are
 * reported through imageScannerCallback, not thrown, since nothing up the camera thread could
 * catch them.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;

/**
 * Starts the repeating preview request, to the preview surface and the image reader, once the capture
 * session is configured.
 */
class SessionStateCallback extends CameraCaptureSession.StateCallback {

    final QRCodeCameraScanner scanner;

    SessionStateCallback(QRCodeCameraScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        try {
            // The session is stored first, so the scanner holds it even if building the request
            // fails.
            scanner.captureSession = session;
            CaptureRequest.Builder builder = scanner.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Both surfaces must be outputs the session was created with. The preview shows the
            // frames, and the reader passes them on for decoding.
            builder.addTarget(scanner.getHolder().getSurface());
            builder.addTarget(scanner.imageReader.getSurface());
            scanner.setAndLockCameraOrientation(builder);
            // No capture callback is needed; frames reach the app through the ImageReader's
            // listener.
            session.setRepeatingRequest(builder.build(), null, scanner.backgroundHandler);
        } catch (Exception e) {
            if (scanner.imageScannerCallback != null) {
                scanner.imageScannerCallback.onExceptionThrown(e);
            }
        }
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        if (scanner.imageScannerCallback != null) {
            scanner.imageScannerCallback.onExceptionThrown(new QRCodeScannerSDKException(-4502));
        }
    }
}
