package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.DigipassCodeCalculator;

/**
 * Response of generic methods.
 */
public class GenericResponse extends DigipassResponse {

    public byte[] dynamicVector;
    public int status;
    /**
     * Stays 0 after the three-argument constructor, so 0 can mean either no attempts left or a
     * count that was never given.
     */
    public int attemptLeft;

    /**
     * This constructor and the cause constructor leave dynamicVector null and status and
     * attemptLeft at 0.
     */
    public GenericResponse(int returnCode) {
        super(returnCode);
    }

    public GenericResponse(int returnCode, int status, byte[] dynamicVector) {
        // Delegates with attemptLeft fixed at 0.
        this(returnCode, status, dynamicVector, 0);
    }

    public GenericResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft) {
        super(returnCode);
        this.status = status;
        // Copied here and again in getDynamicVector, so if copyBytes allocates, neither the
        // caller's input nor any returned array shares storage with the field.
        this.dynamicVector = DigipassCodeCalculator.CodeHelper.copyBytes(dynamicVector);
        this.attemptLeft = attemptLeft;
    }

    public GenericResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * Gets the number of attempts left.
     *
     * @return An <code>int</code> containing the number of attempts left.
     */
    public int getAttemptLeft() {
        return this.attemptLeft;
    }

    /**
     * @return Dynamic Vector.
     */
    public byte[] getDynamicVector() {
        return DigipassCodeCalculator.CodeHelper.copyBytes(this.dynamicVector);
    }

    /**
     * Gets the status.
     *
     * @return An <code>int</code> containing the status.
     */
    public int getStatus() {
        return this.status;
    }

    public void setDynamicVector(byte[] dynamicVector) {
        this.dynamicVector = dynamicVector;
    }
}
