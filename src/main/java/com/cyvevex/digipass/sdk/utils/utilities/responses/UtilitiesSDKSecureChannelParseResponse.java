package com.cyvevex.digipass.sdk.utils.utilities.responses;

import com.cyvevex.digipass.sdk.utils.utilities.sc.UtilitiesSDKSecureChannelMessage;

/**
 * Result of parsing. message is set only by the (int, UtilitiesSDKSecureChannelMessage)
 * constructor. Failure results carry a null message, and a cause only when built with a Throwable.
 */
public class UtilitiesSDKSecureChannelParseResponse extends UtilitiesSDKResponse {

	public UtilitiesSDKSecureChannelMessage message;

	/**
	 * Constructor
	 * 
	 * @param returnCode the return code
	 */
	public UtilitiesSDKSecureChannelParseResponse(int returnCode) {
		super(returnCode);
	}

	/**
	 * Constructor
	 * 
	 * @param returnCode the return code
	 * @param cause the cause which caused an exception
	 */
	public UtilitiesSDKSecureChannelParseResponse(int returnCode, Throwable cause) {
		super(returnCode, cause);
	}

	/**
	 * Constructor
	 * 
	 * @param returnCode the return code
	 * @param message the secure channel message
	 */
	public UtilitiesSDKSecureChannelParseResponse(int returnCode, UtilitiesSDKSecureChannelMessage message) {
		super(returnCode);
		this.message = message;
	}
	
	/**
	 * @return The parsed secure channel message.
	 */
	public UtilitiesSDKSecureChannelMessage getMessage() {
		return message;
	}
}
