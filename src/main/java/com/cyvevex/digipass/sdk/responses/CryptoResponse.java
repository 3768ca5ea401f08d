/*
 * Carries the return code of a crypto call plus its output bytes; a response built from only a
 * code, or from a code and a cause, leaves outputData null.
 */
package com.cyvevex.digipass.sdk.responses;

/**
 * Response of crypto methods.
 */
public class CryptoResponse extends DigipassResponse {

    public byte[] outputData;

    public CryptoResponse(int returnCode) {
        super(returnCode);
    }

    public CryptoResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public CryptoResponse(int returnCode, byte[] outputData) {
        super(returnCode);
        // Stores the caller's array reference as is, so later changes to that array show through
        // getOutputData.
        this.outputData = outputData;
    }

    /**
     * @return Output Data.
     */
    public byte[] getOutputData() {
        return this.outputData;
    }
}
