/*
 * Runs UtilitiesSDK's table-driven operation on a byte array and returns the output or throws a
 * WBCSDKException. encrypt first reads twelve encodings and lookup tables from the WBCSDKTables
 * object. It passes them, with the counter and data, to UtilitiesSDK.encrypt and maps that call's
 * return codes onto this package's error codes. decrypt makes the same call with the same
 * arguments.
 */
package com.cyvevex.digipass.sdk.utils.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

public class WBCSDK
{
   public static final String VERSION = "4.24.0";


   public static byte[] encrypt(
      byte CBrevMajor, byte CBrevMinor, WBCSDKTables wbcTables, byte[] initCounter,
      byte[] data) throws WBCSDKException
   {
      byte[] output = null;

      // Null tables fail at once with -5553, the code also used when a table getter throws.
      if(wbcTables != null)
      {
         // The try covers both the table reads and the cipher call. WBCSDKException is rethrown
         // unchanged so its specific code survives, and any other exception becomes -5550.
         try
         {
            MzdMatrix initialEncoding, finalDecoding;
            byte[][][][] typeIaInputSbox, typeIbOutputSboxInv;
            byte[][][][] typeIas,typeIbs;
            byte[][][][][] typeIVIas, typeIVIbs;
            byte[][][][][] typeIIs, typeIIIs;
            byte[][][][][][] typeIVIIs, typeIVIIIs;

            // The getters run while holding the class lock, so table reads from concurrent encrypt
            // calls never overlap.
            synchronized(WBCSDK.class){
               try
               {
                  initialEncoding = wbcTables.getInitialEncoding();
                  typeIaInputSbox = wbcTables.getTypeIA_input_sbox();
                  typeIas = wbcTables.getTypeIAs();
                  typeIVIas = wbcTables.getTypeIV_IAs();
                  typeIIs = wbcTables.getTypeIIs();
                  typeIVIIs = wbcTables.getTypeIV_IIs();
                  typeIIIs = wbcTables.getTypeIIIs();
                  typeIVIIIs = wbcTables.getTypeIV_IIIs();
                  typeIbs = wbcTables.getTypeIBs();
                  typeIVIbs = wbcTables.getTypeIV_IBs();
                  finalDecoding = wbcTables.getFinalDecoding();
                  typeIbOutputSboxInv = wbcTables.getTypeIB_output_sbox_inv();
               }
               catch (Exception tableEx) {throw new WBCSDKException(-5553);}
            }


            UtilitiesSDKCryptoResponse resp = UtilitiesSDK.encrypt(CBrevMajor, CBrevMinor, initialEncoding, typeIaInputSbox, typeIas, typeIVIas, typeIIs, typeIVIIs, typeIIIs, typeIVIIIs, typeIbs, typeIVIbs, finalDecoding, typeIbOutputSboxInv, initCounter, data);

            // Only return code 0 yields data; seven known codes map one to one onto package codes,
            // and any other value becomes -5550.
            if(resp.getReturnCode()==0)
               output = resp.getOutputData();
            else if(resp.getReturnCode()==-4231)
               throw new WBCSDKException(-5553);
            else if(resp.getReturnCode()==-4232)
               throw new WBCSDKException(-5554);
            else if(resp.getReturnCode()==-4201)
               throw new WBCSDKException(-5551);
            else if(resp.getReturnCode()==-4202)
               throw new WBCSDKException(-5552);
            else if(resp.getReturnCode()==-4205)
               throw new WBCSDKException(-5556);
            else if(resp.getReturnCode()==-4206)
               throw new WBCSDKException(-5557);
            else if(resp.getReturnCode()==-4207)
               throw new WBCSDKException(-5555);
            else
               throw new WBCSDKException(-5550);
         }
         catch(WBCSDKException wbcEx){throw wbcEx;}
         catch (Exception ex) {throw new WBCSDKException(-5550);}
      }
      else
         throw new WBCSDKException(-5553);

      // Reached only when the return code was 0, since every other path throws.
      return output;
   }


   /**
    * Delegates to {@link #encrypt} with the same arguments.
    *
    * @param CBrevMajor    Passed on to encrypt
    * @param CBrevMinor    Passed on to encrypt
    * @param wbcCodeBook   The white-box tables.
    * @param initCounter   The initial counter.
    * @param data          The data to be decrypted.
    * @return              the processed data.
    * @throws WBCSDKException
    */
   public static byte[] decrypt(byte CBrevMajor, byte CBrevMinor, WBCSDKTables wbcCodeBook, byte[] initCounter, byte[] data) throws WBCSDKException {
      return WBCSDK.encrypt(CBrevMajor, CBrevMinor, wbcCodeBook, initCounter, data);
   }
}
