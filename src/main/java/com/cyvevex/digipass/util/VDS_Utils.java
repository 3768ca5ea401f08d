package com.cyvevex.digipass.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class VDS_Utils
{

  public static final String DGP_NEW_TRANSF_TABLE = "92825523907122633725FEFFFAFBFCFD59530644797588136436EFEAEBECEDEE34463521572720657703DADBDCDDDEDF10788149840132961102CBCCCDCECFCA04240054457287097383BCBDBEBFBABB76981242383394059186ADAEAFAAABAC283968471556601799079E9F9A9B9C9D261850749389706131588F8A8B8C8D8E166930084385676295487A7B7C7D7E7F526614291997514080416B6C6D6E6F6AE5F4A3B2C1D0E9F8A7B65C5D5E5F5A5BF5A4B3C2D1E0F9A8B7C64D4E4F4A4B4CA5B4C3D2E1F0A9B8C7D63E3F3A3B3C3DB5C4D3E2F1A0B9C8D7E62F2A2B2C2D2EC5D4E3F2A1B0C9D8E7F61A1B1C1D1E1FD5E4F3A2B1C0D9E8F7A60B0C0D0E0F0A";
  
  /**
   * ASCII stored 0-F to Hex
   * 
   * @param b
   * @return
   */
  public static byte AsciiToHex_F(byte b) 
  {
    // '0' to '9' give 0 to 9 and 'A' to 'F' give 10 to 15. 'A' is 0x41, minus 0x30 is 17, and
    // minus 7 is 10.
    byte tmp = (byte) (b - (byte) 0x30);
    tmp = (tmp <= 9 ? tmp : (byte) (tmp - 0x7));
    return tmp;
  }

  public static String Byte2Hex(byte octet)
  {
    // There is no leading zero, unlike BytesToHexString: 5 gives "0x5", and (byte) 0xAB gives
    // "0xAB".
    return "0x" + Integer.toHexString(octet & 0xff).toUpperCase();
  }

  /**
   * Conversion of Bytes to Digits
   * 
   * @param Digits
   *          in format Lenght in bytes[0]
   * @return String
   */
  public static String BytesLngIn0ToDigitsNoLng(byte[] Digits)
  {

    // Digits[0] is read as unsigned, 0 to 255. trim drops zero bytes and spaces at both ends.
    return new String(Digits, 1, (Digits[0] & 0xFF)).trim();
  }

  /**
   * Conversion of Bytes HEX to Bytes ascii
   * 
   * @param Buff
   *          Bytes in Hex chain
   * @param length
   *          length of the Buff
   * @return Bytes Ascii info
   */
  public static byte[] BytesToAscii(byte[] Buff, int length)
  {
    byte NewBuff[] = new byte[length * 2];

    int j = 0;
    for (int i = 0; i < length; i++, j += 2)
    {
      // The high nibble goes first, so 0x3C gives '3' then 'C'. The result is twice as long as
      // length.
      NewBuff[j + 1] = (byte) (Buff[i] & 0xf);
      NewBuff[j] = (byte) ((Buff[i] >> 4) & 0xf);
    }

    for (int i = 0; i < NewBuff.length; i++)
    {
      // Values 10 to 15 plus 0x37 land on 'A' to 'F', and 0 to 9 plus 0x30 on '0' to '9'.
      if (NewBuff[i] > 9)
        NewBuff[i] += 0x37;
      else
        NewBuff[i] += 0x30;
    }
    return NewBuff;

  }

  /**
   * Conversion of Bytes to Digits No lenght Bytes (Dynamic)
   * 
   * @param Digits
   * @return String with size of buffer
   */
  public static String BytesToDigits(byte[] Digits)
  {

    // & 0xFF keeps only the low 8 bits of the length, so a 300-byte array yields at most 44
    // characters and a 256-byte one an empty string.
    return new String(Digits, 0, (Digits.length & 0xFF)).trim();
  }

  /**
   * Converts bytes to an upper-case hexadecimal string.
   * 
   * @param bytes
   * @return
   */
  public static String BytesToHexString(byte[] bytes)
  {

    String result = "";

    for (int i = 0; i < bytes.length; i++)
    {

      String hexString = Integer.toHexString(0xFF & bytes[i]);

      if (hexString.length() == 1)
      {
        hexString = '0' + hexString;
      }

      result += hexString.toUpperCase();
    }
    return result;
  }

  /**
   * Hexa From Bytes(no fixedSize)
   * 
   * @param buffer
   *          input buffer is Bytes Format (Leght in Bytes[0]
   * @return String with size of buffer
   */
  public static String BytesToHexString_LngIn0(byte[] buffer)
  {

    String result = "";

    // buffer[0] holds the count plus one, so bytes 1 to buffer[0]-1 are printed;
    // DigitsToBytesArrayLngIn0 writes this layout. A buffer[0] above 127 reads negative and prints
    // nothing.
    for (int i = 1; i < buffer[0]; i++)
    {

      String hexString = Integer.toHexString(0xFF & buffer[i]);

      if (hexString.length() == 1)
      {
        hexString = '0' + hexString;
      }

      result += hexString.toUpperCase();
    }
    return result;
  }

  /**
   * Convert a digit into a Bytes Array with Len in [0]
   * 
   * @param Digits
   * @return
   */
  public static byte[] DigitsToBytesArrayLngIn0(String Digits)
  {
    byte[] BytesDigits;
    byte NewBuff[];

    if (Digits != null)
    {
      BytesDigits = Digits.getBytes();
      // Create a new image
      NewBuff = new byte[Digits.length() + 1];
      // Copy all data in new buffer
      System.arraycopy(BytesDigits, 0, NewBuff, 1, (short) Digits.length());
      // Add Index length
      NewBuff[0] = (byte) (Digits.length() + 1);
    }
    else
      NewBuff = null;
    return NewBuff;
  }

  /**
   * Return the bytes of a Digits string with the length in byte[0]
   * 
   * @param Digits
   *          in string mode
   * @return byte array of Digits
   */
  public static byte[] DigitsToBytesLngIn0(String Digits)
  {
    byte[] BytesDigits;
    byte NewBuff[];

    if (Digits != null)
    {
      BytesDigits = Digits.getBytes();
      // Create a new image
      NewBuff = new byte[Digits.length() + 1];
      // Copy all data in new buffer
      System.arraycopy(BytesDigits, 0, NewBuff, 1, (short) Digits.length());
      // ajout du longueur en index 0
      NewBuff[0] = (byte) Digits.length();

    }
    else
      NewBuff = null;
    return NewBuff;
  }

  /**
   * Digits to Bytes
   * 
   * @param Digit
   *          valeur en for ASCII
   * @param ByteLenght
   *          number of characters to convert
   * @return Bytes Digit
   */
  public static byte[] DigitsToBytesVC(String Digit, int ByteLenght)
  {
    char Buff[];
    char TmpBuff[];
    Buff = Digit.toCharArray();
    TmpBuff = new char[ByteLenght];
    // An odd ByteLenght drops the last character. A Digit shorter than ByteLenght makes arraycopy
    // throw.
    byte NewBuff[] = new byte[ByteLenght / 2];
    int i = 0;
    int j = 0;

    
    System.arraycopy(Buff, 0, TmpBuff, 0, ByteLenght);
    

    for (i = 0; i < ByteLenght; i++)
    {
      // Lower-case letters also work after the nibble masks below: 'a' becomes 0x2A, whose low
      // four bits are 0xA. "1F" with ByteLenght 2 gives 0x1F.
      if (TmpBuff[i] > '9')
      {
        TmpBuff[i] -= (char) (0x37);
      }
      else
      {
        TmpBuff[i] -= (char) 0x30;
      }
    }
    for (i = 0; i < NewBuff.length; i++)
    {
      j = i << 1;
      NewBuff[i] = (byte) (((TmpBuff[j] << 4) & 0xF0) + (TmpBuff[j + 1] & 0xF));
    }
    return NewBuff;
  }

  // ***********************
  // --- transformer 2 premier caract[çre hexa en chiffre decimaux
  // ***********************
  /**
   * Parses the first two hexadecimal characters of the string.
   * 
   * @param StrIn
   * @return
   */
  public static int HexFF_2_Int(String StrIn)
  {
    // Throws when StrIn has fewer than 2 characters or they are not hex; the result is 0 to 255.
    return Integer.parseInt(StrIn.substring(0, 2), 16);
  }

  /**
   * Transform String in Hex in String in Bytes Hex
   * 
   * @param StrhexIn
   * @return
   */
  public static byte[] HexStringToBytes(String StrhexIn)
  {
    String StrHexa;
    // Two characters make one byte, and a trailing odd character is ignored. "0aFF" gives 0x0A,
    // 0xFF.
    byte BytesPS[] = new byte[StrhexIn.length() / 2];
    long value = 0;
    for (int i = 0; i <= (BytesPS.length - 1); i++)
    {
      StrHexa = StrhexIn.substring(i * 2, (i * 2) + 2);
      value = Long.parseLong(StrHexa, 16);
      BytesPS[i] = (byte) (value & 0XFF);
    }
    return BytesPS;
  }

  /**
   * SDV_Analyzer (for debuging)
   * 
   * @param DataBuff
   */
  public static void SDV_Analyzer(byte[] DataBuff, boolean Active,
      boolean Important_only, boolean FirstTime)
  {
    byte[] ReturnByte = new byte[18];
    byte Length = 0;

    // Nothing happens unless both Active and FirstTime are true. VDS_log ignores its text, but
    // DataBuff is still read up to [55], so it needs at least 56 bytes.
    if ((Active == true) & (FirstTime == true))
    {
      VDS_Utils
          .VDS_log((short) 2, "******************* STATIC VECTOR CONTENT *****************");

      // **********************************************
      // ------------ A C T I V A T I O N S E T T I N G --- [0,22]
      // **********************************************

      VDS_Utils.VDS_log((short) 2,
          "[----------------- Activation Settings -------------]");

      VDS_Utils.VDS_log((short) 2, "[0]= Overall length          = "
          + DataBuff[0]);

      // [1] = Version Number
      VDS_Utils.VDS_log((short) 2, "[1]= Version Number          = "
          + DataBuff[1]);

      // [2,4] = Serial Number Prefix

      System.arraycopy(DataBuff, 2, ReturnByte, 1, 3);
      // BytesLngIn0ToDigitsNoLng reads four characters. The fourth is the still-zero
      // ReturnByte[4], which trim removes.
      ReturnByte[0] = 4;
      VDS_Utils.VDS_log((short) 2, "[2,4]=Serial Number Prefix   = "
          + BytesLngIn0ToDigitsNoLng(ReturnByte));

      // [5,20] = Master KEY IN HEXA

      System.arraycopy(DataBuff, 5, ReturnByte, 1, 17);
      // BytesToHexString_LngIn0 stops before index ReturnByte[0], so 17 prints the 16 bytes [5] to
      // [20]. Likewise 5 below prints the four code-word bytes.
      ReturnByte[0] = 17;
      VDS_Utils.VDS_log((short) 2, "[5,20]= Master Key           = "
          + BytesToHexString_LngIn0(ReturnByte));

      // [21] ACode Length

      VDS_Utils.VDS_log((short) 2, "[21]=ACode Length            = "
          + Byte2Hex(DataBuff[21]));

      // [22] ACode Type

      VDS_Utils.VDS_log((short) 2, "[22]=ACode Type              = "
          + Byte2Hex(DataBuff[22]));

      // **********************************************
      // ------------ PIN Settings - [ 23..30]
      // **********************************************

      VDS_Utils.VDS_log((short) 2,
          "[----------------- PIN Settings --------------------]");

      // [23] PIN Check Level

      VDS_Utils.VDS_log((short) 2, "[23] PIN Check Level         = "
          + DataBuff[23]);

      // [24] PIN Min Length

      VDS_Utils.VDS_log((short) 2, "[24] PIN Min Length          = "
          + DataBuff[24]);

      // [25] PIN Change Allowed

      VDS_Utils.VDS_log((short) 2, "[25] PIN Change Allowed      = "
          + DataBuff[25]);

      // [26] PIN Error value

      VDS_Utils.VDS_log((short) 2, "[26] PIN Error value         = "
          + DataBuff[26]);

      // [27] PIN Fatal value

      VDS_Utils.VDS_log((short) 2, "[27] PIN Fatal value         = "
          + DataBuff[27]);

      // [28] PIN Time Out value

      VDS_Utils.VDS_log((short) 2, "[28] PIN Time Out value      = "
          + DataBuff[28]);

      // [29] PIN Wait (high nibble) & Iteration Number (low nibble)

      byte pinWait = (byte) ((DataBuff[29] & 0xF0) >> 4);
      // pinWait is the high nibble, 0 to 15, and iterationNumber the low nibble.
      byte iterationNumber = (byte) ((DataBuff[29] & 0x0F));

      VDS_Utils.VDS_log((short) 2, "[29] & 0xF0 PIN Wait        = "
          + pinWait);

      VDS_Utils.VDS_log((short) 2, "[29] & 0x0F Iteration Number        = "
          + iterationNumber);

      // [30] PIN Error Action

      VDS_Utils.VDS_log((short) 2, "[30] PIN Error Action        = "
          + DataBuff[30]);

      // **********************************************
      // ------------ APPLICATION 1 Settings
      // **********************************************

      VDS_Utils.VDS_log((short) 2,
          "[----------------- APPLI 1 Settings ------------------]");

      // [31..34] - APPLI_1 Code Word

      System.arraycopy(DataBuff, 31, ReturnByte, 1, 5);
      ReturnByte[0] = 5;
      
      // ************************
      VDS_Utils.VDS_log((short) 2, "[31,34]= CodeWord"
          + "            = 0x"
          + BytesToHexString_LngIn0(ReturnByte));

      // [35] - APPLI_1 TDES_USED

      ReturnByte = new byte[18];

      VDS_Utils.VDS_log((short) 2, "[35] APPLI_1 TDES_USED       = "
          + DataBuff[35]);

      // [36] - APPLI_1 output Length

      Length = DataBuff[36];

      // 0 stands for 16
      if (Length == 0)
        Length = 16;

      // ************************
      VDS_Utils.VDS_log((short) 2, "[36] APPLI_1 output Length   = "
          + Length);

      // [37] - APPLI_1 CHECKIGIT_USED

      VDS_Utils.VDS_log((short) 2, "[37]=APPLI_1 CHECKIGIT_USED  = "
          + DataBuff[37]);

      // [38] - APPLICATION 1 ENABLED

      VDS_Utils.VDS_log((short) 2, "[38] APPLICATION 1 ENABLED   = "
          + DataBuff[38]);

      // [39] - OTP type(0=D,1=H)

      VDS_Utils.VDS_log((short) 2, "[39] OTP type(0=D,1=H)       = "
          + DataBuff[39]);

      // **********************************************
      // ------------ APPLICATION 2 Settings
      // **********************************************

      VDS_Utils.VDS_log((short) 2,
          "[----------------- APPLI 2 Settings ------------------]");

      // [40..43] - APPLI_2 Code Word

      ReturnByte =  new byte[18];
      
      System.arraycopy(DataBuff, 40, ReturnByte, 1, 5);
      ReturnByte[0] = 5;
      
      // ************************
      VDS_Utils.VDS_log((short) 2, "[40,43]= CodeWord"
          + "            = 0x"
          + BytesToHexString_LngIn0(ReturnByte));

      // [44] - APPLI_2 TDES_USED

      VDS_Utils.VDS_log((short) 2, "[44] APPLI_2 TDES_USED       = "
          + DataBuff[44]);

      // [45] - APPLI_2 output Length

      Length = DataBuff[45];

      // 0 stands for 16
      if (Length == 0)
        Length = 16;

      // ************************
      VDS_Utils.VDS_log((short) 2, "[45] APPLI_2 output Length   = "
          + Length);

      // [46] - APPLI_2 CHECKIGIT_USED

      VDS_Utils.VDS_log((short) 2, "[46]=APPLI_2 CHECKIGIT_USED  = "
          + DataBuff[46]);

      // [47] - APPLICATION 2 ENABLED

      VDS_Utils.VDS_log((short) 2, "[47] APPLICATION 2 ENABLED   = "
          + DataBuff[47]);

      // [48] - Number of Datafields

      VDS_Utils.VDS_log((short) 2, "[48] Number of Datafields    = "
          + DataBuff[48]);

      // [49] - Signature type(0=D,1=H)

      VDS_Utils.VDS_log((short) 2, "[49] Signature type(0=D,1=H) = "
          + DataBuff[49]);

      // **********************************************
      // ------------ Filler
      // **********************************************

      VDS_Utils.VDS_log((short) 2, "[----------------- Filler ------------------]");

      // [50] - *** FREE *** Set to 0

      VDS_Utils.VDS_log((short) 2, "[50] *** FREE *** Set to 0   = "
          + DataBuff[50]);

      // [51] - *** FREE *** Set to 0

      VDS_Utils.VDS_log((short) 2, "[51] *** FREE *** Set to 0   = "
          + DataBuff[51]);

      // [52] - *** FREE *** Set to 0

      VDS_Utils.VDS_log((short) 2, "[52] *** FREE *** Set to 0   = "
          + DataBuff[52]);

      // [53] - *** FREE *** Set to 0

      VDS_Utils.VDS_log((short) 2, "[53] *** FREE *** Set to 0   = "
          + DataBuff[53]);

      // [54] - *** FREE *** Set to 0

      VDS_Utils.VDS_log((short) 2, "[54] *** FREE *** Set to 0   = "
          + DataBuff[54]);

      // [55] - *** FREE *** Set to 0

      VDS_Utils.VDS_log((short) 2, "[55] *** FREE *** Set to 0   = "
          + DataBuff[55]);

    } // Active
  }

  public static void VDS_log(int loglevel, String text)
  {
    // The cast to short selects the short overload. Without it the call resolves to this same int
    // method and recurses until the stack overflows.
    VDS_log((short)loglevel, text);
  }
  
  public static void VDS_log(int loglevel, String text, String textext)
  {
    // The cast to short picks the three-argument short overload rather than this method.
    VDS_log((short)loglevel, text, textext);
  }
  
  public static void VDS_log(int loglevel, String text, byte[] buf)
  {
    // The cast to short picks the short overload with a byte array rather than this method.
    VDS_log((short)loglevel, text, buf);
  }
  
  public static void VDS_log(short logLevel, String text)
  {
    // Logging is disabled: no-op
  }

  public static void VDS_log(short logLevel, String text, String textext)
  {
    // Logging is disabled: no-op
  }

  public static void VDS_log(short logLevel, String text, byte[] buff_ext)
  {
    // Logging is disabled: no-op
  }

  /**
   * Convert 4 big-endian bytes to an unsigned decimal string, left-padded
   * with zeros to 10 positions.
   * 
   * @param bytes
   * @return
   */
  public static String bytes4ToPaddedDecimal(byte[] bytes)
  {

    int sum;
    long lsum;

    StringBuffer sb = new StringBuffer("");

    lsum = 0;
    // Exactly the first 4 bytes are read; fewer throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < 4; i++)
    {
      // Byte 0 goes to bits 24 to 31. When its top bit is set the int turns negative, and the
      // 0xFFFFFFFF mask below restores its unsigned value. FF FF FF FF gives 4294967295, the
      // longest result at 10 digits; 00 00 01 00 gives "0000000256".
      sum = (bytes[i] & 0x000000ff) << (24 - (i << 3));
      lsum += sum & 0x0ffffffffl;
    }
    sb.append(Long.toString(lsum));

    // Pad to 10 positions
    while (sb.length() < 10)
      sb.insert(0, "0");

    return sb.toString();
  }

  /**
   * XORs the bytes of two strings; the shorter one is repeated up to the
   * length of the longer one.
   * 
   * @param S1
   * @param S2
   * @return
   */
  public static byte[] xorStringBytes(String S1, String S2)
  {
    String shorterStr, longerStr;
    if (S1.length() <= S2.length())
    {
      shorterStr = S1;
      longerStr = S2;
    }
    else
    {
      shorterStr = S2;
      longerStr = S1;
    }

    // If the shorter string is empty, extendString returns "" and the result is empty. Otherwise
    // "AB" with "xyz" XORs "ABA" against "xyz". Lengths are counted in characters, so the byte
    // arrays line up only when getBytes gives one byte per character.
    shorterStr = extendString(shorterStr, longerStr.length());

    byte[] bytes1 = shorterStr.getBytes();
    byte[] bytes2 = longerStr.getBytes();

    int nbOfBytes = bytes1.length;

    byte[] bresult = new byte[nbOfBytes];
    for (int i = 0; i < nbOfBytes; i++)
    {
      bresult[i] = (byte) (bytes1[i] ^ bytes2[i]);
    }

    return bresult;
  }

  /**
   * Hashes the given string to 32 bytes and folds the result onto 8 bytes.
   * 
   * @param TwentyDecString
   *            (String) the string to hash
   * @return the 8 bytes as an upper-case hexadecimal string
   */
  public static String allDTF_To_8Bytes(String TwentyDecString)
  {

    // The 32 hash bytes are folded to 8 and printed as 16 upper-case hex characters.
    return bytesToHexaString(bStack32BytesOn8Bytes(VDS_Crypto.VDS_bHash(TwentyDecString,
        VDS_Crypto.SHA_256, 32))).toUpperCase();
  }

  /**
   * Upper-cases both strings, hashes prefixString followed by dataString and
   * folds the result onto 8 bytes.
   * 
   * @param dataString
   * @param prefixString
   * @return the 8 bytes as an upper-case hexadecimal string
   */
  public static String applyMITMAProtection(String dataString, String prefixString)
  {
    String upperData = dataString.toUpperCase();
    String upperPrefix = prefixString.toUpperCase();
    // Upper-casing first makes the result independent of letter case. The prefix goes before the
    // data, so swapping the arguments changes the hash.
    return bytesToHexaString(bStack32BytesOn8Bytes(VDS_Crypto.VDS_bHash(upperPrefix + upperData,
        VDS_Crypto.SHA_256, 32))).toUpperCase();
  }

  /**
   * Fit a String to the given extendToNbOfBytes integer by repeating itself
   * while the astricted length is not reached.
   * <p>
   * Example : <i> extendString("ABC", 10) -> "ABCABCABCA" </i>
   * 
   * @param str
   * @param extendToNbOfBytes
   * @return
   */
  public static String extendString(String str, int extendToNbOfBytes)
  {
    if (str.length() == 0)
      return "";
    // For a non-empty str the result is exactly extendToNbOfBytes long. A target shorter than str
    // gives its prefix, and a negative one throws.
    int NbOfReps = extendToNbOfBytes / str.length();
    String repeatedString = "";
    for (int i = 1; i <= NbOfReps; i++)
      repeatedString = repeatedString + str;
    repeatedString = repeatedString
        + str.substring(0, extendToNbOfBytes - str.length() * NbOfReps);
    return repeatedString;
  }

  /**
   * XOR-folds the first 32 bytes of the buffer onto 8 bytes.
   * 
   * @param sh256bytes
   *            at least 32 bytes
   * @return 8 bytes
   */
  public static byte[] bStack32BytesOn8Bytes(byte[] sh256bytes)
  {
    byte[] sh256_on_8 = new byte[8];
    for (int i = 0; i < 4; i++)
    {
      for (int k = 0; k < 8; k++)
      {
        // Output byte k is the XOR of input bytes k, k+8, k+16 and k+24. Fewer than 32 input bytes
        // throws ArrayIndexOutOfBoundsException.
        sh256_on_8[k] = (byte) (sh256_on_8[k] ^ sh256bytes[(i << 3) + k]);
      }
    }
    return sh256_on_8;
  }

  /**
   * Bytes to lower-case hexadecimal string representation; empty for null.
   * 
   * @param bytesBuffer
   * @return
   */
  public static String bytesToHexaString(byte[] bytesBuffer)
  {
    String result = "";
    if (bytesBuffer != null)
    {

      for (int i = 0; i < bytesBuffer.length; i++)
      {

        String hexString = Integer.toHexString(0xFF & bytesBuffer[i]);

        if (hexString.length() == 1)
        {
          // Complete with 0 when absolute value is 0xF or lesser :
          hexString = '0' + hexString;
        }

        result += hexString;

      }
    }
    return result;
  }

  /**
   * format a Calendar object
   * 
   * @param c
   *          a Calendar object
   * @param a_msg_comment
   *          the String to add at the starting of the date format
   * @return the string version of the given date
   */
  public static String myFormatDate(Calendar c, String a_msg_comment)
  {
    String month_name = "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC";
    // Calendar.HOUR runs 0 to 11, so noon and midnight print as 00 with PM or AM.
    String am_pm = (c.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM");
    // MONTH is 0-based and selects three letters from month_name: 1 gives characters 3 to 6,
    // "FEB". The day is not zero-padded.
    String output_date = a_msg_comment + " : " + c.get(Calendar.DATE) + " "
        + month_name.substring(c.get(Calendar.MONTH) * 3,
            c.get(Calendar.MONTH) * 3 + 3)
        + " "
        + c.get(Calendar.YEAR)
        + " "
        + from1To2Digits(c.get(Calendar.HOUR) + "")
        + ":"
        + from1To2Digits(c.get(Calendar.MINUTE) + "")
        + ":"
        + from1To2Digits(c.get(Calendar.SECOND) + "")
        + am_pm;
    return output_date;
  }

  /**
   * Replace Method
   * 
   * @param src
   * @param findElement
   * @param replaceElement
   * @return
   */
  public static String replace(String src, String findElement,
      String replaceElement)
  {

    int index = findElement.isEmpty() ? -1 : src.indexOf(findElement);
    while (index >= 0)
    {

      StringBuilder sb = new StringBuilder();

      sb.append(src.substring(0, index)).append(replaceElement)
          .append(src.substring(index + findElement.length()));
      src = sb.toString();
      // The search resumes after the inserted replacement, so replacement text is never rescanned:
      // replace("aaa", "aa", "a") gives "aa". An empty findElement matches nothing.
      index = src.indexOf(findElement, index + replaceElement.length());
    }

    return src;
  }

  /**
   * Replaces every occurrence of a substring
   * 
   * @param str String To Convert
   * @param str_replaced String to search
   * @param str_replacement Remplace String
   * @return the new String
   */
  public static String strReplaceAll(String str, String str_replaced,
      String str_replacement)
  {
    StringBuffer stringBuffer = new StringBuffer();

    for (int i = str_replaced.isEmpty() ? -1 : str.indexOf(str_replaced); i != -1; i = str.indexOf(
        str_replaced, 0))
    {
      stringBuffer.append(str.substring(0, i));
      try
      {
        stringBuffer.append(str_replacement);
        // Scanning resumes after the consumed match, so replacement text is never rescanned:
        // strReplaceAll("aaa", "aa", "a") gives "aa".
        str = str.substring(i + str_replaced.length());
      }
      catch (StringIndexOutOfBoundsException indexOut)
      {
        break;
      }
    }

    stringBuffer.append(str);

    return stringBuffer.toString();

  }

  /**
   * str_split
   * 
   * @param t_prm String To Convert
   * @param str_search String to search
   * @return a table of String
   */
  public static String[] strSplit(String t_prm, String str_search)
  {

    if (t_prm == null)
    { // we protect the code
      return null;
    }

    int pos = str_search.isEmpty() ? -1 : t_prm.indexOf(str_search);
    if (pos == -1)
    { // if no occurrence
      return new String[]
      { t_prm };
    }

    String currentPrm = t_prm;
    Vector v_split = new Vector();

    int startPos = 0;
    do
    {
      // Leading and inner empty pieces are kept and a trailing one is dropped: strSplit("a,,b,",
      // ",") gives ["a", "", "b"].
      v_split.addElement(currentPrm.substring(startPos, pos)); // until substr
      startPos = pos + str_search.length(); // skip past the match

      if (currentPrm.length() <= startPos)
      { // protection : search_str at the end => empty last
        currentPrm = "";
      }
      else
      {
        currentPrm = currentPrm.substring(startPos);
      }
      pos = currentPrm.indexOf(str_search);
      startPos = 0; // start to the current substring loop
    }
    while (pos != -1);

    if (currentPrm != null && !"".equals(currentPrm))
    {
      v_split.addElement(currentPrm);
    }

    // we return the array splitted
    int v_size = v_split.size();
    String[] t_value = new String[v_size];

    for (int i = 0; i < v_size; i++)
    {
      t_value[i] = (String) v_split.elementAt(i);
    }

    return t_value;

  }

  /**
   * XOR of 2 Strings, returned as a String
   * 
   * @param S1 String Type ToXor
   * @param S2 String Type ToXor
   * @return 
   */
  public static String strXORstrASCII(String S1, String S2)
  {
    // The XOR bytes are decoded with the default charset and may not be printable.
    return new String(xorStringBytes(S1, S2));
  }

  /**
   * XOR of 2 Strings, returned as an upper-case hexadecimal String
   * 
   * @param S1 String type
   * @param S2 String type
   * @return String type
   */
  public static String strXORstrHexa(String S1, String S2)
  {
    return BytesToHexString(xorStringBytes(S1, S2));
  }

  /**
   * Hashes the string to 20 bytes and folds the result onto 8 bytes.
   * 
   * @param doubleTimeFactorOTPChallenge
   *            (String) the string to hash
   * @return the 8 bytes as a lower-case hexadecimal string
   */
  public static String szFormatDTF_To_8Bytes(String doubleTimeFactorOTPChallenge)
  {

    // Compute the 20-byte hash :
    byte[] hash = VDS_Crypto.VDS_bHash(doubleTimeFactorOTPChallenge,
        VDS_Crypto.SHA_256, 20);

    // Process the bytes : we extract to 8 and xor the remaining 8 bytes
    byte[] gsDispno = new byte[8];

    for (int i = 0; i < 8; i++)
    {
      gsDispno[i] = hash[i];
    }

    // Bytes 0 to 7 are XORed with bytes 8 to 15, and the result prints as 16 lower-case hex
    // characters.
    for (int i = 0; i < 8; i++)
    {
      gsDispno[i] = (byte) (gsDispno[i] ^ hash[i + 8]);
    }

    // Finally mix in the nibbles of hash bytes 16..19
    int i = 0;
    // Each pass moves i on by one, so gsDispno[i] takes the high nibble of hash[16+i] and
    // gsDispno[i+1] its low nibble. Only bytes 0 to 4 change; bytes 5 to 7 keep the fold of the
    // first 16 hash bytes.
    while (i < 4)
    {
      int k = i + 16;
      // The >> applies before & 0xF, so the mask removes the sign extension of a negative hash
      // byte.
      gsDispno[i] = (byte) (gsDispno[i] ^ (hash[k] >> 4 & 0xF));
      i++;
      gsDispno[i] = (byte) (gsDispno[i] ^ (hash[k] & 0xF));
    }

    return bytesToHexaString(gsDispno);
  }
  
  /**
   * calculated the true GMT time of the server according the reference clock
   * (local) and seconds offset with such reference (server).
   * 
   * @param csTimeShift
   *          the number of seconds that the device is shifted from the server
   *          (cs - server)
   * @return a Calendar obj representing the server GMT time.
   * 
   */
  public static Calendar calculatedServerGMTDateTime(long csTimeShift)
  {
    // A Calendar in GMT
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    Date d = new Date();
    c.setTime(d);
    // Going back csTimeShift seconds reverses getCSTimeShiftFromServerTime: a shift of 30 yields a
    // time 30 s before the local clock. The Date is set again because the Calendar keeps the value
    // from the earlier setTime.
    d.setTime(d.getTime() - (csTimeShift * 1000));
    c.setTime(d);
    return c;
  }

  /**
   * Pads a one-character string with a leading 0
   * 
   * @param str
   *          a digit (0-9 range)
   * @return String that is his decimal value with 00->99 range
   */
  public static String from1To2Digits(String str)
  {
    // "5" becomes "05"; empty or longer strings pass unchanged.
    if (str.length() == 1)
    {
      str = "0" + str;
    }
    return str;
  }

  /**
   * Convert the first 8 bytes to two 10-position padded decimal values
   * (big-endian), concatenated.
   * <p>
   * See {@link VDS_Utils#bytes4ToPaddedDecimal(byte[])}
   * 
   * @param bDTF
   *            8 Bytes DTF array
   * @return a 20 digits string, or an empty string
   */
  public static String from8BytesToDEC2(byte[] bDTF)
  {
    // Step 1 extract the 4 first bytes
    // Step 2 extract the last 4 bytes
    // Step 3 convert bytes to decimal (with absolute padding)

    String twentyDigitsDTFStr = "";
    StringBuffer sb1 = new StringBuffer("");

    // Null or fewer than 8 bytes yields "", and bytes past the eighth are ignored. 00 00 00 01 00
    // 00 00 02 gives "00000000010000000002".
    if (bDTF != null && bDTF.length >= 8)
    {
      byte[] gmt_bytes = new byte[4];
      byte[] challenge_bytes = new byte[4];
      System.arraycopy(bDTF, 0, gmt_bytes, 0, 4);
      System.arraycopy(bDTF, 4, challenge_bytes, 0, 4);
      sb1.append(VDS_Utils.bytes4ToPaddedDecimal(gmt_bytes));
      sb1.append(VDS_Utils.bytes4ToPaddedDecimal(challenge_bytes));
      twentyDigitsDTFStr = sb1.toString();
    }
    return twentyDigitsDTFStr;
  }

  /**
   * Computes the shift in seconds between the local clock and the given
   * server time.
   * 
   * @param server_gmt_date_time
   *          server time in seconds
   * @return the cs shift, the number of seconds without decimal.
   */
  public static long getCSTimeShiftFromServerTime(long server_gmt_date_time)
  {
    long cs_timeshift = 0L;
    try
    {
      long cs = System.currentTimeMillis() / 1000;
      // The shift is positive when the local clock is ahead: local 1000 s against server 970 s
      // gives 30.
      cs_timeshift = (cs - server_gmt_date_time);
    }
    catch (NumberFormatException nfe)
    {
      cs_timeshift = 0L;
    }
    
    return cs_timeshift;
  }
  
  /**
   * Computes the shift in seconds between the local clock and the given
   * server time.
   * 
   * @param server_gmt_date_time
   *          server time in seconds, as a string
   * @return cs_timeshift the cs shift, 0 if the string is not a number.
   */
  public static long getCSTimeShiftFromServerTime(String server_gmt_date_time)
  {
    try
    {
      // Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
      // both give 0.
      return getCSTimeShiftFromServerTime(Long.parseLong(server_gmt_date_time));
    }
    catch (NumberFormatException nfe)
    {
      return 0L;
    }
  }

  /**
   * Gets the CodeWord for the given application
   * 
   * @param DataBuffer
   *          data buffer including CodeWord 1 & 2 in Bytes
   * @param AppNumber
   *          ApplicationNumber
   * @return long Code Word Buffer
   */
  public static long getCodewordAppi(byte[] DataBuffer, int AppNumber)
  {

    if (AppNumber == 1)
      AppNumber = 0;
    else
      AppNumber = 9;

    // Application 1 reads bytes 31 to 34, and any other AppNumber reads bytes 40 to 43, as an
    // unsigned big-endian value; 00 00 80 00 gives 32768.
    long CodewordValue = ((long) (0xFF & DataBuffer[31 + AppNumber]) << 24)
        + ((long) (0xFF & DataBuffer[32 + AppNumber]) << 16)
        + ((long) (0xFF & DataBuffer[33 + AppNumber]) << 8)
        + (long) (0xFF & DataBuffer[34 + AppNumber]);

    return CodewordValue;
  }

  /**
   * Return the counter value of the static vector passed in argument extracted
   * in DECIMAL value, up to 10 digits.
   * 
   * @param DataBuff
   *            (byte[])
   * @param AppNumber
   *            (int)
   * @return (String)
   */
  public static String getCounterDECValFromDV(byte[] DataBuff, int AppNumber)
  {
    long Counter_val = 0;
    int AppNb4DataBuff = 0;
    if (AppNumber == 1)
    {
      AppNb4DataBuff = 0;
    }
    else
    {
      AppNb4DataBuff = 8;
    }
    // Byte 34+offset lands in the top 8 bits and 34+offset+3 in the lowest, so this is big-endian
    // as well. Application 1 reads bytes 34 to 37, and any other number reads bytes 42 to 45.
    for (int i = 3; i >= 0; i--)
    {
      Counter_val += (long) (0xFF & DataBuff[34 + AppNb4DataBuff + i]) << ((3 - i) << 3);
    }
    return Long.toString(Counter_val);
  }

  /**
   * Get the GMT Date Time in a String format, followed by the local time zone
   * details when the default zone is neither GMT nor UTC.
   * 
   * @return
   */
  public static String getFormattedGMTDateTime()
  {
    long ts = System.currentTimeMillis();

    Date d = new Date(ts);

    String zone_name = "GMT";

    String str_gmt = VDS_Utils.myFormatDate(Calendar.getInstance(TimeZone
        .getTimeZone(zone_name)), "GMT Time");

    Calendar cc = Calendar.getInstance();
    cc.setTime(d);

    TimeZone jvm_timezone = TimeZone.getDefault();
    String str_details = "";
    zone_name = jvm_timezone.getID();

    // Only the exact IDs "GMT" and "UTC" skip the details; an ID such as "Etc/UTC" still gets
    // them.
    if (zone_name.compareTo("GMT") != 0 && zone_name.compareTo("UTC") != 0)
    {
      VDS_Utils.myFormatDate(cc, "Local Time");
      long ms_to_gmt = jvm_timezone.getRawOffset();
      int ONE_H = 1000 * 60 * 60;

      // The raw offset leaves daylight saving out, and integer division drops half hours: +5:30
      // prints 5, -3:30 prints -3.
      str_details = "\nTime Zone GMT offset : " + (ms_to_gmt / ONE_H)
          + "\nDayLight used : " + jvm_timezone.useDaylightTime()
          + "\nLocal time Zone Id : " + jvm_timezone.getID();
    }

    return str_gmt + str_details;

  }

  public static String getGMTDateTime()
  {
    return myFormatDate(Calendar.getInstance(TimeZone.getTimeZone("GMT")), "GMT Time");
  }

  /**
   * Method to know if a string is a table of decimal Only
   * 
   * @param pText_in
   * @return TRUE for null or empty strings too
   */
  public static boolean isDec(String pText_in)
  {
    // String to ByteArray
    byte pab_RealNumber_in[] = null;

    // Empty insert
    if (pText_in == null || "".compareTo(pText_in) == 0)
      return true;

    else
      pab_RealNumber_in = pText_in.getBytes();

    int i_count = pab_RealNumber_in.length;

    if (i_count == 0)
      return false;

    // test all bytes
    for (int i = 0; i < i_count; i++)
    {
      // Bytes 48 to 57 are '0' to '9'. Bytes from non-ASCII characters fall outside that range and
      // fail.
      if (((pab_RealNumber_in[i] < 48)) | ((pab_RealNumber_in[i] > 57)))
        return false;
    }

    return true;
  }

  /** 
   * Method to know if a string is a table of Hexa decimal
   * 
   * @param pText_in
   * @return
   */
  public static boolean isHexa(String pText_in)
  {
    // Chaine en BytesArray
    byte paby_Digits_in[] = null;

    // Si chaine vide
    if (pText_in == null || "".compareTo(pText_in) == 0)
      return true;

    else
      paby_Digits_in = pText_in.getBytes();

    int i_ArrayLenght = paby_Digits_in.length;

    if (i_ArrayLenght == 0)
      return false;

    // Parcour du tableau de bytes.
    for (int i = 0; i < i_ArrayLenght; i++)
    {
      // This returns false only when the byte is outside all three ranges: '0' to '9', 'A' to 'F'
      // and 'a' to 'f'.
      if ((((paby_Digits_in[i] < 48)) | ((paby_Digits_in[i] > 57))))
        if ((((paby_Digits_in[i] < 65)) | ((paby_Digits_in[i] > 70))))
          if ((((paby_Digits_in[i] < 97)) | ((paby_Digits_in[i] > 102))))
            return false;
    }

    return true;
  }

  /**
   * test if the static vector has a correct format
   * 
   * @param StrIn
   * @return 0 if correct, a negative error code otherwise
   */
  public static int isSVCorrect(String StrIn)
  {

    boolean Flag = false;

    // StrIn is hex text with two characters per byte, so byte n sits at characters 2n to 2n+2. The
    // last field read is byte 53, so a non-empty string shorter than 108 characters throws
    // StringIndexOutOfBoundsException instead of returning a code. Checks run in field order and
    // the first failure decides the code.
    if (StrIn == null || "".compareTo(StrIn) == 0)
    {
      return -34; // StaticVector Entry empty
    }

    // *****************
    // Header[0] = 0x38 (Length)
    // *****************

    if (HexFF_2_Int(StrIn.substring(0, 2)) != 0x38)
    {
      return -22; // StaticVector Entry Wrong Length for Header[0]
    } // if Header[0]

    // Header[1] (ID): parsed, not checked
    HexFF_2_Int(StrIn.substring(2, 4));

    // *****************
    // Product ID
    // *****************

    int SVProductID = HexFF_2_Int(StrIn.substring(42, 44));

    // Flag is true only when the ID matches none of the twelve listed values.
    Flag = (SVProductID != 0x1B) & (SVProductID != 0x2F)
        & (SVProductID != 0x8B) & (SVProductID != 0x9F)
        & (SVProductID != 0x22) & (SVProductID != 0x36)
        & (SVProductID != 0x92) & (SVProductID != 0xA6)
        & (SVProductID != 0x1E) & (SVProductID != 0x2E)
        & (SVProductID != 0x8E) & (SVProductID != 0x9E);

    if (Flag)
      return -23; // StaticVector Entry Wrong Product ID

    // *****************
    // Application 1 Code Word
    // *****************

    int SVApplicationCodeWord = HexFF_2_Int(StrIn.substring(46, 48));
    if (!(SVApplicationCodeWord == 0x02 || SVApplicationCodeWord == 0x00
        || SVApplicationCodeWord == 0x01 || SVApplicationCodeWord == 0x0F))
    {
      return -24; // StaticVector Application 1 Code Word not found
    }

    // *****************
    // 24 KEYND: 2 to 16
    // *****************

    int SVKEYND = HexFF_2_Int(StrIn.substring(48, 50));
    Flag = SVKEYND < 2 || SVKEYND > 0x10;
    if (Flag)
    {
      return -25; // StaticVector RESPONSE LENGTH Not valid
    }

    // ****************
    // 25 SMMD: 0 to 2
    // ****************
    int SVSMMD = HexFF_2_Int(StrIn.substring(50, 52));
    Flag = (SVSMMD < 0) | (SVSMMD > 2);
    if (Flag)
    {
      return -26;
    }

    // ****************
    // 26 SYNCRO: 0 to 9
    // ****************
    int SVSYNCRO = HexFF_2_Int(StrIn.substring(52, 54));
    Flag = (SVSYNCRO < 0) | (SVSYNCRO > 9);
    if (Flag)
    {
      return -27;
    }

    // *****************
    // 27 TENTON: 0 to 9 or 15
    // *****************
    int SVTENTON = HexFF_2_Int(StrIn.substring(54, 56));
    // | binds tighter than &&, so this rejects a value that is outside 0 to 9 and also not 15.
    if (SVTENTON < 0 | SVTENTON > 9 && SVTENTON != 15)
    {
      return -28; // Static vector TON_TYPE
    }

    // ****************
    // 28 DDG0Response: 0 to 200
    // ****************
    int SVDDG0R = HexFF_2_Int(StrIn.substring(56, 58));
    Flag = (SVDDG0R < 0) | (SVDDG0R > 200);
    if (Flag)
    {
      return -29;
    }

    // 29: parsed, not checked
    HexFF_2_Int(StrIn.substring(58, 60));
    // The result is dropped, but HexFF_2_Int still throws NumberFormatException when these
    // characters are not hex, so the field must at least be well formed.
    HexFF_2_Int(StrIn.substring(58, 60));

    // ****************
    // 30 = TD Enabled: 0 to 2
    // ****************
    int SVTD = HexFF_2_Int(StrIn.substring(60, 62));
    Flag = SVTD < 0 | SVTD > 2;

    if (Flag)
    {
      return -31; // TimeDrift
    }

    // 35 APPLI 1 TDES Used: parsed, not checked
    HexFF_2_Int(StrIn.substring(70, 72));

    // *********************
    // 36 APPLI 1 OUTL (low nibble, 0 stands for 16)
    // *********************

    int SVAPPI1OUTL = HexFF_2_Int(StrIn.substring(72, 74)) & 0x0F;
    if (SVAPPI1OUTL == 0) SVAPPI1OUTL = 16;

    int SVAPPI1MAXL = 16;

    // When byte 39 reads "02", output lengths 1 to 4 stand for 17 to 20 and the cap rises from 16
    // to 20; for example, a low nibble of 2 becomes 18. Without "02", lengths 1 to 3 fail the
    // check below.
    if (StrIn.substring(78, 80).equals("02"))
    {
      switch (SVAPPI1OUTL)
      {

        case 1:
          SVAPPI1OUTL = 17;
          break;

        case 2:
          SVAPPI1OUTL = 18;
          break;

        case 3:
          SVAPPI1OUTL = 19;
          break;

        case 4:
          SVAPPI1OUTL = 20;
          break;

      }

      SVAPPI1MAXL = 20;
    }

    if (SVAPPI1OUTL < 4 | SVAPPI1OUTL > SVAPPI1MAXL)
    {
      return -40; // Application 1 Output Length
    }

    // *********************
    // 36 APPLI 1 OUT (high nibble): 0 to 10
    // *********************

    int SVAPPI1OUT = (HexFF_2_Int(StrIn.substring(72, 74)) & 0xF0) >> 4;

    if (SVAPPI1OUT < 0 | SVAPPI1OUT > 10)
    {
      return -45;
    }

    // The length plus the high-nibble value must fit the cap: length 12 with 6 in the high nibble
    // is 18 and fails under a cap of 16.
    if (SVAPPI1OUTL + SVAPPI1OUT > SVAPPI1MAXL)
    {
      return -43;
    }

    // Byte 37, logged by SDV_Analyzer as APPLI_1 CHECKIGIT_USED, may not be 1 while the high
    // nibble is non-zero.
    if (HexFF_2_Int(StrIn.substring(74, 76)) == 1 && SVAPPI1OUT > 0)
    {
      return -44;
    }

    // 38, 39, 44: parsed, not checked
    HexFF_2_Int(StrIn.substring(76, 78));
    HexFF_2_Int(StrIn.substring(78, 80));
    HexFF_2_Int(StrIn.substring(88, 90));

    // *********************
    // 45 APPLI 2 OUTL (low nibble, 0 stands for 16)
    // *********************

    int SVAPPI2OUTL = HexFF_2_Int(StrIn.substring(90, 92)) & 0x0F;
    if (SVAPPI2OUTL == 0) SVAPPI2OUTL = 16;

    int SVAPPI2MAXL = 16;

    // This is the same remapping as application 1, keyed on byte 49 instead of byte 39.
    if (StrIn.substring(98, 100).equals("02"))
    {
      switch (SVAPPI2OUTL)
      {

        case 1:
          SVAPPI2OUTL = 17;
          break;

        case 2:
          SVAPPI2OUTL = 18;
          break;

        case 3:
          SVAPPI2OUTL = 19;
          break;

        case 4:
          SVAPPI2OUTL = 20;
          break;

      }

      SVAPPI2MAXL = 20;
    }

    if ((SVAPPI2OUTL < 4) | (SVAPPI2OUTL > SVAPPI2MAXL))
    {
      return -50; // Application 2 Output Length
    }

    // *********************
    // 45 APPLI 2 OUT (high nibble): 0 to 10
    // *********************

    int SVAPPI2OUT = (HexFF_2_Int(StrIn.substring(90, 92)) & 0xF0) >> 4;

    if (SVAPPI2OUT < 0 | SVAPPI2OUT > 10)
    {
      return -55;
    }

    if (SVAPPI2OUTL + SVAPPI2OUT > SVAPPI2MAXL)
    {
      return -53;
    }

    // Byte 46, logged as APPLI_2 CHECKIGIT_USED, may not be 1 while the high nibble is non-zero.
    if (HexFF_2_Int(StrIn.substring(92, 94)) == 1 && SVAPPI2OUT > 0)
    {
      return -54;
    }

    // 47: 0 to 3
    int SVByte47 = HexFF_2_Int(StrIn.substring(94, 96));
    if (SVByte47 < 0 | SVByte47 > 3)
    {
      return -56;
    }

    // 48: 0 to 8
    int SVByte48 = HexFF_2_Int(StrIn.substring(96, 98));
    if (SVByte48 < 0 | SVByte48 > 8)
    {
      return -57;
    }

    // 49: 0 to 2
    int SVByte49 = HexFF_2_Int(StrIn.substring(98, 100));
    if (SVByte49 < 0 | SVByte49 > 2)
    {
      return -58;
    }

    // 50: low nibble 0 to 9 or 15, high nibble 0 to 1
    int SVByte50 = HexFF_2_Int(StrIn.substring(100, 102));
    int SVByte50Low = SVByte50 & 0x0F;
    if (!(SVByte50Low >= 0 && SVByte50Low <= 9 || SVByte50Low == 15))
    {
      return -59;
    }
    // No mask is needed, since HexFF_2_Int returns at most 255, leaving 0 to 15.
    int SVByte50High = SVByte50 >> 4;
    if (SVByte50High < 0 | SVByte50High > 1)
    {
      return -60;
    }

    // 51: low nibble 0 to 7, high nibble 0 to 3
    int SVByte51 = HexFF_2_Int(StrIn.substring(102, 104));
    int SVByte51Low = SVByte51 & 0x0F;
    if (SVByte51Low < 0 | SVByte51Low > 7)
    {
      return -61;
    }
    int SVByte51High = SVByte51 >> 4;
    if (SVByte51High < 0 | SVByte51High > 3)
    {
      return -62;
    }

    // 52: low nibble 0 to 7, high nibble 0 to 3
    int SVByte52 = HexFF_2_Int(StrIn.substring(104, 106));
    int SVByte52Low = SVByte52 & 0x0F;
    if (SVByte52Low < 0 | SVByte52Low > 7)
    {
      return -63;
    }
    int SVByte52High = SVByte52 >> 4;
    if (SVByte52High < 0 | SVByte52High > 3)
    {
      return -64;
    }

    // 53: low nibble 0 to 1
    int SVByte53Low = HexFF_2_Int(StrIn.substring(106, 108)) & 0x0F;
    if (SVByte53Low < 0 | SVByte53Low > 1)
    {
      return -65;
    }

    return 0;

  }
  
  /**
   * This is a lighter variant of isSVCorrect with the same header, application 2 and byte 47 to 49
   * checks. The code word only accepts 0x00 or 0x0F, byte 48 must be 1 to 8 rather than 0 to 8,
   * and bytes 50 to 53 are not read, so 100 hex characters suffice. Returns 0 or the same negative
   * codes.
   */
  public static int isSVForDP110Correct(String StrIn)
  {

    if (StrIn == null || "".compareTo(StrIn) == 0)
    {
      return -34; // StaticVector Entry empty
    }

    // *****************
    // Header[0] = 0x38 (Length)
    // *****************

    if (HexFF_2_Int(StrIn.substring(0, 2)) != 0x38)
    {
      return -22; // StaticVector Entry Wrong Length for Header[0]
    } // if Header[0]

    // Header[1] and Product ID: parsed, not checked
    HexFF_2_Int(StrIn.substring(2, 4));
    HexFF_2_Int(StrIn.substring(42, 44));

    // *****************
    // Application 1 Code Word
    // *****************

    int SVApplicationCodeWord = HexFF_2_Int(StrIn.substring(46, 48));
    if (SVApplicationCodeWord != 0x00 && SVApplicationCodeWord != 0x0F)
    {
      return -24; // StaticVector Application 1 Code Word not found
    }

    // 24 to 30 and 44: parsed, not checked
    HexFF_2_Int(StrIn.substring(48, 50));
    HexFF_2_Int(StrIn.substring(50, 52));
    HexFF_2_Int(StrIn.substring(52, 54));
    HexFF_2_Int(StrIn.substring(54, 56));
    HexFF_2_Int(StrIn.substring(56, 58));
    HexFF_2_Int(StrIn.substring(58, 60));
    HexFF_2_Int(StrIn.substring(58, 60));
    HexFF_2_Int(StrIn.substring(60, 62));
    // These results are dropped, but each call still throws NumberFormatException on non-hex
    // characters.
    HexFF_2_Int(StrIn.substring(88, 90));

    // *********************
    // 45 APPLI 2 OUTL (low nibble, 0 stands for 16)
    // *********************

    int SVAPPI2OUTL = HexFF_2_Int(StrIn.substring(90, 92)) & 0x0F;
    int SVAPPI2MAXL = 16;
    if (SVAPPI2OUTL == 0) SVAPPI2OUTL = 16;

    if (StrIn.substring(98, 100).equals("02"))
    {
      switch (SVAPPI2OUTL)
      {

        case 1:
          SVAPPI2OUTL = 17;
          break;

        case 2:
          SVAPPI2OUTL = 18;
          break;

        case 3:
          SVAPPI2OUTL = 19;
          break;

        case 4:
          SVAPPI2OUTL = 20;
          break;

      }

      SVAPPI2MAXL = 20;
    }

    if ((SVAPPI2OUTL < 4) | (SVAPPI2OUTL > SVAPPI2MAXL))
    {
      return -50; // Application 2 Output Length
    }

    // *********************
    // 45 APPLI 2 OUT (high nibble): 0 to 10
    // *********************

    int SVAPPI2OUT = (HexFF_2_Int(StrIn.substring(90, 92)) & 0xF0) >> 4;

    if (SVAPPI2OUT < 0 | SVAPPI2OUT > 10)
    {
      return -55;
    }

    if (SVAPPI2OUTL + SVAPPI2OUT > SVAPPI2MAXL)
    {
      return -53;
    }

    if (HexFF_2_Int(StrIn.substring(92, 94)) == 1 && SVAPPI2OUT > 0)
    {
      return -54;
    }

    // 47: 0 to 3
    int SVByte47 = HexFF_2_Int(StrIn.substring(94, 96));
    if (SVByte47 < 0 | SVByte47 > 3)
    {
      return -56;
    }

    // 48: 1 to 8
    int SVByte48 = HexFF_2_Int(StrIn.substring(96, 98));
    if (SVByte48 <= 0 | SVByte48 > 8)
    {
      return -57;
    }

    // 49: 0 to 2
    int SVByte49 = HexFF_2_Int(StrIn.substring(98, 100));
    if (SVByte49 < 0 | SVByte49 > 2)
    {
      return -58;
    }

    return 0;

  }

  public static boolean isTimeBased(byte[] m_dgp_sv)
  {
    long codeword_app1 = getCodewordAppi(m_dgp_sv, 1);
    long codeword_app2 = getCodewordAppi(m_dgp_sv, 2);
    // 0x8000 is bit 7 of the third code word byte: byte 33 for application 1, byte 42 for
    // application 2.
    if ((codeword_app1 & 0x08000L) == 0x08000L
        || (codeword_app2 & 0x08000L) == 0x08000L)
      return true;
    else
      return false;
  }

  public static void manySec(long systemTime_s)
  {
    try
    {
      // A negative value makes Thread.sleep throw IllegalArgumentException. An interrupt ends the
      // wait early and is passed on: the thread's interrupt flag is set again.
      Thread.sleep(systemTime_s * 1000);
    }
    catch (InterruptedException ie)
    {
      Thread.currentThread().interrupt();

    }
  }
  
  public static byte[] from_20DEC_2_To_8Bytes(String StrDTF20Bytes)
  {
      // Step 1 split into two 10-digit decimal strings
      // Step 2 convert them to 2 longs
      // Step 3 write each as 4 big-endian bytes

      byte[] ret = null;

      // Needs at least 20 characters; shorter input throws StringIndexOutOfBoundsException, and
      // null throws NullPointerException.
      String str_string_part1 = StrDTF20Bytes.substring(0, 10);
      String str_string_part2 = StrDTF20Bytes.substring(10, 20);

      long long_part1 = 0;
      long long_part2 = 0;
      try
      {
        long_part1 = Long.parseLong(str_string_part1,10);
        try
        {
          long_part2 = Long.parseLong(str_string_part2,10);
        }
        catch(NumberFormatException nfe)
        {
          long_part2 = 0;
        }
      }
      catch(NumberFormatException nfe)
      {
        // the second part stays 0 when the first one is not a number
        long_part1 = 0;
      }
      
      ret = new byte[8];

      for (int i = 0; i < 4; i++)
      {
        // Only the low 32 bits are written, big-endian: "00000000010000000256" gives 00 00 00 01
        // 00 00 01 00. A part above 4294967295 loses its high bits.
        ret[i] =   (byte)(0xFF & (long_part1 >> (24 - (i<< 3))));
      }
      for (int i=0; i<4; i++)
      {
        ret[i + 4] =   (byte)(0xFF & (long_part2 >> (24 - (i<< 3))));
      }
      return ret;
  }

}
