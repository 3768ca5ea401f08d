/*
 * Carries an integer error code and an optional cause in public fields; getCause returns that
 * field, not a cause given to the superclass.
 */
package com.cyvevex.digipass.sdk.utils.wbc;

public class WBCSDKException extends Exception{
    public int errorCode;
    public Throwable cause;
    public WBCSDKException(int errorCode){this(errorCode, null);}
    public WBCSDKException(int errorCode, Throwable cause){
        this.cause=cause;
        this.errorCode=errorCode;
    }
    public int getErrorCode(){return this.errorCode;}
    @Override
    public Throwable getCause(){ return this.cause; }
}
