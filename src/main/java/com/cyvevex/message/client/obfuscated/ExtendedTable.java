/*
 * Fills its single mappings from ISO-8859-15 through the charset constructor.
 */
package com.cyvevex.message.client.obfuscated;

/**
 * The characters of ISO-8859-15 above U+00FF.
 */
public class ExtendedTable extends EncodingTable {

	public ExtendedTable() {
		super("ISO-8859-15");
	}
}
