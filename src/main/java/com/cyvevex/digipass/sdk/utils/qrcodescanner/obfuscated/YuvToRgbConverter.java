/*
 * Builds a YuvFrame from either a camera Image's three planes or an NV21-style byte array.
 * convertFrame then crops it to a region, shrinks it by a power-of-two factor by averaging each
 * block, and stores packed RGB bytes with the resulting size. yuvToRgb converts one pixel with
 * integer shifts, and averageBlock combines a block of such pixels.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated;

import android.graphics.Rect;
import android.media.Image;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Converts a YUV camera frame, cropped to a region and downsampled, to packed RGB bytes.
 */
public class YuvToRgbConverter {

    public int width, height;
    public byte[] data;

    public YuvToRgbConverter(Image image, Rect frame) {
        YuvFrame yuvFrame = new YuvFrame(image);

        convertFrame(yuvFrame, frame);
    }

    public YuvToRgbConverter(byte[] byteArray, int width, int height, Rect frame) {
        YuvFrame yuvFrame = new YuvFrame(byteArray, width, height);

        convertFrame(yuvFrame, frame);
    }

    static class YuvFrame implements Serializable {
        public byte[] yPlane, uPlane, vPlane;
        public int width, height;
        public int yRowStride, uvRowStride;
        public int pixelStride;

        public YuvFrame(Image image) {
            ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
            ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
            ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

            yPlane = new byte[yBuffer.remaining()];
            yBuffer.rewind();
            yBuffer.get(yPlane);

            uPlane = new byte[uBuffer.remaining()];
            uBuffer.rewind();
            uBuffer.get(uPlane);

            vPlane = new byte[vBuffer.remaining()];
            vBuffer.rewind();
            vBuffer.get(vPlane);


            // Chroma strides are read from the V plane and are also used for the U plane, so both
            // planes must share pixel and row stride.
            pixelStride = image.getPlanes()[2].getPixelStride();
            uvRowStride = image.getPlanes()[2].getRowStride();
            yRowStride = image.getPlanes()[0].getRowStride();

            width = image.getWidth();
            height = image.getHeight();
        }

        /**
         * byteArray holds a width*height Y plane followed by interleaved V, U byte pairs (the NV21
         * layout).
         */
        public YuvFrame(byte[] byteArray, int width, int height) {
            yPlane = new byte[width * height];
            int vu = width * height;
            uPlane = new byte[vu / 2];
            vPlane = new byte[vu / 2];

            int i = 0;
            // first we copy the Y plane
            System.arraycopy(byteArray, 0, yPlane, 0, vu);

            // then we shuffle the data so that the U and V planes are actually un-shuffled
            pixelStride = 1;
            // After de-interleaving, chroma samples are adjacent (stride 1) with width/2 per row,
            // which matches the (row >> 1, col >> 1) addressing in yuvToRgb.
            uvRowStride = width / 2;
            yRowStride = width;

            this.width = width;
            this.height = height;

            // Pairs are read V first, and the bound skips a lone trailing byte. Example: width 4
            // and height 2 means bytes 8..11 become v0, u0, v1, u1.
            for (int cursor = vu; cursor < byteArray.length - 1; cursor += 2) {
                vPlane[i] = byteArray[cursor];
                uPlane[i] = byteArray[cursor + 1];
                i++;
            }
        }
    }

    // Average the pixel values in a block to approximate downsampling the image
    public static int[] averageBlock(int startRow, int startCol, int blockSize, YuvFrame frame) {
        int[] rgb_sum = new int[3];

        int[] rgb_val;
        for (int row = startRow; row < startRow + blockSize; row++) {
            for (int col = startCol; col < startCol + blockSize; col++) {
                rgb_val = yuvToRgb(row, col, frame);
                for (int color = 0; color < 3; color++) {
                    rgb_sum[color] += rgb_val[color];
                }
            }
        }
        // Integer division rounds each average down; a block size of 1 returns the pixel itself.
        int blockSize2 = blockSize * blockSize;
        return new int[]{
                rgb_sum[0] / blockSize2,
                rgb_sum[1] / blockSize2,
                rgb_sum[2] / blockSize2
        };
    }


