/*
 * Checked exception carrying a numeric SDK error code. blockCipher and encryptOrDecrypt throw it
 * with -4299 and the underlying library exception as its cause.
 */
package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * Thrown when an error occurred during the execution of the SDK functions.
 */
public class UtilitiesSDKException extends Exception {
	public int returnErrorCode;

	public UtilitiesSDKException(int errorCode) {
		this.returnErrorCode = errorCode;
	}

	public UtilitiesSDKException(int errorCode ,Throwable cause) {
		super(cause);
		this.returnErrorCode = errorCode;
	}

	public int getReturnErrorCode() {
    	return this.returnErrorCode;
	}
}
