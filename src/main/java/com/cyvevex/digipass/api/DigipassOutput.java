/*
 * Result holder that each constructor fills in differently: an error code alone, a response with
 * rhc, or an info Hashtable. errorCode defaults to zero, so the last two forms carry a zero code,
 * and fields the chosen constructor skips stay null.
 */
package com.cyvevex.digipass.api;

import java.util.Hashtable;

public class DigipassOutput
{
    
    public String dpResponse, rhc;

    public int errorCode = 0;
    
    public Hashtable info;

    public DigipassOutput(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public DigipassOutput(String dpResponse, String rhc)
    {
        this.dpResponse = dpResponse;
        this.rhc = rhc;
    }

    public DigipassOutput(Hashtable info)
    {
        this.info = info;
    }

    public String getDpResponse()
    {
        return dpResponse;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public Hashtable getInfo()
    {
        return info;
    }

    public String getRhc()
    {
        return rhc;
    }

    public void setInfo(Hashtable info)
    {
        this.info = info;
    }
    
}
