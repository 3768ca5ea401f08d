package com.cyvevex.digipass.sdk.responses;

/**
 * Response of generation methods.
 */
public class GenerationResponse extends GenericResponse {

    public String response;
    public String hostCode;

    /**
     * Leaves response and hostCode null; only the six-argument constructor sets them.
     */
    public GenerationResponse(int returnCode) {
        super(returnCode);
    }

    public GenerationResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * Both strings are stored as given, with no null check; the GenericResponse constructor
     * handles status, dynamicVector and attemptLeft.
     */
    public GenerationResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft, String response, String hostCode) {
        super(returnCode, status, dynamicVector, attemptLeft);
        this.response = response;
        this.hostCode = hostCode;
    }

    /**
     * Gets the host code.
     *
     * @return A <code>String</code> containing the host code.
     */
    public String getHostCode() {
        return this.hostCode;
    }

    /**
     * Gets the generated response.
     *
     * @return A <code>String</code> containing the response.
     */
    public String getResponse() {
        return this.response;
    }
}
