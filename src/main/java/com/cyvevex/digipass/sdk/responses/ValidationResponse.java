/*
 * Extends the status, dynamic vector and attempt count result with an encryption key from
 * validation; only the five-argument constructor sets the key, so the other constructors leave it
 * null.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.DigipassCodeCalculator;

/**
 * Response of validation methods.
 */
public class ValidationResponse extends GenericResponse {

    public byte[] encryptionKey;

    public ValidationResponse(int returnCode) {
        super(returnCode);
    }

    public ValidationResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public ValidationResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft, byte[] encryptionKey) {
        super(returnCode, status, dynamicVector, attemptLeft);
        // The key passes through CodeHelper.copyBytes here and again in getEncryptionKey, matching
        // how GenericResponse treats the dynamic vector.
        this.encryptionKey = DigipassCodeCalculator.CodeHelper.copyBytes(encryptionKey);
    }

    /**
     * @return Encryption Key.
     */
    public byte[] getEncryptionKey() {
        return DigipassCodeCalculator.CodeHelper.copyBytes(this.encryptionKey);
    }
}
