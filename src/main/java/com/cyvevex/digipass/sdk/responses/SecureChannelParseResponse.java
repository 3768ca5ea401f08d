package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;

/**
 * Response of secure channel message parsing.
 */
public class SecureChannelParseResponse extends DigipassResponse {

    public SecureChannelMessage message;

    public SecureChannelParseResponse(int returnCode) {
        super(returnCode);
    }

    public SecureChannelParseResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * Only this constructor sets message, and it is kept by reference; after the other two
     * constructors, getMessage returns null.
     */
    public SecureChannelParseResponse(int returnCode, SecureChannelMessage message) {
        super(returnCode);
        this.message = message;
    }

    /**
     * Gets the message parsed.
     *
     * @return A <code>SecureChannelMessage</code> containing the message parsed.
     */
    public SecureChannelMessage getMessage() {
        return this.message;
    }
}
