/*
 * Derives keys with PBKDF2 and HMAC-SHA256 through the Bouncy Castle generator it extends.
 * generateDerivedKey sets the password, salt and iteration count, then asks for the key.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF2 (PKCS #5 v2) with HMAC-SHA256 over a password of arbitrary bytes.
 */
class PBKDF2_HMAC_SHA256 extends PKCS5S2ParametersGenerator {

    PBKDF2_HMAC_SHA256() {
        super(new SHA256Digest());
    }

    /**
     * Returns a key of sizeBytes bytes.
     */
    byte[] generateDerivedKey(byte[] password, byte[] salt, int iterations, int sizeBytes) {
        init(password, salt, iterations);
        // The generator counts in bits, so 32 bytes become 256. Calling init first means each call
        // uses its own inputs.
        return ((KeyParameter) generateDerivedParameters(sizeBytes * 8)).getKey();
    }
}
