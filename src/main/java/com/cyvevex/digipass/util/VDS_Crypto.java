/*
 * Static cryptographic helpers built on Bouncy Castle, with no state. They cover modulo-255 byte
 * checksums, truncated MD5, SHA-1 and SHA-256 digests, and a Luhn-style digit sum. They also run
 * DES, 3DES and AES in ECB or CBC mode. encrypt and decrypt check the mechanism, key and data
 * sizes with checkArgs before runCipher builds the engine. vdsDESCipher picks the mechanism and
 * direction from a code type and calls runCipher directly. calc_HQAi_Chk and deriveMKInSV combine
 * the hash and checksum helpers into fixed-layout outputs.
 */
package com.cyvevex.digipass.util;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class VDS_Crypto {

    /**
     * Code types read by vdsDESCipher: ENCR_S and DECR_S select single DES, and every other value
     * selects 3DES.
     */
    public static final byte ENCR_S    = (byte)0x00;
    public static final byte DECR_S    = (byte)0x01;
    public static final byte ENCR_T    = (byte)0x08;
    public static final byte DECR_T    = (byte)0x09;

    public static final short MD5         = 0x0003 ;
    public static final short SHA_1       = 0x0004 ;
    public static final short SHA_256     = 0x0005 ;


    /*
    * Cipher mechanisms
    */
    public static final byte DES_ECB      = 0x10 ;
    /**
     * checkArgs accepts only these six codes. runCipher treats the three CBC codes as CBC and runs
     * AES for every code that is not one of the DES or 3DES ones.
     */
    public static final byte DES_CBC      = 0x11 ;
    public static final byte DES3_ECB     = 0x12 ;
    public static final byte DES3_CBC     = 0x13 ;
    public static final byte AES_ECB      = 0x14 ;
    public static final byte AES_CBC      = 0x15 ;

    /** Returns the sum of all converted bytes of the string modulo 255 */
    public static byte VDS_Checksum(String pszString){
        byte[] SCpszString = VDS_Utils.DigitsToBytesVC(pszString, pszString.length());

        // Compute checksum
        byte checksum = 0;
        // Bytes are added unsigned and reduced after each step, so 0x80 and 0x90 give 272 % 255 =
        // 17, and a running total of exactly 255 becomes 0.
        for (int i_T = 0; i_T < SCpszString.length; i_T++)
            checksum = (byte)(((checksum & 0xff) + (SCpszString[i_T] & 0xff)) % 0xFF);

        // Result
        return checksum;
    }


    /** Returns the sum of the first StringLen converted bytes of the string modulo 255 */
    public static byte VDS_Checksum(String pszString, int StringLen){
        byte[] SCpszString = VDS_Utils.DigitsToBytesVC(pszString, pszString.length());

        // Compute checksum
        byte checksum = 0;
        // StringLen must not exceed the converted array's length, or indexing throws
        // ArrayIndexOutOfBoundsException.
        for (int SCi_T = 0; SCi_T < StringLen; SCi_T++)
            checksum = (byte)(((checksum & 0xff) + (SCpszString[SCi_T] & 0xff)) % 0xFF);

        // Result
        return checksum;
    }


    /** Returns the sum of the first to_sum bytes of the array modulo 255 */
    public static byte VDS_Checksum(byte[] SCpbString, int to_sum){

        // Compute checksum
        int checksum = 0;
        // Same reduction with an int accumulator; a to_sum of 0 returns 0.
        for(int i_T = 0; i_T < to_sum; i_T++)
            checksum = (checksum + (SCpbString[i_T] & 0xFF)) % 0xFF;

        // Result
        return (byte)checksum;
    }


    /** Returns the first iNbOutputByte bytes of the digest of the string */
    public static byte[] VDS_bHash(String pszStringBuff, int iHashMethod, int iNbOutputByte){
        // getBytes uses the platform default charset, so non-ASCII input can hash differently on
        // different platforms.
        return VDS_Crypto.VDS_bHash(pszStringBuff.getBytes(), iHashMethod, iNbOutputByte);
    }

    /** Returns the first iNbOutputByte bytes of the digest of the array; unknown methods use SHA-1 */
    public static byte[] VDS_bHash(byte[] pszStringBuff, int iHashMethod, int iNbOutputByte){
        byte[] bOut = new byte[iNbOutputByte] ;
        Digest mDigest;
        switch (iHashMethod) {
            case VDS_Crypto.SHA_1 :
                mDigest = new SHA1Digest();
                break;
            case VDS_Crypto.MD5 :
                mDigest = new MD5Digest();
                break ;
            case VDS_Crypto.SHA_256 :
                mDigest = new SHA256Digest() ;
                break ;
            default :
                mDigest = new SHA1Digest();
                break;
        }
        byte[] result = new byte[mDigest.getDigestSize()] ;
        mDigest.update(pszStringBuff, 0, pszStringBuff.length);
        mDigest.doFinal(result, 0);
        // iNbOutputByte must not exceed the digest size (16 for MD5, 20 for SHA-1, 32 for
        // SHA-256), or arraycopy throws.
        System.arraycopy(result, 0, bOut, 0, iNbOutputByte) ;
        return bOut ;
    }

    /** Returns the first iNbOutputByte hex chars of the digest of the string */
    public static String VDS_szHash(String pszStringBuff, int iHashMethod, int iNbOutputByte){
        // Hashes iNbOutputByte / 2 bytes, so an odd count such as 9 takes 4 digest bytes.
        return VDS_Utils.BytesToHexString( VDS_Crypto.VDS_bHash(pszStringBuff, iHashMethod, iNbOutputByte/2));
    }

    /*
    * Decimal string of the absolute hash code of the converted input, cut to iMaxOutputLength chars
    */
    public static String sz_HashMe(String szStringToBeHashed, int iMaxOutputLength) {
        int OldMIsLicensedHash = VDS_Utils.BytesToHexString_LngIn0(VDS_Utils.DigitsToBytesArrayLngIn0(szStringToBeHashed)).hashCode();
        // Integer.MIN_VALUE stays negative when negated, so that one hash value gives a string
        // starting with '-'.
        if(OldMIsLicensedHash < 0)
            OldMIsLicensedHash = -OldMIsLicensedHash;
        String szRetval = Integer.toString(OldMIsLicensedHash);
        // Truncation keeps the leading digits; shorter strings are returned whole.
        if(szRetval.length() > iMaxOutputLength)
            szRetval = szRetval.substring(0, iMaxOutputLength);
        return szRetval ;
    }


    /*
    * Returns the Luhn digit sum modulo 32
    */
    public static int calcLUHNCheckSum(String szNbrIn)
    {
        int i, nLenNbr, nSum, iMul = 1, nx;
        nLenNbr = szNbrIn.length();
        byte[] bNbrIn = VDS_Utils.DigitsToBytesLngIn0(szNbrIn);
        nSum = 0;
        // Element 0 gives how many digits to read, starting at element 1, each taken as a
        // character. The first, third and later odd-placed digits are doubled, with 9 subtracted
        // when the result is above 9. Example: digits 1, 2 give 2 + 2 = 4, and digits 7, 5 give 14
        // - 9 + 5 = 10, before the % 32.
        for (i=1; i<=bNbrIn[0]; i++)
        {
            nx = bNbrIn[i] - '0';
            if (iMul > 0) {
                nx = nx * 2;
                if (nx > 9) nx -= 9;
            }
            nSum += nx;
            iMul = iMul ^ 1;
        }
        nSum = (nSum % 32);
        return nSum;
    }

    /*
    * Returns the first 16 bytes of a SHA-1 hash followed by their checksum
    */
    public static byte[] calc_HQAi_Chk(int iAppli, String szSNumber, String szEventMask) {
        int iLenBfr = 17;
        byte[] bHQAi = new byte[iLenBfr] ;
        // The hashed text is iAppli in decimal, then the serial number, then the event mask,
        // joined with no separators.
        StringBuilder zBCHashBfrIn = new StringBuilder();
        zBCHashBfrIn.append(iAppli);
        zBCHashBfrIn.append(szSNumber);
        zBCHashBfrIn.append(szEventMask);
        byte[] bHash = VDS_bHash(zBCHashBfrIn.toString(), VDS_Crypto.SHA_1, 20);
        System.arraycopy(bHash, 0, bHQAi, 0, 16);

        // Byte 16 is the modulo-255 checksum of bytes 0 to 15 just copied.
        bHQAi[16] = VDS_Checksum(bHQAi, 16);

        return bHQAi ;
    }





    /*
    * Parameter checks before cipher calls
    * Throws IllegalArgumentException if the mechanism, key or data is not valid
    */
    public static void checkArgs(byte mechanism, byte[] pbKey, byte[] data)
    {
        switch(mechanism)
        {
            case VDS_Crypto.DES_ECB :
            case VDS_Crypto.DES_CBC :
                if(pbKey == null || pbKey.length != 8)
                    throw new IllegalArgumentException("Cipher key must be 8 bytes array for DES cipher");
                // An empty array passes, since 0 % 8 is 0, and runCipher then returns an empty
                // array.
                if(data == null || data.length%8 != 0)
                    throw new IllegalArgumentException("Array to process must be 8 bytes multiple for 3DES cipher");
                break;
            case VDS_Crypto.DES3_ECB :
            case VDS_Crypto.DES3_CBC :
                // && binds tighter than ||, so this rejects null or any length other than 16 or
                // 24.
                if(pbKey == null || pbKey.length != 16 && pbKey.length != 24)
                    throw new IllegalArgumentException("Cipher key must be 16/24 bytes array for 3DES cipher");
                if(data == null || data.length%8 != 0)
                    throw new IllegalArgumentException("Array to process must be 8 bytes multiple for 3DES cipher");
                break;
            case VDS_Crypto.AES_ECB :
            case VDS_Crypto.AES_CBC :
                if(pbKey == null || pbKey.length != 16 && pbKey.length != 24 && pbKey.length != 32)
                    throw new IllegalArgumentException("Cipher key must be 16/24/32 bytes array for AES cipher");
                if(data == null || data.length%16 != 0)
                    throw new IllegalArgumentException("Array to process must be 16 bytes multiple for AES cipher");
                break;
            default :
                throw new IllegalArgumentException("Mechanism not managed, use DES_ECB, DES_CBC, DES3_ECB, DES3_CBC, AES_ECB or AES_CBC");
        }
    }


    //key : cipher key, data : input data, encrypt : true=>encrypt, false=>decrypt
    public static byte[] runCipher(boolean encrypt, byte mechanism, byte[] pbKey, byte[] IV, byte[] data)
    {
        //Check CBC mode
        boolean cbcMode = (mechanism == VDS_Crypto.DES_CBC || mechanism == VDS_Crypto.DES3_CBC || mechanism == VDS_Crypto.AES_CBC);

        //Initialize output for fixed length
        int length = data.length;
        // The output has the input's length because no padding is added, so the input must be a
        // multiple of the block size; runCipher itself does not check this.
        byte[] out = new byte[length];

        //Initialize cipher according to mechanism
        BlockCipher cipher = null;
        switch (mechanism)
        {
            case VDS_Crypto.DES_ECB :
            case VDS_Crypto.DES_CBC :
                cipher = new DESEngine();
                break;
            case VDS_Crypto.DES3_ECB :
            case VDS_Crypto.DES3_CBC :
                cipher = new DESedeEngine();
                break;
            default : //AES
                cipher = new AESEngine();
                break;
        }

        //Initialize cipher to right key
        CipherParameters params = null;
        KeyParameter keyParams = new KeyParameter(pbKey);
        params = keyParams;
        // With an IV, the key is wrapped in ParametersWithIV; without one, only the key is passed
        // to init.
        if(IV != null) {
            params = new ParametersWithIV(keyParams, IV);
        }

        if(!cbcMode){
            BufferedBlockCipher inCipher = new BufferedBlockCipher(cipher);
            inCipher.init(encrypt, params);
            int processed = inCipher.processBytes(data, 0, data.length, out, 0);
            // flush the block still held in the buffer
            try {
                inCipher.doFinal(out, processed);
            } catch (InvalidCipherTextException e) {
                // The checked exception is rethrown unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        } else {
            CBCBlockCipher inCipher = new CBCBlockCipher(cipher);
            inCipher.init(encrypt, params);
            int i = 0;
            while(i < length) {
                // processBlock returns the block size, 8 for DES and 3DES or 16 for AES, so i
                // steps through the array one block at a time.
                i += inCipher.processBlock(data, i, out, i);
            }
        }

        return out;
    }

    /*
    * Encrypt data with DES/3DES/AES in ECB or CBC mode
    */
    public static byte[] encrypt(byte mechanism, byte[] cipherKey, byte[] IV, byte[] data){
        // Validation runs before any engine is built, so a bad mechanism or size fails with
        // IllegalArgumentException.
        checkArgs(mechanism, cipherKey, data);
        return runCipher(true, mechanism, cipherKey, IV, data);
    }

    /*
    * Decrypt data with DES/3DES/AES in ECB or CBC mode
    * Key must be 8 bytes for DES, 16 or 24 bytes for 3DES, 16, 24 or 32 bytes for AES
    * Data to decrypt must be a multiple of 8 bytes for DES or 3DES and of 16 bytes for AES
    */
    public static byte[] decrypt(byte mechanism, byte[] cipherKey, byte[] IV, byte[] data){
        checkArgs(mechanism, cipherKey, data);
        return runCipher(false, mechanism, cipherKey, IV, data);
    }

    /*
    * Writes 8 odd-parity bytes of the SHA-256 hash of szSVInfosForMKPosDer into pbMK at offsets 5 to 12
    */
    public static byte[] deriveMKInSV (byte[] pbMK, String szSVInfosForMKPosDer) {
        // Only 8 of the 32 SHA-256 bytes are kept, and setOddParity changes just the lowest bit of
        // each byte.
        byte[] SCbDESKey = VDS_Crypto.VDS_bHash(szSVInfosForMKPosDer, VDS_Crypto.SHA_256, 8);
        // Transform key in odd parity
        DESParameters.setOddParity(SCbDESKey);
        // pbMK is changed in place and must be at least 13 bytes long; the array returned is that
        // same object.
        System.arraycopy(SCbDESKey, 0, pbMK, 5, 8);

        return pbMK;
    }


    /*
    * DES-CBC with the first 8 key bytes for ENCR_S and DECR_S, 3DES-CBC otherwise
    * Only ENCR_S and ENCR_T encrypt, every other code type decrypts
    */
    public static byte[] vdsDESCipher(byte icCodeType, byte[] cipherKey, byte[] data, byte[] IV) {
        byte[] desKey;
        boolean bSCEncryption = true;
        byte mechanism = VDS_Crypto.DES3_CBC;

        switch(icCodeType) {
            case VDS_Crypto.ENCR_S:
                mechanism = VDS_Crypto.DES_CBC;
                bSCEncryption = true;
                break;
            case VDS_Crypto.DECR_S:
                mechanism = VDS_Crypto.DES_CBC;
                bSCEncryption = false;
                break;
            case VDS_Crypto.ENCR_T:
                bSCEncryption = true;
                break;
            default:
                bSCEncryption = false;
                break;
        }

        // For the S types a longer key is cut to its first 8 bytes, so it must have at least 8;
        // all other types pass the key whole to 3DES.
        if((icCodeType==VDS_Crypto.ENCR_S || icCodeType==VDS_Crypto.DECR_S)&&(cipherKey.length!=8)) {
            desKey = new byte[8];
            System.arraycopy(cipherKey, 0, desKey, 0, 8);
        } else {
            desKey = cipherKey;
        }

        // Unlike encrypt and decrypt, this calls runCipher without checkArgs, so no size check
        // runs first.
        return runCipher(bSCEncryption, mechanism, desKey, IV, data);
    }

}
