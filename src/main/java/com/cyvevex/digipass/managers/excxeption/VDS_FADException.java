/*
 * Adds no state of its own; the error code goes unchanged to VDS_Exception.
 */
package com.cyvevex.digipass.managers.excxeption;

/**
 * Thrown while reading an activation file; errorCode tells what is wrong.
 */
public class VDS_FADException extends VDS_Exception {
    public VDS_FADException(int errorCode){
        super(errorCode);
    }
}
