package com.cyvevex.digipass.sdk.responses;

/**
 * Response of methods of the Digipass SDK.
 */
public class DigipassResponse {

    /**
     * Null after the return-code-only constructor; only the two-argument constructor sets it.
     */
    public Throwable cause;
    public int returnCode;

    /**
     * returnCode is the one value every response carries; every subclass constructor ends in one
     * of these two.
     */
    public DigipassResponse(int returnCode) {
        this.returnCode = returnCode;
    }

    public DigipassResponse(int returnCode, Throwable cause) {
        this.returnCode = returnCode;
        this.cause = cause;
    }

    /**
     * Gets the cause of the failure of the request, if any.
     *
     * @return A <code>Throwable</code> containing the cause of the failure of the request, or null if none was set.
     */
    public Throwable getCause() {
        return this.cause;
    }

    /**
     * Gets the return code of the request.
     *
     * @return A <code>int</code> containing the return code.
     */
    public int getReturnCode() {
        return this.returnCode;
    }
}
