/*
 * Checked exception carrying an integer error code. The int constructor leaves the message null,
 * and the String constructor leaves the code at 0.
 */
package com.cyvevex.digipass.managers.excxeption;

public class VDS_Exception extends Exception {
    public int errorCode;
    public VDS_Exception(){
    }
    public VDS_Exception(int errorCode){
        this.setErrorCode(errorCode);
    }
    public VDS_Exception(String message){
        super(message);
    }
    public int  getErrorCode(){
        return errorCode;
    }
    public void setErrorCode(int errorCode){
         this.errorCode=errorCode;
    }
}
