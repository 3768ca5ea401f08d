package com.cyvevex.digipass.sdk.utils.utilities.sc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKConstants;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelParseResponse;

/**
 * Reads a hex message back into fields: a 15-byte fixed prefix, then the body and an optional
 * 8-byte tag taken from the end.
 */
public class UtilitiesSDKSecureChannelMessageParser implements UtilitiesSDKConstants {

	/**
	 * Creates and returns an integer from a set of bytes represented in big endian form within
	 * <code>numBytes</code> bytes of the <code>dataArray</code> buffer starting at the position <code>start</code>.
	 * 
	 * @param dataArray
	 *            Byte buffer that contains an integer represented in big endian format within <code>numBytes</code> bytes.
	 * @param start
	 *            The starting index of the integer representation in the <code>dataArray</code>.
	 * @param numBytes
	 *            The length of the integer's byte representation.
	 * @return The integer as read by parsing the byte representation in big endian.
	 */
	public static int readBigEndian(byte[] dataArray, int start, int numBytes) {
		int value = 0;

		for (int i = start; i < start + numBytes; i++) {
			// (b + 256) % 256 maps a signed byte to 0..255 before the shift, since % binds tighter
			// than <<. For example, {0x10, 0x81} reads as 0x1081. Callers here pass 2 or 3 bytes,
			// so the result stays non-negative.
			value = value + ((dataArray[i] + 256) % 256 << (((numBytes - i + start) - 1) * 8));
		}

		return value;
	}

	/**
	 * Encode integer to an alphanumeric string.
	 * 
	 * @param serialPrefixNumeric
	 *            The integer value.
	 * @return The encoded serial prefix
	 */
	public static String encodeSerialPrefix(int serialPrefixNumeric) {
		char[] serialPrefix = new char[3];
		int tmp = 0;
		// Reverses the base-40 packing, last char first. For example, 16452 gives 16452 % 40 = 12,
		// then 411 % 40 = 11, then 10, i.e. indices 10, 11, 12. Inputs above 63999 push the first
		// index to 40 or more, which throws StringIndexOutOfBoundsException and is reported as
		// -4299.
		serialPrefix[2] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%".charAt((tmp = serialPrefixNumeric % 40));
		tmp = (serialPrefixNumeric - tmp) / 40;
		int middleDigit = tmp % 40;
		serialPrefix[1] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%".charAt(middleDigit);
		tmp = (tmp - middleDigit) / 40;
		serialPrefix[0] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%".charAt(tmp);
		return String.valueOf(serialPrefix);
	}

	/**
	 * Extracts and returns the body of a given secure channel message. Throws a UtilitiesSDKException if the array returned to input is smaller than the expected
	 * size.
	 * 
	 * @param message, the secure channel message
	 * @throws UtilitiesSDKException
	 *             if an error occurs that prevents the SDK to run normally
	 */
	public static void extractBody(byte[] dataArray, UtilitiesSDKSecureChannelMessage message) throws UtilitiesSDKException {
		// the body starts at byte 15 and ends before the authentication tag, if any
		int bodyStart = 15;
		int authenticationTagLength = (message.protectionType == 1 || message.protectionType == 17) ? 8 : 0;
		// the minimum size of the array given to input, depending on the message type
		int min_array_size;
		// Minimum total length per message type; protection types 1 and 17 add 8 for the tag. For
		// example, type 2 with protection 1 needs 25 bytes, leaving a body of 25 - 15 - 8 = 2
		// bytes.
		if (message.messageType == 0) {
			min_array_size = 54;
		} else if (message.messageType == 1) {
			min_array_size = 37;
		} else if (message.messageType == 2) {
			min_array_size = 17;
		} else {
			min_array_size = 15;
		}
		if (message.protectionType == 1 || message.protectionType == 17) {
			min_array_size += 8;
		}

		// the array given to input cannot be smaller than the expected body's size
		if (dataArray.length < min_array_size) {
			throw new UtilitiesSDKException(-4215);
		}

		// The body is everything between byte 15 and the tag, so it may be longer than the
		// minimum.
		byte[] body = new byte[dataArray.length - bodyStart - authenticationTagLength];

		System.arraycopy(dataArray, bodyStart, body, 0, dataArray.length - bodyStart - authenticationTagLength);

		message.body = UtilitiesSDK.bytesToHexa(body);
	}

