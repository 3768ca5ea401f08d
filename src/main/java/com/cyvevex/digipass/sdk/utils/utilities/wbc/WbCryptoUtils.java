/*
 * Helpers built around three static 16-byte key arrays. decodeHexString checks the input and
 * decodes it. hmacSha256 keys HMAC-SHA256 with wbKeyPart1. decryptWithKeyPair hands wbKeyPart2 and
 * wbKeyPart3 to UtilitiesSDK.decrypt. The arrays are read on every call, so their current contents
 * decide each result.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

/**
 * The array references are final but their contents are not, so any caller can overwrite the key
 * parts.
 */
public class WbCryptoUtils {
    public static final byte[] wbKeyPart1 = new byte[16];
    public static final byte[] wbKeyPart2 = new byte[16];
    public static final byte[] wbKeyPart3 = new byte[16];

    /**
     * Returns null instead of throwing when UtilitiesSDK.isHexaDecimal rejects the input.
     */
    public static byte[] decodeHexString(String input) {
        // Checking first means hexaToBytes only ever receives text that isHexaDecimal accepted.
        if (UtilitiesSDK.isHexaDecimal(input)) {
            return UtilitiesSDK.hexaToBytes(input);
        }

        return null;
    }

    /**
     * HMAC-SHA256 keyed with wbKeyPart1, giving a 32-byte result. The finally block clears the key
     * parameter even if hashing throws. data must not be null because its length is read.
     */
    public static byte[] hmacSha256(byte[] data) {
        // A new digest and HMac on each call, so concurrent callers share no HMAC state.
        SHA256Digest digest = new SHA256Digest();
        HMac hmacSHA256 = new HMac(digest);
        KeyParameter keyParameter = null;
        try {
            keyParameter = new KeyParameter(wbKeyPart1);
            hmacSHA256.init(keyParameter);
            hmacSHA256.update(data, 0, data.length);
            // getDigestSize returns 32 for SHA-256, which is also the HMAC output length.
            byte[] out = new byte[digest.getDigestSize()];
            hmacSHA256.doFinal(out, 0);
            return out;
        } finally {
            if (keyParameter != null) {
                java.util.Arrays.fill(keyParameter.getKey(), (byte) 0);
            }
        }
    }

    /**
     * Only the output bytes are returned. The response's return code is not inspected here.
     */
    public static byte[] decryptWithKeyPair(byte[] dataToDecrypt) {
        // The two key parts go in as separate arguments, wbKeyPart2 before wbKeyPart3, after the
        // fixed bytes 3 and 2.
        return UtilitiesSDK.decrypt(
                (byte) 3,
                (byte) 2,
                wbKeyPart2,
                wbKeyPart3,
                dataToDecrypt
        ).getOutputData();
    }
}
