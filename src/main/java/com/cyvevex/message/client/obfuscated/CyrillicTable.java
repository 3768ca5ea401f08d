/*
 * Fills its single mappings from ISO-8859-5 through EncodingTable's charset constructor.
 */
package com.cyvevex.message.client.obfuscated;

/**
 * The characters of ISO-8859-5 above U+00FF: the Cyrillic letters and the numero sign.
 */
public class CyrillicTable extends EncodingTable {

	public CyrillicTable() {
		super("ISO-8859-5");
	}
}
