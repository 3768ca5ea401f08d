package com.cyvevex.message.model;

import com.cyvevex.message.client.obfuscated.HexCodec;
import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.util.Hashtable;

/**
 * The Class SevenSegmentText. Handles the seven-segment style letters.
 */
public class SevenSegmentText implements KeyValue.KeyValueText {

	/** The SEGMENT_CODES used to encode the string. */
	public static Hashtable<Integer, String> SEGMENT_CODES = new Hashtable<Integer, String>(7 * 8);
	
	/** Init Hashtable with the codes corresponding to the ASCII values. */ 
	static {
	
		// Keys are character codes, matching the lookup in encode. Many lowercase letters reuse
		// the uppercase code. K, Q, W, X, Z and most punctuation have no entry, so encode rejects
		// them.
		SEGMENT_CODES.put(48, "7E"); // 0
		SEGMENT_CODES.put(49, "0C"); // 1
		SEGMENT_CODES.put(50, "B6"); // 2
		SEGMENT_CODES.put(51, "9E"); // 3
		SEGMENT_CODES.put(52, "CC"); // 4
		SEGMENT_CODES.put(53, "DA"); // 5
		SEGMENT_CODES.put(54, "FA"); // 6
		SEGMENT_CODES.put(55, "4E"); // 7
		SEGMENT_CODES.put(56, "FE"); // 8
		SEGMENT_CODES.put(57, "DE"); // 9

		SEGMENT_CODES.put(65, "EE"); // A
		SEGMENT_CODES.put(97, "EE"); // a = A

		SEGMENT_CODES.put(66, "F8"); // B
		SEGMENT_CODES.put(98, "F8"); // b = B

		SEGMENT_CODES.put(67, "72"); // C
		SEGMENT_CODES.put(99, "B0"); // c

		SEGMENT_CODES.put(68, "BC"); // D
		SEGMENT_CODES.put(100, "BC"); // d = D

		SEGMENT_CODES.put(69, "F2"); // E
		SEGMENT_CODES.put(101, "F2"); // e = E

		SEGMENT_CODES.put(70, "E2"); // F
		SEGMENT_CODES.put(102, "E2"); // f = F

		SEGMENT_CODES.put(71, "7A"); // G
		SEGMENT_CODES.put(103, "7A"); // g = G

		SEGMENT_CODES.put(72, "EC"); // H
		SEGMENT_CODES.put(104, "EC"); // h = H

		SEGMENT_CODES.put(73, "60"); // I
		SEGMENT_CODES.put(105, "60"); // i = I

		SEGMENT_CODES.put(74, "1C"); // J
		SEGMENT_CODES.put(106, "1C"); // j = J

		SEGMENT_CODES.put(76, "70"); // L
		SEGMENT_CODES.put(108, "70"); // l = L

		SEGMENT_CODES.put(78, "A8"); // N
		SEGMENT_CODES.put(110, "A8"); // n = N

		SEGMENT_CODES.put(77, "6E"); // M
		SEGMENT_CODES.put(109, "A8"); // m = n

		SEGMENT_CODES.put(79, "7E"); // O
		SEGMENT_CODES.put(111, "B8"); // o

		SEGMENT_CODES.put(80, "E6"); // P
		SEGMENT_CODES.put(112, "E6"); // p = P

		SEGMENT_CODES.put(82, "A0"); // R
		SEGMENT_CODES.put(114, "A0"); // r = R

		SEGMENT_CODES.put(83, "DA"); // S
		SEGMENT_CODES.put(115, "DA"); // s = S

		SEGMENT_CODES.put(84, "F0"); // T
		SEGMENT_CODES.put(116, "F0"); // t = T

		SEGMENT_CODES.put(85, "7C"); // U
		SEGMENT_CODES.put(117, "38"); // u

		SEGMENT_CODES.put(86, "38"); // V
		SEGMENT_CODES.put(118, "38"); // v = V

		SEGMENT_CODES.put(89, "DC"); // Y
		SEGMENT_CODES.put(121, "DC"); // y = Y

		SEGMENT_CODES.put(61, "90"); // =
		SEGMENT_CODES.put(45, "80"); // -
		SEGMENT_CODES.put(95, "10"); // _
		SEGMENT_CODES.put(32, "00"); //ESPACE
		
	}
	
	/** The clear text. */
	public String clearText;
	
	/** The encoded text. */
	public String encodedText;
	
	/**
	 * Instantiates a new seven segment text.
	 *
	 * @param str the input string
	 * @throws SecureMessagingSDKException the secure messaging sdk exception
	 */
	public SevenSegmentText(String str) throws SecureMessagingSDKException {
		
		// Null or empty input still yields a full 16-digit encoding of zeros, with an empty clear
		// text.
		if( HexCodec.isNullOrEmpty(str) ){
			clearText = "";
			encodedText = "0000000000000000";
		} else {
			// The limit is eight characters because each one becomes a two-digit code in a
			// 16-digit result. Longer input fails with -4848.
			if(str.length() > 8) {
				throw new SecureMessagingSDKException(-4848);
			}
			
			clearText = str;
			encodedText = encode(str);
		}
	}
	
	/**
	 * Encode the string to its corresponding hex string of seven segment
	 * codes.
	 *
	 * @param str the str to encode
	 * @return the string
	 * @throws SecureMessagingSDKException the secure messaging sdk exception *
	 */
	public static String encode(String str) throws SecureMessagingSDKException {
		StringBuffer sb = new StringBuffer();
		String currentCode;
		int i;
		
		// This method does not enforce the eight-character limit. Longer input is neither cut nor
		// padded; only the constructor checks the length.
		for(i=0; i<str.length(); ++i) {
			// The char is widened to its code point, so 'A' looks up key 65.
			currentCode = SEGMENT_CODES.get(new Integer(str.charAt(i)));
			// Any character missing from the table aborts the whole encoding with -4847.
			if(currentCode == null) {
					throw new SecureMessagingSDKException(-4847);
			}

			sb.append(currentCode);
		}

		// Left-pads to eight codes. For example, "12" gets six "00" pairs in front, giving 16 hex
		// digits.
		for(i=0; i<8 - str.length(); ++i) {
			// Insert 0s if needed
			sb.insert(0, "00");
		}

		return sb.toString().toUpperCase();
	}	

	@Override
	public String getClearText() {
		return clearText;
	}	

	@Override
	public String getEncodedText() {
		return encodedText;
	}
	
	/* (non-Javadoc)
     * @see java.lang.Object#toString()
    */
    @Override
    public String toString() {
      return encodedText;
    }
}
