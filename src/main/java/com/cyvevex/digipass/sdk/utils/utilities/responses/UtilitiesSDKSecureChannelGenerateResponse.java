package com.cyvevex.digipass.sdk.utils.utilities.responses;

/**
 * Result of generation. message is set only by the (int, String) constructor. The failure
 * constructors leave it null, and only the Throwable one sets a cause.
 */
public class UtilitiesSDKSecureChannelGenerateResponse extends UtilitiesSDKResponse {

	public String message;

	/**
	 * Constructor
	 * 
	 * @param returnCode the return code
	 */
	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode) {
		super(returnCode);
	}

	/**
	 * Constructor
	 * 
	 * @param returnCode the return code
	 * @param message the secure channel message
	 */
	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode, String message) {
		super(returnCode);
		this.message = message;
	}

	/**
	 * Constructor
	 * 
	 * @param returnCode the return code
	 * @param cause the cause which caused an exception
	 */
	public UtilitiesSDKSecureChannelGenerateResponse(int returnCode, Throwable cause) {
		super(returnCode, cause);
	}

	/**
	 * @return the generated message if this operation succeeded.
	 */
	public String getMessage() {
		return message;
	}

}
