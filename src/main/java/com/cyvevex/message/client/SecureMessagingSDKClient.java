package com.cyvevex.message.client;

import com.cyvevex.message.client.obfuscated.EncoderRegistry;
import com.cyvevex.message.client.obfuscated.HexCodec;
import com.cyvevex.message.exception.SecureMessagingSDKException;
import com.cyvevex.message.model.FormattedText;
import com.cyvevex.message.model.KeyValue;
import com.cyvevex.message.model.MultiFormattedText;

import java.io.UnsupportedEncodingException;

/**
 * Client library for the Secure Messaging SDK.
 * Parses the input strings into the corresponding data objects.
 */
public class SecureMessagingSDKClient {

    /**
     * Parses the body of a transaction request.
     * @param encodedData hex-encoded transaction request body
     * @return the corresponding {@code TransactionData} object
     * @throws SecureMessagingSDKException
     */
    public static TransactionData parseBodyTransactionRequest(String encodedData) throws SecureMessagingSDKException {

        // The body is a three-byte header, then an optional hidden field, then base-40 text that
        // is split on '&' and '='.
        TransactionData transactionData = new TransactionData();

        try {

            // checking validity of input
            if (HexCodec.isNullOrEmpty(encodedData)) throw new SecureMessagingSDKException(-4842);
            if (!HexCodec.isHexString(encodedData)) throw new SecureMessagingSDKException(-4843);
            // An odd digit count would leave half a byte, so it is rejected before any byte is
            // split off.
            if (encodedData.length() % 2 != 0) throw new SecureMessagingSDKException(-4844);
            // The header parsed below needs three bytes, which is six hex digits.
            if (encodedData.length() < 6) throw new SecureMessagingSDKException(-4845);


            // parsing header
            int firstThreeBytes = Integer.parseInt(encodedData.substring(0, 6), 16);
            // Header byte 0 holds the app security version (bits 7-6), the version (bits 5-3) and
            // the crypto index minus one (bits 2-0). Byte 1 holds the template number (high
            // nibble) and the encoding type (bits 1-0). Byte 2 holds six flags and the font index
            // (bits 1-0). Example: "5A3C8D" gives app security 1, version 3, crypto index 3,
            // template 3, encoding 0, showMAC, showData, a hidden field and font index 1.
            transactionData.setAppSecurityVersion((firstThreeBytes >> 16 & 0xC0) >> 6);
            transactionData.setVersion((firstThreeBytes >> 16 & 0x38) >> 3);
            // The crypto index is one-based, so bits 000 to 111 give 1 to 8.
            transactionData.setCryptoIndex((firstThreeBytes >> 16 & 0x7) + 1);
            transactionData.setTemplateNumber((firstThreeBytes >> 8 & 0xF0) >> 4);
            transactionData.setEncodingType(firstThreeBytes >> 8 & 0x03);
            transactionData.setShowMAC(((firstThreeBytes & 0x80) >> 7) == 1);
            transactionData.setShowWarning(((firstThreeBytes & 0x40) >> 6) == 1);
            transactionData.setAskApproval(((firstThreeBytes & 0x20) >> 5) == 1);
            transactionData.setAskPIN(((firstThreeBytes & 0x10) >> 4) == 1);
            transactionData.setShowData(((firstThreeBytes & 0x08) >> 3) == 1);
            transactionData.setContainsHiddenField(((firstThreeBytes & 0x04) >> 2) == 1);
            
            // The font index is a position (0-3) in the active table list, not a table index.
            // getTableIndex throws if that position is not active.
            int fontTableIndex = EncoderRegistry.getTableIndex(firstThreeBytes & 0x03);
            transactionData.setFontTableIndex(fontTableIndex);

            // removing header
            encodedData = encodedData.substring(6);

            int messageIndex = 0;

            if (transactionData.containsHiddenField()) {
                // The hidden field is one length byte followed by that many bytes. Example:
                // "03AABBCC..." gives bytes AA BB CC, and the text starts at digit 8. A length
                // larger than the remaining data makes substring throw, and that surfaces as
                // -4800.
                if (encodedData.length() < 2) throw new SecureMessagingSDKException(-4841);
                int fieldLength = Integer.parseInt(encodedData.substring(0, 2), 16);
                messageIndex += 2;
                transactionData.setHiddenField(HexCodec.hexToBytes(encodedData.substring(messageIndex, messageIndex + fieldLength * 2)));
                messageIndex += fieldLength * 2;
            }

            // The remaining digits must be a multiple of four, and each group of four gives three
            // characters.
            String message = HexCodec.decodeAlphanumeric(encodedData.substring(messageIndex));

            //Remove all whitespace at the end of the message
            message = message.replaceAll("\\s+$", "");
            transactionData.setMessageEncoded(message);
            
            // splitOn drops a trailing empty field, so "TITLE&" yields one field and is treated as
            // free text. It never returns an empty array for non-null input.
            String[] fields = HexCodec.splitOn(message, "&");

            // Message type 2 is free text, 1 is a title plus a challenge, and 0 is a title plus
            // key/value pairs.
            if (fields.length == 1) {
                transactionData.setMessageType(2);
                String field = fields[0];

                // the free text may be multi-formatted
                if (MultiFormattedText.isMultiFormattedText(field)) {
                    transactionData.setMultiFormattedFreeText(MultiFormattedText.parseText(field, fontTableIndex));
                } else {
                    transactionData.setFreeText(FormattedText.parseText(field, fontTableIndex));
                }

            } else if (fields.length > 1) {
                transactionData.setTitle(FormattedText.parseText(fields[0], fontTableIndex));
                // look for '=' only in the part after the title
                String leftoverMessage = message.substring(message.indexOf('&') + 1);

                if (leftoverMessage.indexOf("=") != -1) {
                    KeyValue[] keyValues = new KeyValue[fields.length - 1];
                    transactionData.setMessageType(0);

                    //i = 0 is the FormattedText title
                    for (int i = 1; i < fields.length; i++) {
                        String[] keyValueStr = HexCodec.splitOn(fields[i], "=");
                        if (keyValueStr.length == 0) {
                            // pass
                        } else {
                            FormattedText key = FormattedText.parseText(keyValueStr[0], fontTableIndex);
                            FormattedText value = new FormattedText();
                            // Only a field with exactly one '=' and a non-empty value gets a
                            // parsed value. "K", "K=" and "K=V=W" keep an empty value.
                            if (keyValueStr.length == 2) value = FormattedText.parseText(keyValueStr[1], fontTableIndex);
                            keyValues[i-1] = new KeyValue(key, value);
                        }

                    }
                    transactionData.setKeyValueArray(keyValues);
                } else {
                    transactionData.setMessageType(1);
                    // The challenge is parsed with the first active table, not with the table
                    // chosen by the header font index.
                    transactionData.setChallenge(FormattedText.parseText(leftoverMessage,
                            EncoderRegistry.defaultTableIndex()));
                }
            }

        } catch (SecureMessagingSDKException e) {
            // Rethrown so the specific code survives. Any other exception, such as a bad substring
            // or parse, becomes -4800.
            throw e;
        }  catch (Exception e) {
            throw new SecureMessagingSDKException(-4800, e);
        }

        return transactionData;
    }

