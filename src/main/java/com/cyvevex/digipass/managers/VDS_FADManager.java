/*
 * Parses the string under "xfad" in a caller's Hashtable and writes the decoded parts back into
 * that same table under new keys. getActivationData picks a type from the string length and cuts
 * out sv_string, sns and acode fields. When alea or chs is given, it runs those fields through a
 * key hashed from them, then checks the type byte inside sv_string and stores the bytes under
 * "sv". The static helpers convert between hex and 20-digit decimal forms. No state is kept
 * between calls.
 */
package com.cyvevex.digipass.managers;

import com.cyvevex.digipass.managers.excxeption.VDS_FADException;
import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Hashtable;

public class VDS_FADManager
{
    
    public VDS_FADManager()
    {
        
    }
    
    public void getActivationData(Hashtable activationData)
        throws VDS_FADException
    {
        int expectedSize = -1, aType = 0;
        String atype_string = "";
        // A missing "xfad" throws NullPointerException here. Lengths other than 146, 166, 142 or
        // 158 throw -20.
        if (((String) activationData.get("xfad")).length() == 146) // CUSTOM BASIC DEC_2
        {
            expectedSize = 146;
            atype_string = "CUSTOM BASIC DEC_2";
        }
        else
        if (((String) activationData.get("xfad")).length() == 166) // CUSTOM HIGH DEC_2
        {
            expectedSize = 162;
            atype_string = "CUSTOM HIGH DEC_2";
        }
        else
        if (((String) activationData.get("xfad")).length() == 142) // CUSTOM BASIC HEX
        {
            expectedSize = 144;
            atype_string = "CUSTOM BASIC HEX";
        }
        else
        if (((String) activationData.get("xfad")).length() == 158)// CUSTOM HIGH HEX
        {
            expectedSize = 160;
            atype_string = "CUSTOM HIGH HEX";
        }
        else
            throw new VDS_FADException(-20);
        // Keys are written as soon as they are known, so a later throw leaves partial entries in
        // the caller's table.
        activationData.put("atype_string", atype_string);
        // For example, length 146 gives 0x40 + 146 = 210 (0xD2): bit 0x02 is set, so blockSize is
        // 10, and bit 0x20 is clear, so there is no acode2. Length 158 gives 224 (0xE0): blockSize
        // is 8 and acode2 is present.
        aType = 0x40 + expectedSize;
        activationData.put("atype_int", new Integer(aType & 0xFF));
        // alea and chs default to empty strings, and together they may not exceed 512 characters.
        if (!activationData.containsKey("alea"))
            activationData.put("alea", "");
        String alea = (String) activationData.get("alea");
        if (!VDS_Utils.isHexa((String) activationData.get("xfad")))
            throw new VDS_FADException(-19);
        if (!activationData.containsKey("chs"))
            activationData.put("chs", "");
        String chs = (String) activationData.get("chs");
        if (alea.length() + chs.length() > 512)
            throw new VDS_FADException(-17);
        byte desKey3[] = VDS_Crypto.VDS_bHash((String) activationData.get("alea") + (String) activationData.get("chs"), VDS_Crypto.SHA_1, 16);
        String full_fad = (String) activationData.get("xfad");
        aType = ((Integer) activationData.get("atype_int")).intValue();
        // The first 112 characters are sv_string and the next 14 are sns. acode1 follows with 16
        // or 20 characters, and acode2 comes right after it when bit 0x20 is set.
        activationData.put("sv_string", full_fad.substring(0, 112));
        if ((aType & 0x40) == 64)
            activationData.put("sns", hexPairsToDecimal(full_fad.substring(112, 126)));
        int aCode_offset = 112 + 14;
        int blockSize = 8;
        if ((aType & 2) == 2)
            blockSize = 10;
        activationData.put("acode1", expandTo20(full_fad.substring(aCode_offset, aCode_offset + blockSize * 2)));
        if ((aType & 0x20) == 32)
            activationData.put("acode2", expandTo20(full_fad.substring(aCode_offset + blockSize * 2, aCode_offset + blockSize * 2 * 2)));
        if ((chs != null && "".compareTo(chs) != 0) || (alea != null && "".compareTo(alea) != 0))
        {
            byte sv[] = VDS_Utils.HexStringToBytes((String) activationData.get("sv_string"));
            byte offset[] = new byte[16];
            byte cyphered[] = new byte[16];
            System.arraycopy(sv, 5, offset, 0, 16);
            // Bytes 5 to 20 of sv go through the cipher in two separate 8-byte halves and are
            // written back in place. The 56 bytes of sv_string cover this range.
            byte sv_inter[] = new byte[8];
            System.arraycopy(sv, 5, sv_inter, 0, 8);
            sv_inter = VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_T, desKey3, sv_inter, null);
            System.arraycopy(sv_inter, 0, cyphered, 0, 8);
            System.arraycopy(sv, 13, sv_inter, 0, 8);
            sv_inter = VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_T, desKey3, sv_inter, null);
            System.arraycopy(sv_inter, 0, cyphered, 8, 8);
            System.arraycopy(cyphered, 0, sv, 5, 16);
            activationData.put("sv_string", VDS_Utils.BytesToHexString(sv));
            activationData.put("acode1", computeDesHash(desKey3, (String) activationData.get("acode1")));
            if (activationData.containsKey("acode2"))
                activationData.put("acode2", computeDesHash(desKey3, (String) activationData.get("acode2")));
            // xerc is optional and is decoded with the same key and type byte.
            if (activationData.containsKey("xerc"))
                activationData.put("erc_hex", decodeErc(desKey3, (String) activationData.get("xerc"), (Integer) activationData.get("atype_int")));
        }
        String sv_string = (String) activationData.get("sv_string");
        int atype_int_fromFAD = ((Integer) activationData.get("atype_int")).intValue();
        // Characters 44 to 46 of sv_string hold a byte that must equal the length-derived type.
        // Bits 0x40, 0x80, 0x10 and 0x20 each have their own error code, and any other difference
        // gives -90.
        int atype_int_fromSVString = 0xFF & VDS_Utils.HexFF_2_Int(sv_string.substring(44, 46));
        if ((atype_int_fromSVString & 0x40) != (atype_int_fromFAD & 0x40))
            throw new VDS_FADException(-91);
        if ((atype_int_fromSVString & 0x80) != (atype_int_fromFAD & 0x80))
            throw new VDS_FADException(-92);
        if ((atype_int_fromSVString & 0x10) != (atype_int_fromFAD & 0x10))
            throw new VDS_FADException(-93);
        if ((atype_int_fromSVString & 0x20) != (atype_int_fromFAD & 0x20))
            throw new VDS_FADException(-94);
        if (atype_int_fromSVString != atype_int_fromFAD)
            throw new VDS_FADException(-90);
        int err = VDS_Utils.isSVCorrect(sv_string);
        if (err < 0)
            throw new VDS_FADException(err);
        else
        {
            activationData.put("sv", VDS_Utils.HexStringToBytes(sv_string));
            return;
        }
    }
    
    /**
     * Converts an optional "erc_dec2" to "erc_hex". A missing or empty value changes nothing, and
     * a non-decimal value throws -9.
     */
    public void getERCHexFromERCDec2(Hashtable activationData)
        throws VDS_FADException
    {
        String erc_dec2 = (String) activationData.get("erc_dec2");
        if (erc_dec2 == null || erc_dec2.length() == 0)
        {
            return;
        }
        if (!VDS_Utils.isDec(erc_dec2))
        {
            throw new VDS_FADException(-9);
        }
        else
        {
            activationData.put("erc_hex", decimalToHex(erc_dec2));
            return;
        }
    }
    
    /**
     * A 20-character input is read as decimal, any other length as hex. The hex cipher result then
     * goes through expandTo20.
     */
    public static String computeDesHash(byte desKey[], String hex)
        throws VDS_FADException
    {
        byte toHash[] = null;
        if (hex != null && hex.length() == 20)
            toHash = VDS_Utils.from_20DEC_2_To_8Bytes(hex);
        else
            toHash = VDS_Utils.HexStringToBytes(hex);
        String res = VDS_Utils.BytesToHexString(VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_T, desKey, toHash, null));
        return expandTo20(res);
    }
    
    /**
     * Expects a length prefix, 64 enciphered characters and one trailing character. When type bit
     * 0x02 is set, the input is first converted with decimalToHex. Empty or non-hex input throws
     * -9, and input shorter than 65 characters fails in substring.
     */
    public static String decodeErc(byte desKey[], String erc, Integer vgDesignProfile)
        throws VDS_FADException
    {
        boolean profile32 = true;
        if ((vgDesignProfile.intValue() & 2) == 2)
            profile32 = false;
        String desOfBlocks = null;
        Integer blocksize = null;
        if (!profile32)
            erc = decimalToHex(erc);
        if (erc.length() != 0 && VDS_Utils.isHexa(erc))
        {
            desOfBlocks = erc.substring(erc.length() - 65, erc.length() - 1);
            desOfBlocks = VDS_Utils.BytesToHexString(VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_T, desKey, VDS_Utils.HexStringToBytes(desOfBlocks), null));
            String lengthDesc = erc.substring(0, erc.length() - 65);
            String dec = lengthDesc;
            int lastIndex = 0;
            // Each prefix hex digit gives the length of the next block taken from the deciphered
            // region. Prefix "48" appends 4 characters and then 8, and the result is the prefix,
            // the blocks and the trailing character.
            for (int i = 0; i < lengthDesc.length(); i++)
            {
                blocksize = new Integer(Integer.parseInt(lengthDesc.charAt(i) + "", 16));
                String block = desOfBlocks.substring(lastIndex, lastIndex + blocksize.intValue());
                dec += block;
                lastIndex += blocksize.intValue();
            }
            
            dec += erc.charAt(erc.length() - 1);
            return dec;
        }
        else
        {
            throw new VDS_FADException(-9);
        }
    }
    
    /**
     * The first 16 hex characters become two zero-padded 10-digit numbers, so "000000FF00000001"
     * gives "00000002550000000001". Null or 20-character input is returned unchanged.
     */
    public static String expandTo20(String hex)
    {
        String decHigh = null;
        String decLow = null;
        if (hex != null && hex.length() != 20)
        {
            decHigh = Long.parseLong(hex.substring(0, 8), 16) + "";
            for (; decHigh.length() < 10; decHigh = "0" + decHigh);
            decLow = Long.parseLong(hex.substring(8, 8 + 8), 16) + "";
            for (; decLow.length() < 10; decLow = "0" + decLow);
            hex = decHigh + decLow;
        }
        return hex;
    }
    
    /**
     * Decimal values of the 7 pairs are appended without padding, so values 5 and 12 append as
     * "512".
     */
    public static String hexPairsToDecimal(String hex) {
        String res = "";
        for (int i = 0; i < 7; i++) {
            int n = VDS_Utils.HexFF_2_Int(hex.substring(2 * i, 2 * i + 2));
            res += Integer.toString(n);
        }
        return res;
    }
    
    /**
     * Ten-digit groups taken from the right become 8-character hex, and a shorter leading group is
     * left unpadded. "120000000255" gives "C" + "000000FF".
     */
    public static String decimalToHex(String dec)
    {
        String result = "";
        String temp = "";
        for (int i = 0; i < dec.length() / 10; i++)
        {
            temp = toHexString(Long.parseLong(dec.substring(dec.length() - 10 * (i + 1), dec.length() - 10 * (i + 1) + 10)));
            for (; temp.length() < 8; temp = "0" + temp);
            temp += result;
            result = temp;
        }
        
        if (dec.length() % 10 != 0)
        {
            temp = toHexString(Long.parseLong(dec.substring(0, dec.length() % 10)));
            temp += result;
            result = temp;
        }
        
        return result;
    }
    
    // Upper-case hexadecimal form of the value, treated as unsigned.
    public static String toHexString(long i)
    {
        // Digits fill the buffer from its end four bits at a time. The unsigned shift stops
        // negative values after 16 digits, and the do-while makes zero yield "0".
        char buf[] = new char[64];
        int charPos = 64;
        char digits[] = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
            'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
            'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z'
        };
        do
            buf[--charPos] = digits[(int) i & 0xf];
        while ((i >>>= 4) != 0L);
        return new String(buf, charPos, 64 - charPos);
    }
    
}
