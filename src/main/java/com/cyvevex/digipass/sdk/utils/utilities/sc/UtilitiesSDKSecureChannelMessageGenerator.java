package com.cyvevex.digipass.sdk.utils.utilities.sc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKConstants;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;

/**
 * Builds the hex text of a secure channel message. Fields go out in wire order: 2-byte header,
 * 2-byte serial prefix, 3-byte serial suffix, 8-byte nonce, body, then an optional 8-byte tag. The
 * first five fields make up the 15 bytes the parser reads before the body.
 */
public class UtilitiesSDKSecureChannelMessageGenerator implements UtilitiesSDKConstants {

	/**
	 * Appends the body of a given secure channel message. Throws a UtilitiesSDKException if the body is null, empty, too long, of odd length or not hexadecimal.
	 * 
	 * @param message, the secure channel message
	 * @param stringBuffer
	 *            the StringBuffer
	 * @throws UtilitiesSDKException
	 *             if an error occurs that prevents the SDK to run normally
	 */
	public static void appendBody(UtilitiesSDKSecureChannelMessage message, StringBuffer stringBuffer) throws UtilitiesSDKException {
		String body = message.body;
		if (body != null) {
			// The body must be 1 to 1024 hex chars of even length, so it always encodes 1 to 512
			// whole bytes.
			if (body.length() == 0 || body.length() > 1024 || body.length()%2 != 0) {
				throw new UtilitiesSDKException(-4226);
			} else {
				if (UtilitiesSDK.isHexaDecimal(body)) {
					stringBuffer.append(body);
				} else {
					throw new UtilitiesSDKException(-4227);
				}
			}
		} else {
			throw new UtilitiesSDKException(-4225);
		}
	}

	/**
	 * Appends the first part of the serial number into the current secure channel message being generated
	 * 
	 * @param serialNumber
	 *            the serial number
	 * @param stringBuffer
	 *            the StringBuffer
	 * @throws UtilitiesSDKException
	 *             if an error occurs that prevents the SDK to run normally
	 */
	public static void appendSerialPrefix(String serialNumber, StringBuffer stringBuffer) throws UtilitiesSDKException {
		// The caller must supply at least 3 chars; appendSerialNumber guarantees exactly 10.
		String serialPrefix = serialNumber.substring(0, 3);
		char digit1 = serialPrefix.charAt(0);
		char digit2 = serialPrefix.charAt(1);
		char digit3 = serialPrefix.charAt(2);
		int digit1Position = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%".indexOf(digit1);
		int digit2Position = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%".indexOf(digit2);
		int digit3Position = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%".indexOf(digit3);
		if (digit1Position != -1 && digit2Position != -1 && digit3Position != -1) {
			// Base-40 packing over the 40-char table. For example, "ABC" gives 10*1600 + 11*40 +
			// 12 = 16452 = 0x4044. The largest value, 39*1600 + 39*40 + 39 = 63999, stays below
			// 0x10000, so it always fits in 2 bytes.
			int serialPrefixNumeric = (digit1Position * 40 * 40) + (digit2Position * 40) + digit3Position;
			// toHexString drops leading zeros and yields lowercase digits. The loop pads to 4
			// chars, and the final toUpperCase fixes the case.
			StringBuffer serialPrefixStr = new StringBuffer(Integer.toHexString(serialPrefixNumeric));

			// format the serial prefix as a two bytes buffer
			while (serialPrefixStr.length() < 4) {
				serialPrefixStr.insert(0, '0');
			}
			stringBuffer.append(serialPrefixStr.toString());
		} else {
			throw new UtilitiesSDKException(-4221);
		}
	}

