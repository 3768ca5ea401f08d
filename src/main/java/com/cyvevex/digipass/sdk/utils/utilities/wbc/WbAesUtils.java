/*
 * Allocates zero-filled byte arrays shaped like the cipher's state, strip buffers and table sets.
 * cipherRounds takes its 4x4 state and its 16-byte and 4-byte strip buffers from here.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc;

public class WbAesUtils {
    public static byte[][] init_array2(int d1, int d2) {
        return new byte[d1][d2];
    }

    public static byte[][][] init_array3(int d1, int d2, int d3) {
        return new byte[d1][d2][d3];
    }

    public static byte[][][][] init_array4(int d1, int d2, int d3, int d4) {
        return new byte[d1][d2][d3][d4];
    }

    public static byte[][][][][] init_array5(int d1, int d2, int d3, int d4, int d5) {
        return new byte[d1][d2][d3][d4][d5];
    }

    public static byte[][][][][][] init_array6(int d1, int d2, int d3, int d4, int d5, int d6) {
        return new byte[d1][d2][d3][d4][d5][d6];
    }

    public static byte[][] init_state() {
        return init_array2(4, 4);
    }

    public static byte[][][] init_strips128() {
        return init_array3(4, 4, 16);
    }

    public static byte[][][] init_strips32() {
        return init_array3(4, 4, 4);
    }

    public static byte[][][][] init_typeIAs() {
        return init_array4(4, 4, 256, 16);
    }

    public static byte[][][][] init_typeIBs() {
        return init_array4(4, 4, 256, 16);
    }

    public static byte[][][][][] init_typeIIs() {
        return init_array5(9, 4, 4, 256, 4);
    }

    public static byte[][][][][] init_typeIIIs() {
        return init_array5(9, 4, 4, 256, 4);
    }

    /**
     * Holds two 16-entry nibble tables per state byte, read the way mixNibble reads them.
     */
    public static byte[][][][] init_typeIA_input_sbox() {
        return init_array4(4, 4, 2, 16);
    }

    public static byte[][][][] init_typeIB_output_sbox_inv() {
        return init_array4(4, 4, 2, 16);
    }

    /**
     * Holds 15 fold steps, each with two 128-byte packed nibble tables, for 4*4*15*2*128 = 61440
     * bytes, the total that checkTableDimensions requires.
     */
    public static byte[][][][][] init_typeIV_IAs() {
        return init_array5(4, 4, 15, 2, 128);
    }

    public static byte[][][][][] init_typeIV_IBs() {
        return init_array5(4, 4, 15, 2, 128);
    }

    /**
     * Holds nine rounds of 4x4 positions, each with 3 fold steps of two 128-byte tables, for
     * 110592 bytes.
     */
    public static byte[][][][][][] init_typeIV_IIs() {
        return init_array6(9, 4, 4, 3, 2, 128);
    }

    public static byte[][][][][][] init_typeIV_IIIs() {
        return init_array6(9, 4, 4, 3, 2, 128);
    }
}
