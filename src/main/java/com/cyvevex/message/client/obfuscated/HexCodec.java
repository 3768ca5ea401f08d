/*
 * Hex helpers used by the message parser: validation, conversion between hex and bytes, splitting
 * on a separator, UTF-8 decoding and unpacking an alphanumeric payload.
 */
package com.cyvevex.message.client.obfuscated;

import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class HexCodec {
	
	/**
     * Convert a character in a hex string to numerical value
     * @param c
     * @return byte value of a character from 0 to 15
     */
    public static byte getHexValue(char c) {
        byte value = 0;

        // Nothing is validated: any character below 'A' is treated as a digit, so callers must
        // check isHexString first; 'f' and 'F' both give 15.
        if (c >= 'a') {
            value = (byte)(c - 'a' + 10);

        } else if (c >= 'A') {
            value = (byte)(c - 'A' + 10);

        } else {
            value = (byte)(c - '0');
        }

        return value;
    }
    
    /**
     * Converts text from hexadecimal values to alphanumeric
     * @param message A String with hexadecimal digits only
     * @return a String with digits, uppercase letters, space, '=', '&' and '%' only
     * @throws SecureMessagingSDKException
     */
    public static String decodeAlphanumeric(String message) throws SecureMessagingSDKException {

    	// Forty symbols: index 36 is space, 37 '=', 38 '&' and 39 '%'.
    	final char[] charList =  "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%".toCharArray();
        // Four hex digits make one 16-bit group, which holds three base-40 characters.
        final int groupLength = 2 * 2;
        final int msgLength = message.length();
        if ((msgLength % groupLength) != 0) {
            throw new SecureMessagingSDKException(-4841);
        }

        StringBuilder plainText = new StringBuilder();

        int charValue = 0;
        for (int i = 0; i < msgLength / groupLength; i++) {

            // The value is first*1600 + second*40 + third; for example "0672" is 1650, giving
            // third 10 ('A'), then 41, giving second 1 and first 1, so the output is "11A".
            charValue = Integer.parseInt(message.substring(groupLength * i, groupLength * i + groupLength),16);

            int third = charValue % 40;
            charValue = (charValue - third) / 40;
            int second = charValue % 40;
            charValue = (charValue - second) / 40;
            int first = charValue;

            // Only first can exceed 39, because the other two come from modulo 40; 63999 is the
            // largest accepted group, and 0xFFFF gives first 40 and is rejected.
            if (first < 40 && second < 40 && third < 40) {
                plainText.append(charList[first]);
                plainText.append(charList[second]);
                plainText.append(charList[third]);

            } else {
                throw new SecureMessagingSDKException(-4841);
            }
        }
        
        return plainText.toString();
    }
    
    public static String decodeUtf8(byte ... bytes) throws UnsupportedEncodingException {
        return new String(bytes, "UTF-8");
    }
    
    /**
     * Keeps empty pieces between separators but drops an empty trailing piece: "A&&B&" gives
     * ["A","","B"], and text with no separator, including "", gives a one-element array.
     */
    public static String[] splitOn(String message, String separator) {
    	
    	if (message == null) {
    		return null;
    	} 
    	
    	int index = message.indexOf(separator);
    	
    	if (index == -1) {
    		return new String[]{message};
    	}

    	List<String> result = new ArrayList<String>();

    	String current = message;
    	String rest;

    	do {

    		result.add(current.substring(0, index));

    		// Guards the case where the separator is the last character.
    		if (current.length() > index + 1) {
    			rest = current.substring(index + 1);
    		} else {
    			rest = "";
    		}

    		current = rest;

    		index = current.indexOf(separator);

    	} while (index != -1);

    	if (!isNullOrEmpty(current)) result.add(current);

    	String[] results = new String[result.size()];
    	result.toArray(results);
    	return results; 
    	
    }
    
    
    public static String bytesToHex(byte[] data) {
        if (data == null)
            return null;

        StringBuffer sb = new StringBuffer();
        String hexDigits;
        for (int i = 0; i < data.length; i++) {
            // The 0xFF mask turns negative bytes into two digits instead of a sign-extended value;
            // the line below pads 0 to F with a leading zero.
            hexDigits = Integer.toHexString(0xFF & data[i]);
            if (hexDigits.length() == 1)
                sb.append('0');
            sb.append(hexDigits);
        }

        return sb.toString().toUpperCase();
    }
   
	public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
	
	public static boolean isHexString(String hexString) {
        // Null and empty count as hex, so callers check emptiness on their own.
        if(isNullOrEmpty(hexString))
            return true;

        for (int i = 0; i < hexString.length(); i++) {
            char ch = hexString.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'A' || ch > 'F') && (ch < 'a' || ch > 'f')) {
                return false;
            }
        }
        return true;
    }

    public static byte[] hexToBytes(String s) {
        if (s == null)
            return null;

        // With an odd length, the last character is ignored.
        byte[] data = new byte[s.length() / 2];

        for (int i = 0; i < data.length; i++) {
            // i << 1 is 2i: the first digit of each pair becomes the high nibble.
            data[i] = ( (byte) ((getHexValue(s.charAt(i << 1)) << 4) + getHexValue(s.charAt((i << 1) + 1))) );
        }

        return data;
    }
}
