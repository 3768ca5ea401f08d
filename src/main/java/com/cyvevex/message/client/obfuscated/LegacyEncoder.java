/*
 * A text encoder over LegacyTable, registered under key 0, that also accepts characters above
 * U+00FF.
 */
package com.cyvevex.message.client.obfuscated;

public class LegacyEncoder extends TextEncoder {

	public LegacyEncoder() {
		super(new LegacyTable());
	}
	
	@Override
	final boolean rejectsWideChars() {
		return false;
	}

}
