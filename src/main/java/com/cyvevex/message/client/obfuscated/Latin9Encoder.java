/*
 * A text encoder over Latin9Table, registered under key 2, using the default ISO-8859-15 charset.
 */
package com.cyvevex.message.client.obfuscated;

public class Latin9Encoder extends TextEncoder {

	public Latin9Encoder() {
		super(new Latin9Table());
	}

}
