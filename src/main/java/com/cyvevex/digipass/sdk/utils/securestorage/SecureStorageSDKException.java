package com.cyvevex.digipass.sdk.utils.securestorage;

/**
 * Checked exception that carries a numeric error code; the cause may be null when only a code is
 * given.
 */
public class SecureStorageSDKException extends Exception {

    public int errorCode;

    public SecureStorageSDKException(int errorCode) {
        this(errorCode, null);
    }

    public SecureStorageSDKException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }


    /**
     * Returns the specific error code.
     *
     * @return a numeric identification of the error.
     */
    public int getErrorCode() {return errorCode;}
}