	/**
	 * Extracts the authentication tag of a given secure channel message.
	 * 
	 * @param message, the secure channel message
	 */
	public static void extractAuthenticationTag(byte[] dataArray, UtilitiesSDKSecureChannelMessage message) {
		// the authentication tag is made of the last 8 bytes of the array when the protection type is 1 or 17
		if (message.protectionType == 1 || message.protectionType == 17) {
			// The tag is the last 8 bytes. This runs after extractBody, whose length check has
			// already passed.
			int authenticationTagStart = dataArray.length - 8;
			byte[] authenticationTag = new byte[8];

			System.arraycopy(dataArray, authenticationTagStart, authenticationTag, 0, 8);

			message.authenticationTag = UtilitiesSDK.bytesToHexa(authenticationTag);
		}
	}

	/**
	 * Parses a given secure channel message.
	 * 
	 * @param message, the secure channel message
	 * @throws UtilitiesSDKException
	 *             if an error occurs that prevents the SDK to run normally
	 */
	public static void parseHeader(byte[] dataArray, UtilitiesSDKSecureChannelMessage message) throws UtilitiesSDKException {
		int headerBits = 0;

		// Read the minimum number of expected bytes
		if (dataArray.length < 15) {
			throw new UtilitiesSDKException(-4215);
		}

		// Read the 2-byte header containing all the protocol information.
		headerBits = readBigEndian(dataArray, 0, 2);
		// Same 4/6/6-bit split that appendProtocolHeader packs.
		message.protocolVersion = (byte) (headerBits >> 12 & 0xF);
		message.messageType = (byte) (headerBits >> 6 & 0x3F); 
		message.protectionType = (byte) (headerBits & 0x3F);

		// Only protection type 1 sets encrypted. Type 17 also carries a tag but is not flagged.
		message.encrypted = message.protectionType == 1;

		// Extract the prefix of the serial number. This prefix is alphanumeric and has a length of 3.
		String serialNumberPrefix = encodeSerialPrefix(readBigEndian(dataArray, 2, 2));

		// Extract the suffix of the serial number. This suffix is numeric.
		int numericSerialNumber = readBigEndian(dataArray, 4, 3);

		// Generate the numeric Serial Number
		if (numericSerialNumber < 0 || numericSerialNumber > 9999999) {
			// The numeric serial number should have a 7-digit representation. Thus its value must be between 0 and 9,999,999.
			throw new UtilitiesSDKException(-4214);
		}

		// Three bytes can reach 16777215, hence the cap at 9,999,999 above. Zero-padding to 7
		// digits turns 255 into "0000255", giving a 10-char serial.
		String serialNumberSuffix = String.valueOf(numericSerialNumber);

		// Add the necessary preceding 0s.
		StringBuffer zeroes = new StringBuffer();
		for (int i = 0; i < (7 - serialNumberSuffix.length()); i++) {
			zeroes.append("0");
		}

		message.serialNumber = serialNumberPrefix + zeroes.toString() + serialNumberSuffix;

		byte nonce[] = new byte[8];

		// The nonce is bytes 7 to 14, immediately before the body at byte 15.
		System.arraycopy(dataArray, 7, nonce, 0, 8);

		message.nonce = UtilitiesSDK.bytesToHexa(nonce);
	}

	/**
	 * Parses a given secure channel message. Throws a UtilitiesSDKException if the secure channel message is null, cannot be read or is not recognized by the SDK.
	 * 
	 * @param rawData, the secure channel message source
	 * @return the parsed message and the successful return code if this operation succeeded, the return code and the
	 *         exception catched if the message is not valid, otherwise a generic error code
	 */
	public static UtilitiesSDKSecureChannelParseResponse parseSecureChannelMessage(String rawData) {
		try {
			if (rawData != null) {
				// Non-hex input reports -4214, the same code as an out-of-range serial suffix.
				if (UtilitiesSDK.isHexaDecimal(rawData)) {
					UtilitiesSDKSecureChannelMessage message = new UtilitiesSDKSecureChannelMessage();

					message.rawData = rawData;

					// parseHeader must run first, because it sets the messageType and
					// protectionType that extractBody and extractAuthenticationTag read.
					final byte dataArray[] = UtilitiesSDK.hexaToBytes(rawData);

					// Parse the header
					parseHeader(dataArray, message);

					// Extract the message body
					extractBody(dataArray, message);

					// Extract the authentication tag
					extractAuthenticationTag(dataArray, message);
					
					return new UtilitiesSDKSecureChannelParseResponse(0, message);
				}
				throw new UtilitiesSDKException(-4214);
			}
			throw new UtilitiesSDKException(-4213);
		} catch (UtilitiesSDKException e) {
			// Validation failures return only their code. Any other exception becomes -4299 with
			// its cause, so nothing is thrown to the caller.
			return new UtilitiesSDKSecureChannelParseResponse(e.getReturnErrorCode());
		} catch (Exception e) {
			return new UtilitiesSDKSecureChannelParseResponse(-4299, e);
		}
	}
}