    // yuvToRgb conversions
    public static int[] yuvToRgb(int row, int col, YuvFrame frame) {
        // Row first, then column, matching how averageBlock calls this.
        int pixelStride = frame.pixelStride;
        int uvRowStride = frame.uvRowStride;
        int yRowStride = frame.yRowStride;
        // Chroma is stored at half resolution in both directions, so each 2x2 group of luma pixels
        // shares one U/V sample.
        int uvOffset = (row >> 1) * uvRowStride + (col >> 1) * pixelStride;

        // Y plane
        byte yByte = frame.yPlane[row * yRowStride + col];
        // V (Cr) plane
        byte vByte = frame.vPlane[uvOffset];
        // U (Cb) plane
        byte uByte = frame.uPlane[uvOffset];

        // Java bytes are signed; adding 256 to negatives gives the unsigned 0..255 luma.
        int iyByte = yByte;
        int iuByte, ivByte;
        if (iyByte < 0) iyByte += 256;

        // Both branches give the unsigned value minus 128: byte -128 (unsigned 128) becomes 0, and
        // byte 127 becomes -1.
        if (uByte < 0) iuByte = uByte + 128;
        else iuByte = uByte - 128;

        if (vByte < 0) ivByte = vByte + 128;
        else ivByte = vByte - 128;

        // The shifts approximate multipliers of 1.40625 V for red, 0.34375 U and 0.71875 V for
        // green, and 1.765625 U for blue, close to BT.601 full range. Example: Y 100, U 128, V 200
        // gives R = 100+72+18+9+2 = 201, G = 100-36-9-4-2 = 49 and B = 100.
        int ir = iyByte + ivByte + (ivByte >> 2) + (ivByte >> 3) + (ivByte >> 5);
        int ig = iyByte - (iuByte >> 2) - (iuByte >> 4) - (iuByte >> 5) - (ivByte >> 1)
                - (ivByte >> 3) - (ivByte >> 4) - (ivByte >> 5);
        int ib = iyByte + iuByte + (iuByte >> 1) + (iuByte >> 2) + (iuByte >> 6);

        // Clamping keeps each channel in 0..255, so the later byte cast preserves the value.
        if (ir < 0) ir = 0;
        else if (ir > 255) ir = 255;

        if (ig < 0) ig = 0;
        else if (ig > 255) ig = 255;

        if (ib < 0) ib = 0;
        else if (ib > 255) ib = 255;

        return new int[]{ir, ig, ib};
    }

    // Crop, downsample and convert the frame to packed RGB bytes
    void convertFrame(YuvFrame frame, Rect roi) {
        int width = frame.width;
        int height = frame.height;
        int downsample = 1;
        // The step depends on the whole frame, not the region: it is the smallest power of two
        // with width*height/step² at or below 1000000. Example: 1920x1080 gives 2, and 4032x3024
        // gives 4.
        while (width * height / (downsample * downsample) > 1000000) {
            downsample *= 2;
        }

        // Edges snap down to multiples of the step, which also changes the caller's rect, so every
        // averaged block stays inside roi.
        roi.top = roi.top - roi.top % downsample;
        roi.left = roi.left - roi.left % downsample;
        roi.right = roi.right - roi.right % downsample;
        roi.bottom = roi.bottom - roi.bottom % downsample;

        height = roi.height() / downsample;
        width = roi.width() / downsample;
        // Three bytes per output pixel in R, G, B order, with rows laid out back to back.
        byte[] rgbRaw = new byte[height * width * 3];

        int index = 0;
        int[] rgb_avg;
        for (int row = roi.top; row < roi.bottom; row += downsample) {
            for (int col = roi.left; col < roi.right; col += downsample) {
                rgb_avg = averageBlock(row, col, downsample, frame);

                rgbRaw[index * 3] = (byte) rgb_avg[0];
                rgbRaw[index * 3 + 1] = (byte) rgb_avg[1];
                rgbRaw[index * 3 + 2] = (byte) rgb_avg[2];
                index++;
            }
        }

        // The locals shadow these fields, so the fields take the output size only here.
        this.width = width;
        this.height = height;

        data = rgbRaw;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }



}