    /**
     * Parses the body of a deactivate request
     * @param deativateRequestData string containing the request
     * @return parsed data
     * @throws SecureMessagingSDKException
     */
    public static DeactivationData parseBodyDeactivateRequest(String deativateRequestData) throws SecureMessagingSDKException {
        DeactivationData data = new DeactivationData();

        // These checks sit outside the try, so they throw directly. Input must be exactly four hex
        // digits: a type byte and a sequence byte, for example "0005" is type 0, sequence 5.
        if (HexCodec.isNullOrEmpty(deativateRequestData)) throw new SecureMessagingSDKException(-4842);
        if (deativateRequestData.length() != 4) throw new SecureMessagingSDKException(-4841);
        if (!HexCodec.isHexString(deativateRequestData)) throw new SecureMessagingSDKException(-4843);

        try {
            int messageType = Integer.parseInt(deativateRequestData.substring(0, 2), 16);
            if (messageType != 0) throw new SecureMessagingSDKException(-4841);
            data.setBodyType(messageType);

            int messageSequenceNumber = Integer.parseInt(deativateRequestData.substring(2, 4), 16);
            // The sequence must be 1 to 99. "0064" (100) and "0000" are rejected.
            if (messageSequenceNumber <= 0 || messageSequenceNumber > 99) throw new SecureMessagingSDKException(-4841);
            data.setSequenceNumber(messageSequenceNumber);

        } catch (SecureMessagingSDKException e) {
            throw e;
        }  catch (NumberFormatException nfe) {
            throw new SecureMessagingSDKException(-4841);
        }
        catch (StringIndexOutOfBoundsException sie) {
            throw new SecureMessagingSDKException(-4841);
        }  catch (Throwable e) {
            throw new SecureMessagingSDKException(-4800, e);
        }

        return data;
    }

