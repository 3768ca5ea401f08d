/*
 * Checked exception holding an integer error code and, optionally, a wrapped exception. getCause
 * returns that stored field, which stays null when only a code is given.
 */
package com.cyvevex;

public class VascoException extends Exception
{
    public int errorCode;

    public Exception cause;

    public VascoException(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public VascoException(Exception cause, int errorCode)
    {
        this.cause = cause;
        this.errorCode = errorCode;
    }

    public Exception getCause()
    {
        return cause;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
