package com.cyvevex.digipass.sdk.models;

/**
 * Plain mutable record with no checks: masterKey starts as 16 bytes, and nothing here keeps
 * passwordMinLength at or below passwordMaxLength.
 */
public class ApplicationRecord implements SdkConstants {
	
	public byte[] 	masterKey = new byte[16];
	public byte 	format;
	public int 	passwordMinLength;
	public int  	passwordMaxLength;
	public byte 	version;
	public byte 	passwordFatal ;
	public byte 	iterationPower;
	
	public String 	serialNumber;
	
	public byte        reserved;
	
	public boolean 	passwordMandatory;
	public boolean 	highSecurity;
	
	public boolean 	activationCodeFormatHexa;
	public boolean 	exported;
	public boolean 	deleted;
	public boolean 	secureChannelEnabled;
	public boolean 	multiDeviceActivationEnabled;
	
	public boolean     primary;
	public boolean 	weakPasswordControl;

	public byte    	penaltyResetAction;
	public boolean 		backup ;
	public byte    	passwordCheckLevel ;
	public byte 		slot;
	public int 		iterationNumber;
	
	
}
