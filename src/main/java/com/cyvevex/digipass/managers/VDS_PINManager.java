/*
 * Holds a PIN policy block, a 56-byte data vector and the current PIN, and hands PIN checks and
 * changes to DP4Java. The constructor stores the policy first, because setPINValue reads its bytes
 * 23 and 24. It then checks policy bytes 23 to 30 and throws VDS_PINException with a negative code
 * before copying dv. validPIN and setNewPIN pass the policy and dv to dp4, and validPIN reads
 * retry data from dv after that call. weakPINControlEx is a static check that needs no instance
 * state.
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.managers.excxeption.VDS_PINException;
import com.cyvevex.digipass.util.VDS_Utils;
import lombok.SneakyThrows;

public class VDS_PINManager{
    public byte[] pinPolicy= new byte[56];
    public byte[] pinBytes= new byte[11];//pin[0]=len
    public String pin;
    public byte[] dv= new byte[56];

    public DP4Java dp4;

    @SneakyThrows
    public VDS_PINManager(DP4Java dp4,String pinValue,byte[] policy, byte[] dv) {
        super();
        // set policy
        this.dp4=dp4;
        // The caller's array is kept by reference, not copied.
        pinPolicy=policy;
        setPINValue(pinValue);
        /*validations check*/
        int verrno=0;
        int policyByte = pinPolicy[23];
        // Byte 23 must be 0, 1, 2 or 15, else -24; each later check runs only while verrno is
        // still 0, so the first failing byte sets the code.
        verrno= (((policyByte != 1 ? 1 : 0) & (policyByte != 2 ? 1 : 0) & (policyByte != 0 ? 1 : 0) & (policyByte != 15 ? 1 : 0)) != 0) ? -24 : 0;
        if(verrno ==0) {
            // Byte 24, used as the minimum PIN length, must not exceed 15, else -25.
            verrno = (pinPolicy[24]&0xff) < 0 ? -25 : ((pinPolicy[24]&0xff) > 15 ? -25 : 0);
        }
        if(verrno ==0) {
            policyByte = pinPolicy[25]&0xff;
            // Byte 25 must be 0, 1 or 2, else -26.
            verrno= (((policyByte != 0 ? 1 : 0) & (policyByte != 1 ? 1 : 0) & (policyByte != 2 ? 1 : 0)) != 0) ? -26 : 0;
        }
        if(verrno ==0)
            verrno = (pinPolicy[26]&0xff) < 0 ? -27 : ((pinPolicy[26]&0xff) > 15 ? -27 : 0);
        if(verrno ==0)
            verrno = (pinPolicy[27]&0xff) < 0 ? -28 : ((pinPolicy[27]&0xff) > 15 ? -28 : 0);
        if(verrno ==0)
            verrno = (pinPolicy[28]&0xff) < 0 ? -29 : ((pinPolicy[28]&0xFF) > 255 ? -29 : 0);
         if(verrno ==0)
             verrno = ((pinPolicy[29]&0x0F) & 0xff) < 0 ? -30 : (((pinPolicy[29]&0x0F) & 0xff) > 255 ? -30 : 0);
         if(verrno ==0)
             verrno = (((pinPolicy[29]&0xF0)>>4) & 0xff) < 0 ? -33 : (((pinPolicy[29]&0xF0)>>4) & 0xff) > 255 ? -33 : 0;
        if(verrno ==0){
            policyByte = pinPolicy[30]&0xff;
            // Byte 30 must be 0 or 1, else -31.
            verrno= (((policyByte != 0 ? 1 : 0) & (policyByte != 1 ? 1 : 0)) != 0) ? -31 : 0;
        }
        if(verrno < 0)
            throw new VDS_PINException(verrno);
        setDV(dv);

        if(verrno < 0)
            throw new VDS_PINException(verrno);
    }

    public String getPIN(){
        return pin;
    }

    public byte[] getDV(){
        return dv;
    }

    public void setDV(byte[] dv) {
        // Copies into the existing 56-byte array, so a longer dv throws IndexOutOfBoundsException.
        System.arraycopy(dv, 0, this.dv, 0, dv.length);
    }

    public int setNewPIN(String oldp, String newp, byte[] err) {
        byte[] byteOld =VDS_Utils.DigitsToBytesLngIn0(oldp); // SetPin byteVal
        byte[] byteNew = VDS_Utils.DigitsToBytesLngIn0(newp); // newPin byteVal
        return setNewPIN( byteOld,  byteNew,  err) ;
    }

    public int setNewPIN(byte[] oldp, byte[] newp, byte[] err) {
        int ret=0;
        ret = dp4.vdsSetNewPIN(pinPolicy, dv, oldp, newp, err);
        if (ret == 0){
            // Only pinBytes takes the new value; getPIN still returns the earlier string.
            this.pinBytes = newp;
        }
        return ret;
    }


    @SneakyThrows
    public void setPINValue(String pinValue) {
        int errno = 0;
        // With policy byte 23 at 15 and no PIN given, the PIN is the hex text of policy bytes 5,
        // 7, 9, 11, 13 and 15, with no leading zeros, so 0x01 and 0x23 give "1" then "23".
        if((pinValue == null || "".compareTo(pinValue) == 0) && pinPolicy[23] == 15) {
            this.pin = "" + Integer.toHexString(pinPolicy[5]&0xff) + Integer.toHexString(pinPolicy[7]&0xff) +
                    Integer.toHexString(pinPolicy[9]&0xff) + Integer.toHexString(pinPolicy[11]&0xff) +
                    Integer.toHexString(pinPolicy[13]&0xff) + Integer.toHexString(pinPolicy[15]&0xff);
        } else {
            this.pin = pinValue;
        }
        // A null PIN counts as length 0, so it fails whenever the minimum is above 0.
        if((pin == null ? 0 : pin.length()) < pinPolicy[24]) // PIN too short
            errno = -114;
        if(errno < 0)
            throw new VDS_PINException(errno);
         /*SET byte PIN value*/
        this.pinBytes = VDS_Utils.DigitsToBytesLngIn0(pin); // SetPin byteVal
    }

    public VDS_ApplicationError validPIN(byte[] pin) {
        int rc=0;
        int remain=-1;
        // Byte 0 of the stored PIN bytes is compared as its length against the policy minimum,
        // giving -32.
        if(this.pinBytes[0] < (pinPolicy[24]&0xff))
            return new VDS_ApplicationError(-32);
        if(!dp4.vdsPINManagement(pinPolicy,dv,pinBytes,pin)){
            rc = -101;
            // dv[1] after the failed call picks the result. A value of 1 gives -101 with dv[54]
            // tries left. A value of 2 gives -105 with dv[54]. A value of 3 gives -101 with
            // dv[54]+dv[55]. Any other value keeps remain at -1. A success returns code 0 and
            // remain -1.
            switch(dv[1]){
                case 1:
                    remain= dv[54];
                    break;
                case 2:
                    rc=-105;
                    remain = dv[54];
                    break;
                case 3:
                    remain=dv[55]+dv[54];
                    break;
            }
        }
        return new VDS_ApplicationError(rc,remain);
    }

    public static int weakPINControlEx(String old, String newPin) {
        int verrno = -102;
        if(newPin == null || "".compareTo(newPin) == 0)
            return -102;
        int pinLength = newPin.length();
        if(old != null && old.length() == pinLength && old.compareTo(newPin) == 0)
            return -102;
        boolean sequential = VDS_Utils.isDec(newPin);
        byte[] newBytes = newPin.getBytes();

        // Each step is the char-code difference of neighbours. For decimal PINs it wraps into
        // -4..5, so "7890" gives -1, -1, 9 to -1.
        int checkRes[]=new int[pinLength-1];
        for(int i = 0; i < checkRes.length; i++) {
            checkRes[i]= newBytes[i]-newBytes[i + 1];
            if(sequential) {
                if(checkRes[i] > 5) {
                    checkRes[i]= checkRes[i]-10;
                } else if(checkRes[i] <= -5) {
                    checkRes[i] = checkRes[i] + 10;
                }
            }
        }

        // the PIN is weak unless the step between neighbouring digits varies
        boolean stop = false;
        // Returns 0 only if some steps differ. "1357" (all -2) and any PIN of one or two
        // characters stay at -102.
        for(int j = 1; !stop && j < checkRes.length; ++j){
            if(checkRes[j] != checkRes[j - 1]) {
                stop = true;
                verrno = 0;
            }
        }
        return verrno;
    }

    public int weakPINControl(String oldp, String newp) {
        return weakPINControlEx(oldp, newp);
    }
}
