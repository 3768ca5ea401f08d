/*
 * Decides for each camera frame whether to drop it or hand it off. While the shared static
 * isProcessing flag is set, the newest frame is closed at once. Otherwise the flag is set and an
 * ImageProcessTask is posted through the scanner view.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.media.Image;
import android.media.ImageReader;

/**
 * Listner on the scanned Camera Frame
 */
class ImageAvailableListener implements ImageReader.OnImageAvailableListener {

    final QRCodeCameraScanner scanner;

    ImageAvailableListener(QRCodeCameraScanner scanner) {
        this.scanner = scanner;
    }


    @Override
    public void onImageAvailable(ImageReader imageReader) {
        try {
            if (QRCodeCameraScanner.isProcessing) {
                // A frame is already being processed: drop this one
                Image image = imageReader.acquireLatestImage();
                // Closing returns the buffer to the reader; unclosed images count against its
                // limit and would stall later frames.
                if (image != null) {
                    image.close();
                }
                return;

            } else {
                QRCodeCameraScanner.isProcessing = true;
            }

            scanner.post(new ImageProcessTask(this, imageReader));
        } catch (Exception e) {
            if (scanner.imageScannerCallback != null) {
                scanner.imageScannerCallback.onExceptionThrown(e);
            }

        }
    }

}
