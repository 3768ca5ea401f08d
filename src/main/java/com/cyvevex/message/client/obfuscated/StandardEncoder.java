/*
 * A text encoder over StandardTable, registered under key 1, using the default ISO-8859-15
 * charset.
 */
package com.cyvevex.message.client.obfuscated;

public class StandardEncoder extends TextEncoder {

	public StandardEncoder() {
		super(new StandardTable());
	}
		
}