	/**
	 * Appends the authentication tag of a given secure channel message into the current secure channel message being generated. Throws a UtilitiesSDKException if the
	 * authentication tag is null, not 16 characters long or not hexadecimal.
	 * 
	 * @param message, the secure channel message
	 * @param stringBuffer
	 *            the StringBuffer
	 * @throws UtilitiesSDKException
	 *             if an error occurs that prevents the SDK to run normally
	 */
	public static void appendAuthenticationTag(UtilitiesSDKSecureChannelMessage message, StringBuffer stringBuffer) throws UtilitiesSDKException {
		// Only protection types 1 and 17 append a tag here. Every other value, including other
		// nonzero ones, appends nothing.
		if (message.protectionType == 1 || message.protectionType == 17) {
			// an authentication tag is required
			String authenticationTag = message.authenticationTag;
			if (authenticationTag == null) {
				throw new UtilitiesSDKException(-4228);
			} else if (authenticationTag.length() != 16) {
				throw new UtilitiesSDKException(-4229);
			} else if (!UtilitiesSDK.isHexaDecimal(authenticationTag)) {
				throw new UtilitiesSDKException(-4230);
			} else {
				stringBuffer.append(authenticationTag);
			}
		}
	}

	/**
	 * Appends the second part of the serial number into the current secure channel message being generated
	 * 
	 * @param serialNumber
	 *            the serial number
	 * @param stringBuffer
	 *            the StringBuffer
	 * @throws UtilitiesSDKException
	 *             if an error occurs that prevents the SDK to run normally
	 */
	public static void appendSerialSuffix(String serialNumber, StringBuffer stringBuffer) throws UtilitiesSDKException {
		// The remaining 7 chars of the 10-char serial.
		String serialSuffix = serialNumber.substring(3);
		// Seven digits always parse within int range. The largest, 9999999 = 0x98967F, needs at
		// most 6 hex digits, so padding to 6 never truncates. For example, "0000255" becomes "ff",
		// then "0000ff".
		if (UtilitiesSDK.isDecimal(serialSuffix)) {
			StringBuffer serialSuffixStr = new StringBuffer(Integer.toHexString(Integer.parseInt(serialSuffix)));

			// format to three bytes buffer
			while (serialSuffixStr.length() < 6) {
				serialSuffixStr.insert(0, '0');
			}
			stringBuffer.append(serialSuffixStr.toString());
		} else {
			throw new UtilitiesSDKException(-4221);
		}
	}

	/**
	 * Appends the message fields of the secure channel into the current secure channel message being generated
	 * 
	 * @param message, the secure channel message
	 * @param stringBuffer
	 *            the StringBuffer
	 * @throws UtilitiesSDKException
	 *             if an error occurs that prevents the SDK to run normally
	 */
	public static void appendMessageFields(UtilitiesSDKSecureChannelMessage message, StringBuffer stringBuffer) throws UtilitiesSDKException {
		// Add the protocol header
		appendProtocolHeader(message, stringBuffer);

		// Add the serial number
		appendSerialNumber(message, stringBuffer);

		// Add the nonce
		appendNonce(message, stringBuffer);
	}

	/**
	 * Appends the nonce of a given secure channel message into the current secure channel message being generated. Throws a UtilitiesSDKException if the nonce is null or not
	 * 8-byte long.
	 * 
	 * @param message, the secure channel message
	 * @param stringBuffer
	 *            the StringBuffer
	 * @throws UtilitiesSDKException
	 *             if an error occurs that prevents the SDK to run normally
	 */
	public static void appendNonce(UtilitiesSDKSecureChannelMessage message, StringBuffer stringBuffer) throws UtilitiesSDKException {
		String nonce = message.nonce;
		if (nonce != null) {
			if (nonce.length() == 16) { // needs to by 16-chars long since 1 byte is equivalent to 2 hexa chars.
				if (UtilitiesSDK.isHexaDecimal(nonce)) {
					stringBuffer.append(nonce);
				} else {
					throw new UtilitiesSDKException(-4224);
				}
			} else {
				throw new UtilitiesSDKException(-4223);
			}
		} else {
			throw new UtilitiesSDKException(-4222);
		}
	}

