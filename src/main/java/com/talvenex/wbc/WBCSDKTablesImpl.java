/*
 * Adapts one WbAesTables set to the WBCSDKTables interface. The first construction decodes two hex
 * strings into new s-box arrays through SerializationR, builds the full set around them and stores
 * it in a static field. Later instances reuse that set. Every getter returns its arrays directly,
 * so all instances share, and can change, the same data.
 */
package com.talvenex.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.SerializationR;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.WbAesTables;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.WbAesUtils;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;
import com.cyvevex.digipass.sdk.utils.wbc.WBCSDKTables;

/**
 * The app's white-box tables: the shipped input s-box and inverse output s-box, with the rest of
 * the set generated to agree with them (see WbAesTables). Built once on first use and shared.
 */
public class WBCSDKTablesImpl implements WBCSDKTables {
	/**
	 * Written only inside the class-locked block. The getters need an instance, so by the time any
	 * of them runs the field is already set.
	 */
	private static WbAesTables tables;

	public WBCSDKTablesImpl() {
		// Locking on the class means concurrent first constructions build the set only once.
		synchronized (WBCSDKTablesImpl.class) {
			if (tables == null) {
				// Allocates the shapes that SerializationR then fills in place.
				byte[][][][] inputSbox = WbAesUtils.init_typeIA_input_sbox();
				byte[][][][] outputSboxInv = WbAesUtils.init_typeIB_output_sbox_inv();
				SerializationR.message_to_typeIA_input_sbox(UtilitiesSDK.hexaToBytes(Wb_typeIA_input_sbox_enc.Data01), inputSbox);
				SerializationR.message_to_typeIB_output_sbox_inv(UtilitiesSDK.hexaToBytes(Wb_typeIB_output_sbox_inv_enc.Data01), outputSboxInv);
				// Generates every other table to match these two decoded encodings.
				tables = new WbAesTables(inputSbox, outputSboxInv);
			}
		}
	}

	/**
	 * The initial encoding and the final decoding are the set's two mix matrices, which
	 * WbAesTables creates as identities.
	 */
	public MzdMatrix getInitialEncoding() {
		return tables.typeIA_input_mix;
	}

	public byte[][][][] getTypeIA_input_sbox() {
		return tables.typeIA_input_sbox;
	}

	public byte[][][][] getTypeIAs() {
		return tables.typeIAs;
	}

	public byte[][][][][] getTypeIV_IAs() {
		return tables.typeIV_IAs;
	}

	public byte[][][][][] getTypeIIs() {
		return tables.typeIIs;
	}

	public byte[][][][][][] getTypeIV_IIs() {
		return tables.typeIV_IIs;
	}

	public byte[][][][][] getTypeIIIs() {
		return tables.typeIIIs;
	}

	public byte[][][][][][] getTypeIV_IIIs() {
		return tables.typeIV_IIIs;
	}

	public byte[][][][] getTypeIBs() {
		return tables.typeIBs;
	}

	public byte[][][][][] getTypeIV_IBs() {
		return tables.typeIV_IBs;
	}

	public MzdMatrix getFinalDecoding() {
		return tables.typeIB_output_mix;
	}

	public byte[][][][] getTypeIB_output_sbox_inv() {
		return tables.typeIB_output_sbox_inv;
	}
}
