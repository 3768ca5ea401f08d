/*
 * Holds the return code of an application management call and, when supplied, its dynamic vector;
 * the code-only and cause constructors leave the vector null.
 */
package com.cyvevex.digipass.sdk.responses;

import com.cyvevex.digipass.sdk.obfuscated.DigipassCodeCalculator;

/**
 * Response of application management methods.
 */
public class ManageApplicationResponse extends DigipassResponse {

    public byte[] dynamicVector;

    public ManageApplicationResponse(int returnCode) {
        super(returnCode);
    }

    public ManageApplicationResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public ManageApplicationResponse(int returnCode, byte[] dynamicVector) {
        super(returnCode);
        // Both storing and reading pass the vector through CodeHelper.copyBytes, the same way
        // GenericResponse handles its dynamic vector.
        this.dynamicVector = DigipassCodeCalculator.CodeHelper.copyBytes(dynamicVector);
    }

    /**
     * @return Dynamic Vector.
     */
    public byte[] getDynamicVector() {
        return DigipassCodeCalculator.CodeHelper.copyBytes(this.dynamicVector);
    }
}
