package com.cyvevex.digipass.sdk.responses;

/**
 * Response of secure channel message decryption.
 */
public class SecureChannelDecryptionResponse extends DigipassResponse {
    public String messageBody;

    public SecureChannelDecryptionResponse(int returnCode) {
        super(returnCode);
    }

    public SecureChannelDecryptionResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    /**
     * Only this constructor sets messageBody; the other two leave it null, and getMessageBody
     * returns it unchanged.
     */
    public SecureChannelDecryptionResponse(int returnCode, String messageBody) {
        super(returnCode);
        this.messageBody = messageBody;
    }

    /**
     * Gets the body of the message.
     *
     * @return A <code>String</code> containing the body of the message.
     */
    public String getMessageBody() {
        return this.messageBody;
    }
}
