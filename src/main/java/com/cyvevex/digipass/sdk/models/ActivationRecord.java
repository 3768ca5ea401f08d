package com.cyvevex.digipass.sdk.models;

/**
 * Plain mutable record with no checks; dataFieldsMinLength and dataFieldsMaxLength start as 8-byte
 * arrays and settings is created per instance.
 */
public class ActivationRecord implements SdkConstants {

	public boolean			enabled;
	public boolean			active;
	public boolean			locked;
	
	public boolean			checkDigit;
	public int				responseLength;
	public int				hostCodeLength;
	public byte 			dataFieldNumber;
	public byte				index;
	public byte				mode;
	public int				inputKind;
	public String			name;
	public byte[]			dataFieldsMinLength = new byte[8];
	public byte[]			dataFieldsMaxLength = new byte[8];
	public long				lastTimeUsed;
	public long				eventCounter;
	public ProtectionSettings 		settings  = new ProtectionSettings();
}
