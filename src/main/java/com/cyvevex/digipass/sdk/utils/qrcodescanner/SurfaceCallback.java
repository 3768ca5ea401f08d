/*
 * Handles the preview surface lifecycle. On creation it finds the first back-facing camera, sizes
 * a YUV_420_888 ImageReader for it, takes cameraLock and opens the camera with deviceStateCallback
 * on the background handler; on destruction it stops scanning. Any failure is reported through
 * imageScannerCallback, and the lock is released only if it was taken.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Size;
import android.view.SurfaceHolder;

/**
 * Opens the back camera when the scanner's surface is created, and stops scanning when it is destroyed.
 */
class SurfaceCallback implements SurfaceHolder.Callback {

    final QRCodeCameraScanner scanner;

    SurfaceCallback(QRCodeCameraScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        boolean locked = false;
        try {
            CameraManager manager = (CameraManager) scanner.activity.getSystemService(Context.CAMERA_SERVICE);
            StreamConfigurationMap map = null;
            // The first back-facing camera wins, and its id stays in scanner.cameraId for
            // openCamera.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // LENS_FACING may be null, and such a camera is skipped.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    scanner.cameraId = id;
                    map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    break;
                }
            }
            // No back camera, or one without a configuration map, gives -4502.
            if (map == null) {
                throw new QRCodeScannerSDKException(-4502);
            }

            // The reader must exist before the camera opens: onOpened adds its surface to the session.
            Size size = scanner.chooseSize(holder, map.getOutputSizes(ImageFormat.YUV_420_888));
            // The reader uses the same format whose sizes were queried and holds at most two
            // images at once.
            scanner.imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            scanner.imageReader.setOnImageAvailableListener(scanner.imageListener, scanner.backgroundHandler);

            // Released by deviceStateCallback once the camera has answered.
            scanner.cameraLock.acquire();
            // Records that the lock is held, so the catch block releases it only after an actual
            // acquire.
            locked = true;
            manager.openCamera(scanner.cameraId, scanner.deviceStateCallback, scanner.backgroundHandler);
        } catch (Exception e) {
            if (locked) {
                scanner.cameraLock.release();
            }
            if (scanner.imageScannerCallback != null) {
                scanner.imageScannerCallback.onExceptionThrown(e);
            }
        }
    }

    /**
     * Size changes are ignored; the reader keeps the size chosen in surfaceCreated.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        scanner.stopScanning();
    }
}
