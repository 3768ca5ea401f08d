/*
 * Exception thrown by DeviceBindingSDK that carries one of the listed codes and, optionally, a
 * cause.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding;

/**
 * Checked exception that carries a numeric error code:
 * <ul>
 * <li>-4400: internal error, the hash algorithm is not available</li>
 * <li>-4401: the parameters are null</li>
 * <li>-4402: the key alias is null or empty</li>
 * <li>-4403: the context is null</li>
 * <li>-4404: the Android id was asked for but the device has none</li>
 * </ul>
 */
public class DeviceBindingSDKException extends Exception {

    private final int errorCode;

    /**
     * The throwable may be null. In DeviceBindingSDK only -4400 carries one, the
     * NoSuchAlgorithmException.
     */
    public DeviceBindingSDKException(int errorCode, Throwable throwable) {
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
