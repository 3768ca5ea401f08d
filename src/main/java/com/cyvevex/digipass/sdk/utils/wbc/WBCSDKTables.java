/*
 * Interface for a complete white-box table set: the input and output matrices plus the s-box,
 * round and XOR tables, each returned whole. WBCSDKTablesImpl serves all of them from one shared
 * WbAesTables instance.
 */
package com.cyvevex.digipass.sdk.utils.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

/**
 * The white-box table set that WBCSDK encrypts with. getTypeIIs gives the first and getTypeIIIs
 * the second per-round tables.
 */
public interface WBCSDKTables {
    MzdMatrix getInitialEncoding();

    byte[][][][] getTypeIA_input_sbox();

    byte[][][][] getTypeIAs();

    byte[][][][][] getTypeIV_IAs();

    byte[][][][][] getTypeIIs();

    byte[][][][][][] getTypeIV_IIs();

    byte[][][][][] getTypeIIIs();

    byte[][][][][][] getTypeIV_IIIs();

    byte[][][][] getTypeIBs();

    byte[][][][][] getTypeIV_IBs();

    MzdMatrix getFinalDecoding();

    byte[][][][] getTypeIB_output_sbox_inv();
}
