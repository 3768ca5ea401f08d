/*
 * Plain holder for one secure channel message: the raw text, the parsed string fields and the
 * header bytes. All fields are public and are not checked.
 */
package com.cyvevex.digipass.sdk.utils.utilities.sc;

/**
 * A secure channel message, as generated and parsed by the Utilities SDK.
 */
public class UtilitiesSDKSecureChannelMessage {
	public String rawData;
	public String serialNumber;
	public String nonce;
	public String body;
	public String authenticationTag;
	public byte protocolVersion;
	public byte messageType;
	public byte protectionType;
	public boolean encrypted;
}
