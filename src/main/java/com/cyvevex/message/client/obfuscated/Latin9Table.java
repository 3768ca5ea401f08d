/*
 * Fills its single mappings from ISO-8859-15 through the charset constructor.
 */
package com.cyvevex.message.client.obfuscated;

/**
 * The characters of ISO-8859-15 (Latin-9) above U+00FF.
 */
public class Latin9Table extends EncodingTable {

	public Latin9Table() {
		super("ISO-8859-15");
	}
}
