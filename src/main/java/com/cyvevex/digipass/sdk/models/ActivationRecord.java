package com.cyvevex.digipass.sdk.models;

/**
 * Plain mutable record with no checks; seed and key start as 8-byte arrays and settings is created
 * per instance.
 */
public class ActivationRecord implements SdkConstants {

	public boolean			enabled;
	public boolean			active;
	public boolean			locked;
	
	public boolean			expired;
	public int				counter;
	public int				limit;
	public byte 			state;
	public byte				type;
	public byte				mode;
	public int				retries;
	public String			serial;
	public byte[]			seed = new byte[8];
	public byte[]			key = new byte[8];
	public long				endTime;
	public long				startTime;
	public ProtectionSettings 		settings  = new ProtectionSettings();
}