	/**
	 * Appends the serial number of a given secure channel message into the current secure channel message being generated. Throws a UtilitiesSDKException if the serial
	 * number is null or not 10-char long.
	 * 
	 * @param message, the secure channel message
	 * @param stringBuffer
	 *            the StringBuffer
	 * @throws UtilitiesSDKException
	 *             if an error occurs that prevents the SDK to run normally
	 */
	public static void appendSerialNumber(UtilitiesSDKSecureChannelMessage message, StringBuffer stringBuffer) throws UtilitiesSDKException {
		String serialNumber = message.serialNumber;
		if (serialNumber != null) {
			// Exactly 10 chars: 3 go to the base-40 prefix and 7 to the decimal suffix. A bad
			// character in either part is rejected with -4221.
			if (serialNumber.length() == 10) {
				// split the serial number in two parts:
				// * first three characters
				appendSerialPrefix(serialNumber, stringBuffer);
				// * last seven characters.
				appendSerialSuffix(serialNumber, stringBuffer);
			} else {
				throw new UtilitiesSDKException(-4220);
			}
		} else {
			throw new UtilitiesSDKException(-4219);
		}
	}

	/**
	 * Appends the protocol header of a given secure channel message into the current secure channel message being generated. Throws a UtilitiesSDKException if either the
	 * protocol version, the message type or the security mode is invalid.
	 * 
	 * @param message, the secure channel message
	 * @param stringBuffer
	 *            the StringBuffer
	 * @throws UtilitiesSDKException
	 *             if an error occurs that prevents the SDK to run normally
	 */
	public static void appendProtocolHeader(UtilitiesSDKSecureChannelMessage message, StringBuffer stringBuffer) throws UtilitiesSDKException {
		int header = 0;
		byte protocolVersion = message.protocolVersion;
		byte messageType = message.messageType;
		byte protectionType = message.protectionType;

		// These bounds match the bit widths of the 16-bit header: 4 bits of version, 6 of message
		// type and 6 of protection type.
		if (protocolVersion < 0 || protocolVersion > 15) {
			throw new UtilitiesSDKException(-4216);
		} else if (messageType < 0 || messageType > 63) {
			throw new UtilitiesSDKException(-4217);
		} else if (protectionType < 0 || protectionType > 63) {
			throw new UtilitiesSDKException(-4218);
		} else {
			// The protocol header is sent out in network byte-order (big endian)
			header = (protocolVersion << 12) + (messageType << 6) + (protectionType);

			byte headerBuffer[] = new byte[2];

			headerBuffer[0] = (byte) ((header >> 8) & 0xFF);
			headerBuffer[1] = (byte) (header & 0xFF);

			stringBuffer.append(UtilitiesSDK.bytesToHexa(headerBuffer));
		}
	}

	/**
	 * Generates a secure channel message. Throws a UtilitiesSDKException if the secure channel message is null.
	 * 
	 * @param message, the secure channel message
	 * @return the generated secure channel message, the return code if fails to generate and the exception catched, if applicable
	 */
	public static UtilitiesSDKSecureChannelGenerateResponse generateSecureChannelMessage(UtilitiesSDKSecureChannelMessage message) {
		try {
			if (message != null) {
				StringBuffer stringBuffer = new StringBuffer();

				// Add the message fields
				appendMessageFields(message, stringBuffer);

				// Add the message body
				appendBody(message, stringBuffer);

				// Add the authentication tag
				appendAuthenticationTag(message, stringBuffer);

				// Upper-casing makes the output uniform, whatever the case of the toHexString
				// digits or of the body, nonce and tag.
				return new UtilitiesSDKSecureChannelGenerateResponse(0, stringBuffer.toString().toUpperCase());
			} else {
				throw new UtilitiesSDKException(-4213);
			}
		} catch (UtilitiesSDKException e) {
			// Validation failures return only their code. Any other exception becomes -4299 with
			// its cause attached, so nothing is thrown to the caller.
			return new UtilitiesSDKSecureChannelGenerateResponse(e.getReturnErrorCode());
		} catch (Exception e) {
			return new UtilitiesSDKSecureChannelGenerateResponse(-4299, e);
		}
	}
}
