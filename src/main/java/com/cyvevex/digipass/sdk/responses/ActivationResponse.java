package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.DigipassCodeCalculator;

/**
 * Response of activation methods.
 */
public class ActivationResponse extends GenericResponse
{
    /**
     * The constructors here leave this null; only setStaticVector or a direct assignment fills it.
     */
    public byte[] staticVector;

    public ActivationResponse(int returnCode)
    {
        super(returnCode);
    }

    public ActivationResponse(int returnCode, Throwable cause)
    {
        super(returnCode, cause);
    }

    /**
     * Constructor.
     *
     * @param returnCode Return code.
     * @param status Status.
     * @param dynamicVector Dynamic vector.
     * @param attemptLeft Number of attempts left.
     */
    public ActivationResponse(int returnCode, int status, byte[] dynamicVector, int attemptLeft)
    {
        super(returnCode, status, dynamicVector, attemptLeft);
    }

    /**
     * @return A <code>byte[]</code> containing a copy of the static vector.
     */
    public byte[] getStaticVector()
    {
        // Returns the result of copyBytes rather than the field, so if copyBytes allocates a new
        // array, a caller's edits leave this response unchanged.
        return DigipassCodeCalculator.CodeHelper.copyBytes(this.staticVector);
    }

    public void setStaticVector(byte[] staticVector)
    {
        this.staticVector = DigipassCodeCalculator.CodeHelper.copyBytes(staticVector);
    }
}
