/*
 * A text encoder over ExtendedTable, registered under key 4, using the default ISO-8859-15
 * charset.
 */
package com.cyvevex.message.client.obfuscated;

public class ExtendedEncoder extends TextEncoder {

	public ExtendedEncoder() {
		super(new ExtendedTable());
	}
	
}
