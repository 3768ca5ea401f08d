/*
 * Adds an optional message to the coded exception. getMessage returns only this field, so it is
 * null unless the constructor taking a message string set it.
 */
package com.cyvevex;

public class VascoMessageException extends VascoException
{
    public String message;

    public VascoMessageException(int errorCode)
    {
        super(errorCode);
    }

    public VascoMessageException(int errorCode, String message)
    {
        super(errorCode);
        this.message = message;
    }

    public VascoMessageException(Exception cause, int errorCode)
    {
        super(cause, errorCode);
    }

    public String getMessage()
    {
        return message;
    }
}
