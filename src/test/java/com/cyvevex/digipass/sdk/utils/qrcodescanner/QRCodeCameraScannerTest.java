package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.ViewfinderOverlay;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.YuvToRgbConverter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QRCodeCameraScannerTest.ShadowFrame.class)
public class QRCodeCameraScannerTest {

    /** Robolectric's ImageReader images carry no pixels: this one gives them {@link #luma} as Y plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowFrame extends ShadowImageReader.ShadowSurfaceImage {
        static byte[] luma;

        @Implementation
        protected Image.Plane[] getPlanes() {
            Image.Plane y = new Image.Plane() {
                public int getRowStride() {return STRIDE;}
                public int getPixelStride() {return 1;}
                public ByteBuffer getBuffer() {return ByteBuffer.wrap(luma);}
            };
            return new Image.Plane[]{y, y, y};
        }
    }

    static final int STRIDE = 336; // the 320 x 240 frame's rows, padded as cameras do

    final List<String> results = new ArrayList<>();
    final List<Throwable> errors = new ArrayList<>();
    Activity activity;
    QRCodeCameraScanner scanner;

    @Before
    public void setUp() {
        QRCodeCameraScanner.isProcessing = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    void addCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(240, 240))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240)).build());
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /** Puts a scanner in the activity and creates its surface, a 480 x 640 portrait one. */
    void startScanner() {
        scanner = new QRCodeCameraScanner(activity);
        activity.setContentView(scanner);
        scanner.imageScannerCallback = new ScanResultListener() {
            public void onScannedImage(String data, int width) {results.add(data + "/" + width);}
            public void onExceptionThrown(Throwable exception) {errors.add(exception);}
        };
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            public Rect getSurfaceFrame() {return new Rect(0, 0, 480, 640);}
        };
        for (SurfaceHolder.Callback callback : shadowOf(scanner).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(scanner.backgroundThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the camera does with each frame: draws it on the reader's surface. */
    void frame(byte[] luma) {
        ShadowFrame.luma = luma;
        Surface surface = scanner.imageReader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle();
    }

    static byte[] qrFrame(String text) throws Exception {
        byte[] luma = new byte[STRIDE * 240];
        Arrays.fill(luma, (byte) 255);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                if (matrix.get(x, y)) {
                    luma[(y + 20) * STRIDE + x + 60] = 0;
                }
            }
        }
        return luma;
    }

    @Test
    public void scanOpensBackCameraAndDeliversQRCode() throws Exception {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        startScanner();
        assertEquals(Arrays.asList(), errors);
        assertEquals("0", scanner.cameraId);
        assertNotNull(scanner.cameraDevice);
        assertNotNull(scanner.captureSession);
        // the size closest to the surface's 3:4, whichever way round
        assertEquals(320, scanner.imageReader.getWidth());
        assertEquals(ImageFormat.YUV_420_888, scanner.imageReader.getImageFormat());
        assertEquals(1, activity.getRequestedOrientation());
        assertEquals(1, scanner.cameraLock.availablePermits());

        frame(new byte[STRIDE * 240]);
        assertEquals(Arrays.asList(), results);
        frame(qrFrame("otpauth://cyvevex?code=4711"));
        assertEquals(Arrays.asList("otpauth://cyvevex?code=4711/320"), results);
        assertEquals(Arrays.asList(), errors);
        assertFalse(QRCodeCameraScanner.isProcessing);
    }

    @Test
    public void stopScanningClosesCameraSessionAndReader() throws Exception {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        startScanner();
        CameraDevice device = scanner.cameraDevice;
        ImageReader reader = scanner.imageReader;
        scanner.stopScanning();
        assertTrue(scanner.finished);
        assertNull(scanner.cameraDevice);
        assertNull(scanner.captureSession);
        assertNull(scanner.imageReader);
        assertNull(scanner.imageScannerCallback);
        try {
            device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            fail("camera still open");
        } catch (IllegalStateException expected) {
        }
        try {
            reader.acquireLatestImage();
            fail("reader still open");
        } catch (IllegalStateException expected) {
        }
        assertEquals(1, scanner.cameraLock.availablePermits());
        assertEquals(Arrays.asList(), errors);
    }

    @Test
    public void errorsReachOnExceptionThrown() throws Exception {
        // no back camera
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        startScanner();
        assertEquals(1, errors.size());
        assertEquals(-4502, ((QRCodeScannerSDKException) errors.get(0)).getErrorCode());
        assertNull(scanner.cameraDevice);
        assertEquals(1, scanner.cameraLock.availablePermits());

        // session configuration failure
        errors.clear();
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        startScanner();
        assertEquals(Arrays.asList(), errors);
        scanner.sessionStateCallback.onConfigureFailed(scanner.captureSession);
        assertEquals(-4502, ((QRCodeScannerSDKException) errors.get(0)).getErrorCode());

        // a frame that can't be read is reported, and the next one still gets through
        errors.clear();
        frame(new byte[10]);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof IndexOutOfBoundsException);
        frame(qrFrame("next"));
        assertEquals(Arrays.asList("next/320"), results);
    }

    @Test
    public void yuvToRgbConverterKeepsGreyAndColour() {
        // 2 x 2 NV21 frames: four Y bytes, then V and U; grey 200, and pure red (Y 76, U 85, V 255)
        byte[] grey = new YuvToRgbConverter(new byte[]{(byte) 200, (byte) 200, (byte) 200, (byte) 200, (byte) 128, (byte) 128}, 2, 2, new Rect(0, 0, 2, 2)).getData();
        byte[] red = new YuvToRgbConverter(new byte[]{76, 76, 76, 76, (byte) 255, 85}, 2, 2, new Rect(0, 0, 2, 2)).getData();
        assertArrayEquals(new byte[]{(byte) 200, (byte) 200, (byte) 200}, Arrays.copyOf(grey, 3));
        assertArrayEquals(new byte[]{(byte) 252, 4, 0}, Arrays.copyOf(red, 3));
    }

    @Test
    public void viewfinderOverlayDrawsOverScanner() {
        FrameLayout layout = new FrameLayout(activity);
        ViewfinderOverlay overlay = new ViewfinderOverlay(activity, 0x80000000);
        layout.addView(new QRCodeCameraScanner(activity));
        layout.addView(overlay);
        int exactly = View.MeasureSpec.EXACTLY;
        layout.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly));
        layout.layout(0, 0, 1080, 1920);
        layout.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        assertEquals(new Rect(0, 0, 1080, 1920), overlay.backdrop.getBounds());
        assertEquals(new Rect(60, 480, 1020, 1440), overlay.cutout.getBounds());
    }
}
