/*
 * Carries the outcome of one crypto call as a numeric code plus optional output bytes. hash, hmac,
 * generateRandom and hashData build it with code 0 and the result on success. On failure they use
 * the one-argument constructor, which gives a negative code and null output, so callers must test
 * the code before reading the data.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * 
 * The <code>UtilitiesSDKCryptoResponse</code> class represents a response from a cryptographic method.<br>
 * It contains a returnCode which can be used to understand a a generated errors.<br>
 * It contains an output data which is the result of running the cryptographic method.
 * It will only be available if no error occurred. <br>
 * If an error occurs, its returnCode field will receive an error code and the outputData field will be null. 
 *
 */
public class UtilitiesSDKCryptoResponse {
    
	public int returnCode;
    
	public byte[] outputData;
    
    public UtilitiesSDKCryptoResponse(int returnErrorCode) {
        this(returnErrorCode, null);
    }

    
    /**
     * Stores the array reference given, without copying it.
     */
    public UtilitiesSDKCryptoResponse(int returnErrorCode, byte[] outputData) {
        this.returnCode = returnErrorCode;
        this.outputData = outputData;
    }

    /**
     * Gets the data outputed by the cryptographic method use. 
     * @return The output data which is the result of running the cryptographic method. 
     * It will only be available if no error occurred
     */
    public byte[] getOutputData() {
        // Returns the stored array itself, so changes made by the caller also change this
        // response.
        return (outputData);
    }
    
    /**
     * Gets the return code of the cryptographic method performed. 
     * @return The return code which can be used to understand a a generated errors
     */
    public int getReturnCode(){
    	return returnCode;
    }
}
