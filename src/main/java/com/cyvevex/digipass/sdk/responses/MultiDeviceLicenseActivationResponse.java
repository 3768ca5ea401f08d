package com.cyvevex.digipass.sdk.responses;

/**
 * Response of the multi-device license activation, holding the device code.
 */
public class MultiDeviceLicenseActivationResponse extends ActivationResponse {

    public String deviceCode;

    public MultiDeviceLicenseActivationResponse(int returnCode) {
        super(returnCode);
    }

    public MultiDeviceLicenseActivationResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public MultiDeviceLicenseActivationResponse(int returnCode, int status, byte[] staticVector, byte[] dynamicVector, String deviceCode) {
        // Java requires the superclass constructor first, so the static vector is set afterward,
        // through copyBytes; attemptLeft is fixed at 0.
        super(returnCode, status, dynamicVector, 0);
        super.setStaticVector(staticVector);
        this.deviceCode = deviceCode;
    }

    /**
     * Gets the device code.
     *
     * @return A <code>String</code> containing the device code.
     */
    public String getDeviceCode() {
        return this.deviceCode;
    }
}
