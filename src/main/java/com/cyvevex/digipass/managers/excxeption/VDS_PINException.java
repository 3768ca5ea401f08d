package com.cyvevex.digipass.managers.excxeption;

/**
 * remainAttempt stays 0 unless passed in; the int constructors leave getMessage null.
 */
public class VDS_PINException extends VDS_Exception {
    public int remainAttempt;
    public VDS_PINException(){
    }
    public VDS_PINException(int a){
        super(a);
    }
    public VDS_PINException(int a,int r){
        this(a);
        remainAttempt=r;
    }
    public VDS_PINException(String s){
        super(s);
    }
    public int getAttemptsLeft(){
        return remainAttempt;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
