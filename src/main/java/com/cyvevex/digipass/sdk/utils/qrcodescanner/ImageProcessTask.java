/*
 * Runs on the scanner's background thread for each available frame. It takes the newest image,
 * copies it into a GrayscaleImage, closes the image, downsamples it, and asks ZXing's QRCodeReader
 * for a code, whose text goes to the scanner's callback. A frame without a code is ignored, and
 * any other exception goes to onExceptionThrown. The finally block always clears
 * QRCodeCameraScanner.isProcessing, so the next frame can be taken whatever happened.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.GrayscaleImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Decodes the latest camera frame and hands a QR code found in it to the scanner's listener.
 */
class ImageProcessTask implements Runnable {

    final ImageAvailableListener listener;
    final ImageReader imageReader;

    ImageProcessTask(ImageAvailableListener listener, ImageReader imageReader) {
        this.listener = listener;
        this.imageReader = imageReader;
    }

    @Override
    public void run() {
        try {
            // Older queued frames are dropped in favour of the newest. The result is null when no
            // frame is waiting.
            Image image = imageReader.acquireLatestImage();
            if (image == null) {
                return;
            }
            GrayscaleImage grayscaleImage;
            try {
                // The Image is closed in finally right after the copy, so the reader's slot is
                // freed even if the conversion throws.
                grayscaleImage = new GrayscaleImage(image);
            } finally {
                image.close();
            }
            // Packs the rows (without their padding) and downsamples large frames.
            grayscaleImage.cropAndDownsample(new Rect(0, 0, grayscaleImage.getWidth(), grayscaleImage.getHeight()));
            // The size is read after downsampling, so it describes the data handed to ZXing.
            int width = grayscaleImage.getWidth();
            int height = grayscaleImage.getHeight();
            // The grayscale bytes serve as the luminance plane, and the whole image is used, with
            // no crop and no mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(grayscaleImage.getData(), width, height, 0, 0, width, height, false);
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The callback is read fresh from the scanner, and a null one drops the result.
            ScanResultListener callback = listener.scanner.imageScannerCallback;
            if (callback != null) {
                callback.onScannedImage(result.getText(), width);
            }
        } catch (ReaderException e) {
            // No QR code in this frame
        } catch (Exception e) {
            if (listener.scanner.imageScannerCallback != null) {
                listener.scanner.imageScannerCallback.onExceptionThrown(e);
            }
        } finally {
            // This also runs on the early return for a null image.
            QRCodeCameraScanner.isProcessing = false;
        }
    }
}
