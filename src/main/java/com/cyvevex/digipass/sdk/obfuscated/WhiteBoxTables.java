/*
 * Gives read access to the built-in white-box AES tables: each getter returns one field of
 * WbAesTables.builtIn() and keeps no state of its own. The arrays and matrices are returned
 * directly, without copies, so every caller sees the same shared objects and must not modify them.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.wbc.WbAesTables;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

/**
 * The SDK's built-in white-box table set as DigipassOperations.encryptAesBlock reads it; the same
 * set that MatrixCache hands on, built once and shared.
 */
public class WhiteBoxTables {
    /**
     * The input mixing matrix of the type IA tables.
     */
    public static MzdMatrix getMatrixA() {
        return WbAesTables.builtIn().typeIA_input_mix;
    }

    public static byte[][][][] getTypeIASbox() {
        return WbAesTables.builtIn().typeIA_input_sbox;
    }

    public static byte[][][][] getTypeIAs() {
        return WbAesTables.builtIn().typeIAs;
    }

    public static byte[][][][][] getTypeIVIAs() {
        return WbAesTables.builtIn().typeIV_IAs;
    }

    public static byte[][][][][] getTypeIIs() {
        return WbAesTables.builtIn().typeIIs;
    }

    public static byte[][][][][][] getTypeIVIIs() {
        return WbAesTables.builtIn().typeIV_IIs;
    }

    public static byte[][][][][] getTypeIIIs() {
        return WbAesTables.builtIn().typeIIIs;
    }

    public static byte[][][][][][] getTypeIVIIIs() {
        return WbAesTables.builtIn().typeIV_IIIs;
    }

    public static byte[][][][] getTypeIBs() {
        return WbAesTables.builtIn().typeIBs;
    }

    public static byte[][][][][] getTypeIVIBs() {
        return WbAesTables.builtIn().typeIV_IBs;
    }

    /**
     * The output mixing matrix of the type IB tables, read together with getTypeIBOutputSboxInv.
     */
    public static MzdMatrix getMatrixB() {
        return WbAesTables.builtIn().typeIB_output_mix;
    }

    public static byte[][][][] getTypeIBOutputSboxInv() {
        return WbAesTables.builtIn().typeIB_output_sbox_inv;
    }
}
