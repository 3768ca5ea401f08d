/*
 * Derives the secure channel keys, encrypts message bodies and computes and checks their
 * authentication tags, all as static helpers with no shared state. The AES-128 storage key comes
 * from the record's master key and the instance name, and unwrap uses it to decrypt the stored
 * request and response keys, so callers must use the same name that was used when those keys were
 * stored. computeMac runs encryptPkcs7 over the raw message, and verifyTag compares that result
 * with the tag the message carries. processBody handles the body in CTR mode, and generateMessage
 * passes through the generator's own error code rather than -4999.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import com.cyvevex.digipass.sdk.models.SdkException;
import com.cyvevex.digipass.sdk.models.SecureChannelMessage;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.responses.UtilitiesSDKSecureChannelGenerateResponse;

/**
 * Secure channel keys, body encryption and authentication tags, on UtilitiesSDK's AES (algorithm 3)
 * and its secure channel generator. A failing UtilitiesSDK call throws an SdkException.
 */
public class SecureChannelCrypto {

    /**
     * AES-CBC with a zero IV over the data padded with PKCS#7, so data under 16 bytes gives one
     * block. Used to derive a key from a key and a label.
     */
    public static byte[] encryptPkcs7(byte[] key, byte[] data) {
        // Padding is always between 1 and 16, never 0. For example, 20 bytes of data give 20 % 16
        // = 4, so 12 bytes of value 12 are added to reach 32. Exactly 16 bytes get a whole extra
        // block of value 16, and empty data gives one block of sixteen 16s.
        int padding = 16 - data.length % 16;
        byte[] padded = new byte[data.length + padding];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int i = data.length; i < padded.length; i++) {
            padded[i] = (byte) padding;
        }
        // The output is as long as padded, so its last 16 bytes are the final CBC block that
        // computeMac cuts the tag from.
        byte[] output = UtilitiesSDK.encrypt((byte) 3, (byte) 2, key, null, padded).getOutputData();
        // Only the padded copy is wiped here; the caller's data array is left as it was.
        UtilitiesSDK.resetBytesArray(padded);
        return output;
    }

    /**
     * AES without padding in the given UtilitiesSDK mode (1 ECB, 2 CBC with a zero IV).
     */
    public static byte[] crypt(boolean encrypt, byte[] key, byte[] data, byte mode) throws SdkException {
        // Any nonzero return code becomes -4999, so a caller can't tell which UtilitiesSDK failure
        // occurred.
        UtilitiesSDKCryptoResponse response = encrypt ? UtilitiesSDK.encrypt((byte) 3, mode, key, null, data) : UtilitiesSDK.decrypt((byte) 3, mode, key, null, data);
        if (response.getReturnCode() != 0) {
            throw new SdkException(-4999);
        }
        return response.getOutputData();
    }

    /**
     * The local storage key of the license secrets: the first 16 bytes of SHA-256 over the
     * record's device key and the device (instance) name.
     */
    public static byte[] deriveStorageKey(DigipassRecord record, String name) throws SdkException {
        // A null name counts as empty, so the key then depends on the master key alone. getBytes()
        // encodes the name in the platform's default charset.
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes();
        // The hash input is masterKey followed directly by nameBytes, with no separator between
        // them.
        byte[] input = new byte[record.application.masterKey.length + nameBytes.length];
        System.arraycopy(record.application.masterKey, 0, input, 0, record.application.masterKey.length);
        System.arraycopy(nameBytes, 0, input, record.application.masterKey.length, nameBytes.length);
        UtilitiesSDKCryptoResponse response = UtilitiesSDK.hash((byte) 3, input);
        // The input is wiped before the return code is checked, so it is cleared on the failing
        // path too.
        UtilitiesSDK.resetBytesArray(input);
        if (response.getReturnCode() != 0) {
            throw new SdkException(-4999);
        }
        // Only 16 of the 32 digest bytes are kept, which gives an AES-128 key.
        byte[] key = new byte[16];
        System.arraycopy(response.getOutputData(), 0, key, 0, 16);
        return key;
    }

    /**
     * The secure channel key sent at instance activation, stored under the local storage key.
     */
    public static byte[] deriveRequestKey(DigipassRecord record, String name) throws SdkException {
        return unwrap(record, name, record.challenge.sessionMac);
    }

    /**
     * The license key sent at license activation, stored under the local storage key.
     */
    public static byte[] deriveResponseKey(DigipassRecord record, String name) throws SdkException {
        return unwrap(record, name, record.challenge.secretB);
    }

    /**
     * Decrypts the wrapped bytes in CBC mode under a freshly derived storage key and wipes that
     * key afterwards. The returned key belongs to the caller, and nothing here clears it.
     */
    private static byte[] unwrap(DigipassRecord record, String name, byte[] wrapped) throws SdkException {
        byte[] storageKey = deriveStorageKey(record, name);
        byte[] key = crypt(false, storageKey, wrapped, (byte) 2);
        UtilitiesSDK.resetBytesArray(storageKey);
        return key;
    }

    /**
     * Throws -4078 when the message's authentication tag is not the one computed with the key.
     */
    public static void verifyTag(SecureChannelMessage message, byte[] macKey) throws SdkException {
        // A missing tag always fails. The comparison ignores case, so upper or lower case hex in
        // the message both match.
        if (message.authenticationTag == null || !computeMac(message, macKey).equalsIgnoreCase(message.authenticationTag)) {
            throw new SdkException(-4078);
        }
    }

    /**
     * The 8-byte tag, as 16 hex characters: the start of the last block of {@link #encryptPkcs7}
     * over the raw message without its tag.
     */
    public static String computeMac(SecureChannelMessage message, byte[] key) {
        byte[] raw = UtilitiesSDK.hexaToBytes(message.rawData);
        // With protectionType 0 all of the raw data is covered. Otherwise the last 8 bytes, the
        // carried tag, are dropped. For example, 40 raw bytes leave 32 to cover, padding makes 48,
        // and the tag is output bytes 32 to 39.
        byte[] data = new byte[message.protectionType == 0 ? raw.length : raw.length - 8];
        System.arraycopy(raw, 0, data, 0, data.length);
        byte[] cbc = encryptPkcs7(key, data);
        byte[] tag = new byte[8];
        System.arraycopy(cbc, cbc.length - 16, tag, 0, 8);
        return UtilitiesSDK.bytesToHexa(tag);
    }

    /**
     * The body en- or decrypted with AES-CTR, the counter block being the nonce followed by 8 zero
     * bytes, so the body keeps its length.
     */
    public static String processBody(boolean encrypt, SecureChannelMessage message, byte[] key) throws SdkException {
        // The nonce is decoded into the first bytes of a zeroed 16-byte block. An 8-byte nonce, 16
        // hex characters, fills bytes 0 to 7, and bytes 8 to 15 stay zero.
        byte[] iv = new byte[16];
        UtilitiesSDK.hexaToBytes(message.nonce, iv, 0);
        // CTR is symmetric, so the same key and counter block serve both directions and only the
        // call differs.
        UtilitiesSDKCryptoResponse response = encrypt ? UtilitiesSDK.encrypt((byte) 3, (byte) 4, key, iv, UtilitiesSDK.hexaToBytes(message.body))
                : UtilitiesSDK.decrypt((byte) 3, (byte) 4, key, iv, UtilitiesSDK.hexaToBytes(message.body));
        if (response.getReturnCode() != 0) {
            throw new SdkException(-4999);
        }
        return UtilitiesSDK.bytesToHexa(response.getOutputData());
    }

    /**
     * The message's hex text, from UtilitiesSDK's generator; its error code is thrown.
     */
    public static String generateMessage(SecureChannelMessage message) throws SdkException {
        UtilitiesSDKSecureChannelGenerateResponse response = UtilitiesSDK.generateSecureChannelMessage(message);
        if (response.getReturnCode() != 0) {
            throw new SdkException(response.getReturnCode());
        }
        return response.getMessage();
    }

    /**
     * Checks a static vector given as activation code against the digest the license message
     * carries instead of it (the start of its SHA-256); -4073 when they differ.
     */
    public static void checkStaticVectorDigest(byte[] staticVector, byte[] staticVectorDigest) throws SdkException {
        // A null digest skips the check entirely.
        if (staticVectorDigest == null) {
            return;
        }
        byte[] digest = UtilitiesSDK.hash((byte) 3, staticVector).getOutputData();
        // Any prefix of 1 to 32 digest bytes is accepted. For example, an 8-byte digest is
        // compared against the first 8 bytes of the SHA-256 of staticVector.
        if (staticVectorDigest.length == 0 || staticVectorDigest.length > digest.length) {
            throw new SdkException(-4073);
        }
        for (int i = 0; i < staticVectorDigest.length; i++) {
            if (staticVectorDigest[i] != digest[i]) {
                throw new SdkException(-4073);
            }
        }
    }
}
