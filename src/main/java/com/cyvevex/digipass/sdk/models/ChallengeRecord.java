/*
 * Plain mutable record with no methods or checks. header starts as 4 bytes and every other array
 * as 16 bytes, while the byte and boolean fields default to 0 and false.
 */
package com.cyvevex.digipass.sdk.models;

public class ChallengeRecord implements SdkConstants {

	public byte[] header = new byte[4];
	
	
	public byte[] challenge = new byte[16];
	public byte[] response = new byte[16];
	public byte[] nonce = new byte[16];
	public byte[] digest = new byte[16];

	public byte[] secretA = new byte[16];
	public byte[] secretB = new byte[16];
	public byte[] sessionKey = new byte[16];
	public byte[] sessionMac = new byte[16];
	
	public byte type;
	public byte index;
	public byte rank;
	public byte passwordFatalCounter ;
	public byte option;
	public byte version;
	
	public byte flags;
	public byte status;	
	public byte channel;
	
	public boolean     secureChannelActivated;
	public boolean		passwordDerivationActivated;
	public boolean		passwordProtected;
	
	public boolean		tokenDerivationActivated;
}
