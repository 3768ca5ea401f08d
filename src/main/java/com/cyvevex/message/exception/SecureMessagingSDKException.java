/*
 * Carries a numeric SDK error code and an optional cause in public, settable fields;
 * getErrorMessage renders only the code, so code -4841 gives "Error: -4841".
 */
package com.cyvevex.message.exception;

public class SecureMessagingSDKException extends Exception {
    public int errorCode;
    /**
     * Kept here rather than passed to Exception, so getCause and setCause read and write this
     * field, and getMessage stays null.
     */
    public Throwable cause;

    public SecureMessagingSDKException(int errorCode) {
        this(errorCode, null);
    }

    public SecureMessagingSDKException(int errorCode, Throwable cause) {
        this.errorCode = errorCode;
        this.cause = cause;
    }

    /**
     * @return the cause
     */
    @Override
    public Throwable getCause() {
        return cause;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        StringBuilder msg = new StringBuilder("Error: ");
        msg.append(errorCode);

        return msg.toString();
    }

    /**
     * @param cause the cause to set
     */
    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
