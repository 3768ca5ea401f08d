/*
 * A text encoder over CyrillicTable that uses ISO-8859-5 for unmapped bytes.
 */
package com.cyvevex.message.client.obfuscated;

public class CyrillicEncoder extends TextEncoder {

	public CyrillicEncoder() {
		super(new CyrillicTable(), "ISO-8859-5");
	}

}
