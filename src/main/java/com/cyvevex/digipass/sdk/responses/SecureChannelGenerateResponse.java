/*
 * Wraps the return code of secure channel message generation together with the generated
 * SecureChannelMessage; only the two-argument constructor sets the message, so responses built
 * from a code alone or a code and cause return null from getSecureChannelMessage.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.models.SecureChannelMessage;

/**
 * Response of secure channel message generation.
 */
public class SecureChannelGenerateResponse extends DigipassResponse {

    public SecureChannelMessage secureChannelMessage;

    public SecureChannelGenerateResponse(int returnCode) {
        super(returnCode);
    }

    public SecureChannelGenerateResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public SecureChannelGenerateResponse(int returnCode, SecureChannelMessage secureChannelMessage) {
        super(returnCode);
        // Keeps the message reference itself, without copying it.
        this.secureChannelMessage = secureChannelMessage;
    }

    /**
     * @return a <code>SecureChannelMessage</code> containing the generated message.
     */
    public SecureChannelMessage getSecureChannelMessage() {
        return this.secureChannelMessage;
    }
}
