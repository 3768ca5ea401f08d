/*
 * Converts between strings and the byte arrays that WBCSDK encrypt and decrypt take, creating a
 * new WBCSDKTablesImpl for each call. encrypt returns hex text, and decrypt reads its input as hex
 * and returns UTF-8 text.
 */
package com.talvenex.mss.kony;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;
import com.cyvevex.digipass.sdk.utils.wbc.WBCSDK;
import com.cyvevex.digipass.sdk.utils.wbc.WBCSDKException;
import com.talvenex.wbc.WBCSDKTablesImpl;

public  class WBCSDKWrapper {

	public WBCSDKWrapper() {
	}

	public String encrypt(int UserBlock, int SecBlock, String K_WBC, String ChallengeOut) {
		byte[] aKWBC = UtilitiesSDK.hexaToBytes(K_WBC);
		// getBytes uses the platform default charset, while decrypt decodes the result with UTF-8.
		byte[] aChallengeOut = ChallengeOut.getBytes();

		// byteValue keeps only the low 8 bits, so 300 becomes 44 and 200 becomes -56.
		byte bUserBlock = new Integer(UserBlock).byteValue();
		byte bSecBlock = new Integer(SecBlock).byteValue();

		try {
			byte[] aProtectedData = WBCSDK.encrypt(bUserBlock, bSecBlock, new WBCSDKTablesImpl(), aKWBC, aChallengeOut);
			return UtilitiesSDK.bytesToHexa(aProtectedData);
		} catch (WBCSDKException ex) {
			// On an SDK error this message text is returned in place of hex; other exceptions fall
			// through to the empty string below.
			return "WBCSDKException occurred with error code: " + ex.getErrorCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

	public String decrypt(int UserBlock, int SecBlock, String K_WBC, String ChallengeIn) {
		byte[] aKWBC = UtilitiesSDK.hexaToBytes(K_WBC);
		byte[] aChallengeIn = UtilitiesSDK.hexaToBytes(ChallengeIn);

		byte bUserBlock = new Integer(UserBlock).byteValue();
		byte bSecBlock = new Integer(SecBlock).byteValue();
		try {
			byte[] aPlainData = WBCSDK.decrypt(bUserBlock, bSecBlock, new WBCSDKTablesImpl(), aKWBC, aChallengeIn);
			return new String(aPlainData, "UTF-8");
		} catch (WBCSDKException ex) {
			return "A WBCSDKException occurred with error code: " + ex.getErrorCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}
}
