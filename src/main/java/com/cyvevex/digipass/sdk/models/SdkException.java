/*
 * Checked exception holding only an integer code; its message stays null.
 */
package com.cyvevex.digipass.sdk.models;

public class SdkException extends Exception {

    public int code;

    public SdkException(int code) {
        this.code = code;
    }
    public int getCode(){
        return code;
    }
}
