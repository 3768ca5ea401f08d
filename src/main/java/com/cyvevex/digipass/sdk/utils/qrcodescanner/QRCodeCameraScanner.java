/*
 * Runs a Camera2 preview in a surface-backed view and feeds frames to an ImageReader for scanning.
 * The constructor registers the surface callback and starts a background HandlerThread. When the
 * device opens, deviceStateCallback stores it, releases cameraLock and creates a capture session
 * that targets both the view's surface and imageReader's surface; session events arrive on the
 * background handler. stopScanning closes the device, the session and the reader while holding the
 * same lock. Failures go to imageScannerCallback only while it is non-null.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The QRCodeCameraScanner is the Camera2 implementation of the ScannerSurfaceView.
 */
public class QRCodeCameraScanner extends ScannerSurfaceView {

    /**
     * Static, so it is shared by every scanner instance; ImageAvailableListener sets it and drops
     * frames while it is true.
     */
    public static boolean isProcessing = false;
    /**
     * The opened {@link CameraDevice}.
     */
    public CameraDevice cameraDevice;
    /**
     * The current {@link CameraCaptureSession}.
     */
    public CameraCaptureSession captureSession;

    /**
     * An additional thread for running asks that shouldn't block the UI.
     */
    public HandlerThread backgroundThread;
    /**
     * A {@link Handler} for running asks in the background.
     */
    public Handler backgroundHandler;
    /**
     * ID of the current {@link CameraDevice}.
     */
    public String cameraId;

    /**
     * A {@link Semaphore} guarding the camera while it is opened or closed.
     */
    public Semaphore cameraLock = new Semaphore(1);


    /**
     * Its surface is the second session output in onOpened; if it is still null then, the
     * resulting exception is reported and no session is created.
     */
    public ImageReader imageReader;


