package com.cyvevex.digipass.sdk.utils.utilities.responses;

/**
 * Base result of an SDK call. returnCode is 0 on success, otherwise an error code. cause is set
 * only by the two-argument constructor; otherwise it stays null.
 */
public class UtilitiesSDKResponse {
	public int returnCode;
	public Throwable cause;

	public UtilitiesSDKResponse(int returnCode) {
		this.returnCode = returnCode;
	}

	public UtilitiesSDKResponse(int returnCode, Throwable cause) {
		this.returnCode = returnCode;
		this.cause = cause;
	}

	/**
	 * @return the cause which caused an exception, if applicable, <code>null</code> otherwise
	 * 
	 */
	public Throwable getCause() {
		return cause;
	}
	
	/**
	 * @return the return code, which is 0 if successful, otherwise is an error code, which can actually be a generic code.
	 * 
	 */
	public int getReturnCode() {
		return returnCode;
	}
}
