package com.cyvevex.message.client.obfuscated;

import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public abstract class TextEncoder {

	/**
	 * Newline and tab travel as '&' and '=', the field and key/value separators, so those
	 * characters cannot appear literally in text.
	 */
	public static final Map<String, String> escapeSequences = 
			new HashMap<String, String>() {{
				put("\n", "&");
				put("\t", "=");
			}};

			public String charsetName;

			public EncodingTable encodingTable;

			// When true, characters above U+00FF are rejected by encode
			boolean rejectsWideChars() {
				return true;
			}

			TextEncoder(EncodingTable encodingTable) {
				// ISO-8859-15 is used for raw "%HH" bytes not covered by the table.
				this(encodingTable, "ISO-8859-15");
			}

			TextEncoder(EncodingTable encodingTable, String charsetName) {
				this.encodingTable = encodingTable;
				this.charsetName = charsetName;
			}



			/**
			 * This is a reverse lookup that returns "%HH" for the first byte whose mapping equals
			 * input, or null. %02X on a Byte prints it unsigned, so byte 0x80 gives "%80".
			 */
			public static String findPercentEscape(Map<Byte, String> map, String input) {
				if (map == null) {
					return null;
				}
				if (map.containsValue(input)) {
					for (Byte b : map.keySet()) {
						String hexByte =  String.format("%02X", b);
						if (input.equals(map.get(b))) {
							StringBuilder percent = new StringBuilder();
							percent.append("%");
							percent.append(hexByte);
							return percent.toString();
						}
					}
				}

				return null;
			}

			public static String lookupEscapeKey(String value) {

				for (Entry<String, String> entry : escapeSequences.entrySet()) {
					if (value.equals(entry.getValue())) {
						return entry.getKey();
					}
				}

				return null;
			}

			/**
			 * Encode a clear string into the Secure Messaging SDK text format
			 *
			 * @param clearText string to encode
			 * @return The encoded string
			 * @throws SecureMessagingSDKException if it is not possible to encode
			 */
			public String encode(String clearText) throws SecureMessagingSDKException{

				String text = clearText;
				// A null input encodes to an empty string.
				if (clearText == null) text = "";

				StringBuilder returnString = new StringBuilder(text.length());

				try {
					for (int i = 0; i < text.length(); i++) {

						char currentChar = text.charAt(i);
						String current = String.valueOf(currentChar);

						// Encode an alphanumeric character
						if ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ ".contains(current)) {
							// nothing to do
						}
						// Encode a special character
						else if (escapeSequences.containsKey(current)) {
							current = escapeSequences.get(current);
						}
						// Encode a mapped character
						else {
							String escapeSequence;

							//look first in single mapping
							escapeSequence = findPercentEscape(encodingTable.getSingleMapping(), current);
							if (escapeSequence != null) {
								current = escapeSequence;
							} else {
								//Otherwise check in double mapping
								escapeSequence = findPercentEscape(encodingTable.getDoubleMapping(), current);
								if (escapeSequence != null) {
									current = escapeSequence;
								// reject a character outside the single-byte range
								} else if (rejectsWideChars() && currentChar > 255) {
									throw new SecureMessagingSDKException(-4861);
								// reject a character whose byte is forbidden by the table
								} else if (encodingTable.getForbiddenBytes().contains((byte) currentChar)) {
									throw new SecureMessagingSDKException(-4861);
									// reject a character whose first encoded byte is already mapped in the table
								} else if (encodingTable.getSingleMapping().containsKey(current.getBytes(charsetName)[0])) {
									throw new SecureMessagingSDKException(-4861);
								} else {
									StringBuilder percentByteValue = new StringBuilder("%");
									percentByteValue.append(HexCodec.bytesToHex(current.getBytes(charsetName)));
									current = percentByteValue.toString();
								}
							}
						}

						returnString.append(current);
					}
				} catch (SecureMessagingSDKException e) {
					throw e;
				} catch (Exception e) {
					throw new SecureMessagingSDKException(-4800, e);
				}

				return returnString.toString();


			}

			/**
			 * Decode a string in the Secure Messaging SDK text format
			 *
			 * @param message encoded text
			 * @return the decoded text
			 * @throws SecureMessagingSDKException
			 */
			public String decode(String message) throws SecureMessagingSDKException {

				try {

					// A null message throws NullPointerException here, which becomes -4800.
					StringBuilder decodedText = new StringBuilder( message.length() );

					String out;

					// '&' and '=' decode back to newline and tab, and "%HH" decodes through the
					// table or the charset.
					for (int i=0; i < message.length(); i++) {
						String current = String.valueOf(message.charAt(i));

						if ("%".equals(current)) {
							// A '%' needs two following characters, so a trailing "%4" is
							// rejected.
							if (i + 3 > message.length()) {
								throw new SecureMessagingSDKException(-4841);
							}

							String hexPair = message.substring(i+1, i+3);
							if (! HexCodec.isHexString(hexPair)) throw new SecureMessagingSDKException(-4841);
							byte b = (byte) Integer.parseInt(hexPair, 16);	// hexPair = HH

							if (encodingTable.getForbiddenBytes().contains(b)) throw new SecureMessagingSDKException(-4841);

							// Forbidden bytes are rejected first. A single mapping then overrides
							// the charset decoding.
							if (encodingTable.getSingleMapping().containsKey(b)) {
								out = encodingTable.getSingleMapping().get(b);
							} else {
								out = new String( new byte[]{b}, charsetName);
							}

							decodedText.append(out);
							// This skips the two digits, and the loop adds one more to pass the
							// '%'.
							i=i+2;
						}
						else if (escapeSequences.containsValue(current))
							decodedText.append(lookupEscapeKey(current));
						else
							decodedText.append(current);

					}

					return decodedText.toString();
				} catch (SecureMessagingSDKException e) {
					throw e;
				} catch (Exception e) {
					throw new SecureMessagingSDKException(-4800, e);
				}

			}

}
