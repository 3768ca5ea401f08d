/*
 * Adds a remaining-attempts count. Only the two-int constructor sets it; the others leave it 0.
 * getMessage returns the superclass message, which is null for the code-only constructors.
 */
package com.cyvevex.digipass.managers.excxeption;

public class VDS_PINException extends VDS_Exception {
    public int remainAttempt;
    public VDS_PINException(){
    }
    public VDS_PINException(int errorCode){
        super(errorCode);
    }
    public VDS_PINException(int errorCode,int attemptsLeft){
        this(errorCode);
        remainAttempt=attemptsLeft;
    }
    public VDS_PINException(String message){
        super(message);
    }
    public int getAttemptsLeft(){
        return remainAttempt;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