    /**
     * Field initializers such as surfaceCallback run after super(activity) returns and before this
     * body, so the callback registered below already exists.
     */
    public QRCodeCameraScanner(Activity activity) {
        super(activity);
        try {
            CameraManager manager = (CameraManager) this.activity.getSystemService(Context.CAMERA_SERVICE);

            // We set a listener to the surface holder of this view
            this.getHolder().addCallback(surfaceCallback);

            // Its looper runs the capture session callbacks delivered through backgroundHandler,
            // off the UI thread.
            backgroundThread = new HandlerThread("background");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());

        } catch (Exception e) {
            if (imageScannerCallback != null) {
                imageScannerCallback.onExceptionThrown(e);
            }
        }
    }

    final SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);


    /**
     * cameraLock is released once per device. onOpened releases it after storing the device.
     * onDisconnected and onError release it only for a device that was never stored, so the lock
     * is not released twice.
     */
    final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        public void onDisconnected(CameraDevice cameraDevice) {
            // After onOpened the lock has already been released once.
            if (QRCodeCameraScanner.this.cameraDevice != cameraDevice) {
                cameraLock.release();
            }
            cameraDevice.close();
            if (imageScannerCallback != null) {
                imageScannerCallback.onExceptionThrown(new QRCodeScannerSDKException(-4502));
            }
        }

        public void onError(CameraDevice cameraDevice, int error) {
            if (QRCodeCameraScanner.this.cameraDevice != cameraDevice) {
                cameraLock.release();
            }
            cameraDevice.close();
            if (imageScannerCallback != null) {
                imageScannerCallback.onExceptionThrown(new QRCodeScannerSDKException(-4502));
            }
        }

        public void onOpened(CameraDevice device) {
            // Stored before the release, so a stopScanning that gets the lock next closes it.
            cameraDevice = device;
            cameraLock.release();
            try {
                // Both the preview surface and the reader surface become session outputs, so
                // requests for this session can stream to each.
                List<Surface> surfaceList = Arrays.asList(getHolder().getSurface(), imageReader.getSurface());
                device.createCaptureSession(surfaceList, sessionStateCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                if (imageScannerCallback != null) {
                    imageScannerCallback.onExceptionThrown(e);
                }
            } catch (Exception e) {
                if (imageScannerCallback != null) {
                    imageScannerCallback.onExceptionThrown(e);
                }
            }
        }
    };

    final CameraCaptureSession.StateCallback sessionStateCallback = new SessionStateCallback(this);

    final ImageReader.OnImageAvailableListener imageListener = new ImageAvailableListener(this);

    /**
     * Returns the choice whose getAspectRatio value is closest to the surface frame's. deltaRatio
     * starts at 1024, so the first choice always beats it. The strict comparison keeps the
     * earliest of equally close sizes, and an empty array returns null. Example: a frame ratio of
     * 1.78 with choices of 1.33 then 1.78 gives differences of 0.45 then 0, so the second is
     * returned.
     */
    public Size chooseSize(SurfaceHolder holder, Size[] choices) {
        Rect surfaceFrame = holder.getSurfaceFrame();
        float aspectRatio = getAspectRatio(surfaceFrame.width(), surfaceFrame.height());
        Size bestSize = null;
        float deltaRatio = 1024;
        for (Size size : Arrays.asList(choices)) {
            float ratio = getAspectRatio(size.getWidth(), size.getHeight());
            if (Math.abs(aspectRatio - ratio) < deltaRatio) {
                bestSize = size;
                deltaRatio = Math.abs(aspectRatio - ratio);
            }
        }
        return bestSize;
    }

    /**
     * Blocks on cameraLock, so teardown waits until the current holder releases it, as onOpened
     * does once a device is stored.
     */
    @Override
    public void stopScanning() {
        try {
            cameraLock.acquire();
            finished = true;
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (this.getHolder() != null) {
                getHolder().setFixedSize(0, 0);
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
            // Cleared last, so exceptions reported after this point, including from camera
            // callbacks still running, no longer reach the old listener.
            imageScannerCallback = null;
        } catch (Exception e) {
            if (imageScannerCallback != null) {
                imageScannerCallback.onExceptionThrown(e);
            }
        } finally {
            // Released in finally, so the lock is given back on the exception path too.
            cameraLock.release();
        }
    }

    //=============================
    // Device Orientation
    //=============================

    /**
     * controls the rotation of the camera to set it's orientation at a default value when the camera starts
     *
     * @param builder the capture request builder to update
     */
    public void setAndLockCameraOrientation(CaptureRequest.Builder builder) {
        // Locks the activity to the screen orientation that matches the current display rotation.
        // It also sets JPEG_ORIENTATION on builder to the sensor angle minus the rotation angle.
        // Neither happens when cameraId is null.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        int orientation;
        int defaultDeviceOrientation = getDeviceDefaultOrientation();
        // On a device whose natural orientation is landscape, each rotation maps a quarter turn
        // away from the portrait mapping; for example, ROTATION_90 gives reverse portrait instead
        // of landscape.
        boolean isLandscapeDefault = defaultDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE;

        int deltaOrientation = 0;
        //Convert native orienation to default orentation of the Application (portrait)
        try {
            if (cameraId != null) {
                CameraCharacteristics cameraCharacteristics;
                CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);

                cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
                // Used below as (sensorOrientation - deltaOrientation + 360) % 360; adding 360
                // keeps the result non-negative. Example: a sensor at 90 with ROTATION_270 gives
                // (90 - 270 + 360) % 360 = 180, and with ROTATION_90 gives 0.
                int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // The chosen value goes to setRequestedOrientation, which holds the activity in
                // that orientation instead of following the device.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        if (!isLandscapeDefault) {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        } else {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        }
                        break;
                    case Surface.ROTATION_90:
                        deltaOrientation = 90;
                        if (!isLandscapeDefault) {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        } else {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        }
                        break;
                    case Surface.ROTATION_180:
                        deltaOrientation = 180;
                        if (!isLandscapeDefault) {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        } else {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        }
                        break;
                    case Surface.ROTATION_270:
                        deltaOrientation = 270;
                        if (!isLandscapeDefault) {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        } else {
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        }
                        break;
                    // For a rotation outside the four constants: portrait with no correction.
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        deltaOrientation = 0;
                }
                //Apply orientation
                activity.setRequestedOrientation(orientation);
                //Appy Camera Rotation
                builder.set(CaptureRequest.JPEG_ORIENTATION, (sensorOrientation - deltaOrientation + 360) % 360);
            }
        } catch (CameraAccessException e) {
            if (imageScannerCallback != null) {
                imageScannerCallback.onExceptionThrown(e);
            }
        }
    }
}
