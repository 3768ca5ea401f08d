/*
 * Serves the one shared WbAesTables.builtIn set, with one getter per table. Each getter returns
 * the live array or matrix straight from that set and does not copy it. Every MatrixCache instance
 * therefore sees the same data, and a write through any returned array reaches all users. The
 * first getter call, from any thread, builds the set under WbAesTables' class lock; later calls
 * reuse it.
 */
package com.cyvevex.digipass.sdk.utils.utilities.obfuscated;

import com.cyvevex.digipass.sdk.utils.utilities.wbc.WbAesTables;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

/**
 * The SDK's built-in white-box table set as WbAesCipher.ctrCryptWithTables reads it. Each getter
 * names the table it returns, which is also the cipher slot it fills, so getTypeIIs gives the
 * first per-round tables and getTypeIIIs the second. The set itself is built once and shared.
 */
public class MatrixCache {
    /**
     * In the built-in set this is the 128 by 128 identity matrix.
     */
    public MzdMatrix getTypeIAInputMix() {
        return WbAesTables.builtIn().typeIA_input_mix;
    }

    /**
     * Identity encoding: every 16-entry table maps nibble c to c.
     */
    public byte[][][][] getTypeIAInputSbox() {
        return WbAesTables.builtIn().typeIA_input_sbox;
    }

    public byte[][][][] getTypeIAs() {
        return WbAesTables.builtIn().typeIAs;
    }

    public byte[][][][][] getTypeIVIAs() {
        return WbAesTables.builtIn().typeIV_IAs;
    }

    public byte[][][][][] getTypeIIs() {
        return WbAesTables.builtIn().typeIIs;
    }

    /**
     * Indexed by round first, one level deeper than getTypeIIs.
     */
    public byte[][][][][][] getTypeIVIIs() {
        return WbAesTables.builtIn().typeIV_IIs;
    }

    public byte[][][][][] getTypeIIIs() {
        return WbAesTables.builtIn().typeIIIs;
    }

    public byte[][][][][][] getTypeIVIIIs() {
        return WbAesTables.builtIn().typeIV_IIIs;
    }

    public byte[][][][] getTypeIBs() {
        return WbAesTables.builtIn().typeIBs;
    }

    public byte[][][][][] getTypeIVIBs() {
        return WbAesTables.builtIn().typeIV_IBs;
    }

    /**
     * The output mix.
     */
    public MzdMatrix getTypeIBOutputMix() {
        return WbAesTables.builtIn().typeIB_output_mix;
    }

    public byte[][][][] getTypeIBOutputSboxInv() {
        return WbAesTables.builtIn().typeIB_output_sbox_inv;
    }
}
