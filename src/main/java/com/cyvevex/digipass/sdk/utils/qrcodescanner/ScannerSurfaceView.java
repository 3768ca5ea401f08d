/*
 * Base view of the camera preview: it keeps the host Activity, which is also used to reach the
 * camera service and the display, and offers size and orientation helpers. A subclass supplies
 * stopScanning.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.SurfaceView;

/**
 * The ScannerSurfaceView is the view a scanner shows its camera preview in. Results and errors go to
 * imageScannerCallback.
 */
public abstract class ScannerSurfaceView extends SurfaceView {

    /**
     * The {@link Activity} hosting this view.
     */
    public Activity activity;
    /**
     * Receives the decoded QR codes and the errors; set by the app.
     */
    public ScanResultListener imageScannerCallback;
    /**
     * Set once scanning has been stopped.
     */
    public boolean finished = false;

    public ScannerSurfaceView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Returns the long side divided by the short side, so that a portrait surface and a landscape
     * camera size compare; 0 when a side is 0.
     */
    public float getAspectRatio(int width, int height) {
        // For example, 1080x1920 and 1920x1080 both give 1.777…, which is why portrait surface
        // sizes and landscape camera sizes can be compared.
        int shortSide = Math.min(width, height);
        return shortSide == 0 ? 0 : (float) Math.max(width, height) / shortSide;
    }

    /**
     * Returns the natural orientation of the device, {@link Configuration#ORIENTATION_LANDSCAPE} or
     * {@link Configuration#ORIENTATION_PORTRAIT}, from the display rotation and the current orientation.
     */
    public int getDeviceDefaultOrientation() {
        // The rotation is taken relative to the natural orientation. A phone in portrait at
        // rotation 0 gives false != false, so portrait. A tablet in landscape at rotation 0 gives
        // true != false, so landscape. A phone turned to landscape at 90 gives true != true, so
        // still portrait.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE) != rotated) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Stops scanning and releases the camera.
     */
    public abstract void stopScanning();
}
