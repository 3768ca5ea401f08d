package com.cyvevex.digipass.sdk.responses;

/**
 * Response holding a generated derivation code.
 */
public class GenerateDerivationCodeResponse extends GenericResponse {

    public String derivationCode;

    /**
     * The one- and two-argument constructors leave derivationCode and dynamicVector null, and
     * status and attemptLeft at 0.
     */
    public GenerateDerivationCodeResponse(int returnCode) {
        super(returnCode);
    }

    public GenerateDerivationCodeResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * Only this constructor sets derivationCode; the dynamic vector is copied through copyBytes in
     * GenericResponse.
     */
    public GenerateDerivationCodeResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft, String derivationCode) {
        super(returnCode, status, dynamicVector, attemptLeft);
        this.derivationCode = derivationCode;
    }

    /**
     * Gets the derivation code.
     *
     * @return A <code>String</code> containing the derivation code.
     */
    public String getDerivationCode() {
        return this.derivationCode;
    }
}