    /**
     * Parses the body of an encoded credentials message
     * @param credentialsMessage
     * @return CredentialsData
     * @throws SecureMessagingSDKException
     */
    public static CredentialsData parseCredentialsMessage(String credentialsMessage) throws SecureMessagingSDKException {

        try {
            // checking validity of input
            if (HexCodec.isNullOrEmpty(credentialsMessage)) throw new SecureMessagingSDKException(-4835);
            if (credentialsMessage.length() % 2 != 0) throw new SecureMessagingSDKException(-4836);

            // The features byte is read as two decimal digits, not hex. "1A" throws
            // NumberFormatException and becomes -4836.
            int featuresByte = Integer.parseInt(credentialsMessage.substring(0, 2));

            credentialsMessage = credentialsMessage.substring(2);
            // The fields follow in fixed order: CA system label, device secret, FIPS label and
            // application id, each length-prefixed.
            String caSystemLabel = decodeLengthPrefixed(credentialsMessage);

            // skip the two-digit length prefix and the hex-encoded label
            credentialsMessage = credentialsMessage.substring(Integer.parseInt(credentialsMessage.substring(0, 2)) + 2);
            String deviceSecret = decodeLengthPrefixed(credentialsMessage);

            // Each skip uses the field's own prefix, so it equals the consumed digits even when a
            // character was decoded from more than one byte.
            credentialsMessage = credentialsMessage.substring(Integer.parseInt(credentialsMessage.substring(0, 2)) + 2);
            String fipsLabel = decodeLengthPrefixed(credentialsMessage);

            credentialsMessage = credentialsMessage.substring(Integer.parseInt(credentialsMessage.substring(0, 2)) + 2);
            String applicationId = decodeLengthPrefixed(credentialsMessage);

            credentialsMessage = credentialsMessage.substring(Integer.parseInt(credentialsMessage.substring(0, 2)) + 2);

            // credentialsMessage should be empty at this point
            if (credentialsMessage.length() != 0) throw new SecureMessagingSDKException(-4836);

            return new CredentialsData(featuresByte, caSystemLabel, deviceSecret, fipsLabel, applicationId);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new SecureMessagingSDKException(-4836);
        }  catch (SecureMessagingSDKException e) {
            throw e;
        } catch (Throwable e) {
            throw new SecureMessagingSDKException(-4800, e);
        }
    }

    /**
     * Extracts and decodes the first length-prefixed string in an input string.
     * Assumes that the input string starts with a two-digit decimal count of the hex characters that follow.
     * @param hexString
     * @return String containing the first piece of text encoded in the input string, decoded as UTF-8.
     * @throws SecureMessagingSDKException
     */
    public static String decodeLengthPrefixed(String hexString) throws SecureMessagingSDKException {
        try {
            // The prefix counts hex digits, not bytes, in decimal. "06414243" gives the three
            // bytes 41 42 43.
            int stringLength = Integer.parseInt(hexString.substring(0, 2));
            int fieldEnd = stringLength + 2;
            // Two decimal digits cap a field at 99 hex digits.
            if (fieldEnd > hexString.length()) throw new SecureMessagingSDKException(-4836);

            byte[] fieldBytes = HexCodec.hexToBytes(hexString.substring(2, fieldEnd));
            return HexCodec.decodeUtf8(fieldBytes);
        } catch(NumberFormatException | IndexOutOfBoundsException | UnsupportedEncodingException e) {
            throw new SecureMessagingSDKException(-4836);
        }
    }

    /**
     * Sets the supported font tables
     * @param tableIndex1 First font table's index in {@link EncoderRegistry#encoders}
     * @param tableIndex2 (optional) Second font table's index. -1 if unused
     * @param tableIndex3 (optional) Third font table's index. -1 if unused
     * @param tableIndex4 (optional) Fourth font table's index. -1 if unused
     * @throws SecureMessagingSDKException
     */
    public static void setCustomFontTablesIndexes(int tableIndex1, int tableIndex2, int tableIndex3, int tableIndex4) throws SecureMessagingSDKException {
        // The ordering and range rules are enforced in setTableIndexes, which replaces the active
        // list only when all checks pass.
        EncoderRegistry.setTableIndexes(tableIndex1, tableIndex2, tableIndex3, tableIndex4);
    }

    public static final String VERSION = "4.24.6";
}
