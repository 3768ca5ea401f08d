/*
 * Pairs an error code with either an attempts count or a DigipassOutput, with SUCCESS as zero.
 * attemptsLeft stays zero unless the two-argument constructor sets it.
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DigipassOutput;

public class VDS_ApplicationError
{
    
    public static final int SUCCESS = 0;
    
    public int errorCode, attemptsLeft;
    public DigipassOutput output;
    
    public VDS_ApplicationError(int errCode)
    {
        this.errorCode = errCode;
    }
    
    public VDS_ApplicationError(int errCode, int attemptsLeft)
    {
        this.errorCode = errCode;
        this.attemptsLeft = attemptsLeft;
    }
    
    public VDS_ApplicationError(DigipassOutput output)
    {
        // A non-zero output code is copied but the output itself is dropped, so getOutput returns
        // null. A zero code keeps the output. A null argument throws NullPointerException here.
        if(output.getErrorCode() != SUCCESS) {
            this.errorCode = output.getErrorCode();
        } else {
            this.output = output;
            errorCode = SUCCESS;
        }
    }
    
    public int getAttemptsLeft()
    {
        return attemptsLeft;
    }
    
    public int getErrorCode()
    {
        return errorCode;
    }
    
    public DigipassOutput getOutput()
    {
        return output;
    }
    
    public void setOutput(DigipassOutput output)
    {
        this.output = output;
    }
    
}
