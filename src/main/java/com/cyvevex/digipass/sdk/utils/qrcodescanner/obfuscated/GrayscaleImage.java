/*
 * Copies a camera Image's first (luminance) plane into data. cropAndDownsample then replaces that
 * array with one sample per block of a region and updates width and height to match.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated;

import android.graphics.Rect;
import android.media.Image;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Luminance (Y plane) copy of a camera frame that can be cropped and downsampled
 */
public class GrayscaleImage implements Serializable {
    public byte[] data;
    public int width, height;
    public int rowStride;

    public GrayscaleImage(Image image) {

        width = image.getWidth();
        height = image.getHeight();

        // Copied rows lie rowStride bytes apart, which can exceed width, so pixel (row, col) is at
        // rowStride * row + col.
        rowStride = image.getPlanes()[0].getRowStride();

        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
        byteBuffer.rewind();
        data = new byte[byteBuffer.remaining()];
        byteBuffer.get(data);
    }

    public void cropAndDownsample(Rect frame) {
        int downsample = 1;
        // Chooses the smallest power-of-two step that keeps the sampled region at or below 900000
        // pixels. Example: a 1920x1080 region (2,073,600) gives 2, which yields 960x540 = 518,400
        // samples.
        while (frame.width() * frame.height() / (downsample * downsample) > 900000) {
            downsample *= 2;
        }

        // Edges snap down to multiples of the step, which also changes the caller's rect. Example:
        // left 101 and right 1001 with step 2 become 100 and 1000, giving width 450.
        frame.top = frame.top - frame.top % downsample;
        frame.left = frame.left - frame.left % downsample;
        frame.right = frame.right - frame.right % downsample;
        frame.bottom = frame.bottom - frame.bottom % downsample;

        width = frame.width() / downsample;
        height = frame.height() / downsample;
        byte[] croppedData = new byte[width * height];
        int index = 0;
        for (int j = frame.top; j < frame.bottom; j += downsample) {
            int row_index = rowStride * j;
            for (int i = frame.left; i < frame.right; i += downsample) {
                // Takes the top-left pixel of each block without averaging; the index still uses
                // rowStride because data holds the full frame until it is replaced below.
                croppedData[index++] = data[row_index + i];
            }
        }

        data = croppedData;
    }

    public byte[] getData() {
        return data;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

}
