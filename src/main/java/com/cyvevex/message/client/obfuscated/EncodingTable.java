/*
 * Holds the byte-to-character mappings an encoder uses. The charset constructor fills
 * singleMapping once. The double mappings and forbidden bytes are always empty. The no-argument
 * constructor leaves singleMapping empty too.
 */
package com.cyvevex.message.client.obfuscated;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps "%HH" bytes to the characters a TextEncoder cannot reach through its charset alone.
 */
public class EncodingTable {

	private final Map<Byte, String> singleMapping = new HashMap<Byte, String>();

	EncodingTable() {
	}

	/**
	 * Maps each byte whose character in the charset lies above U+00FF to that character, so
	 * that every byte the encoder decodes also encodes back.
	 */
	EncodingTable(String charsetName) {
		// Charset.forName throws when the JVM lacks the charset, so a subclass fails as it is
		// constructed.
		Charset charset = Charset.forName(charsetName);
		// Bytes below 0x80 are skipped, because ISO-8859 charsets map them to ASCII.
		for (int b = 0x80; b <= 0xFF; b++) {
			String character = new String(new byte[]{(byte) b}, charset);
			// Example: in ISO-8859-15 byte 0xA4 decodes to the euro sign U+20AC, which is above
			// 0xFF, so it is kept.
			if (character.charAt(0) > 0xFF) singleMapping.put((byte) b, character);
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Byte, String> getSingleMapping() {
		return singleMapping;
	}

	/**
	 * Encode-only aliases; the charset tables have none.
	 */
	public Map<Byte, String> getDoubleMapping() {
		return Collections.emptyMap();
	}

	/**
	 * Bytes that may be neither sent nor received; the charset tables have none.
	 */
	public Collection<Byte> getForbiddenBytes() {
		return Collections.emptySet();
	}
}
