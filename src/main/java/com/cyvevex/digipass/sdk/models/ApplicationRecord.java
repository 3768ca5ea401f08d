package com.cyvevex.digipass.sdk.models;

/**
 * Plain mutable record with no checks: identifier starts as 16 bytes, and nothing here keeps
 * minValue at or below maxValue.
 */
public class ApplicationRecord implements SdkConstants {
	
	public byte[] 	identifier = new byte[16];
	public byte 	format;
	public int 	maxValue;
	public int  	minValue;
	public byte 	kind;
	public byte 	group ;
	public byte 	mode;
	
	public String 	label;
	
	public byte        reserved;
	
	public boolean 	hidden;
	public boolean 	readOnly;
	
	public boolean 	autoRun;
	public boolean 	exported;
	public boolean 	deleted;
	public boolean 	shared;
	public boolean 	ephemeral;
	
	public boolean     primary;
	public boolean 	strict;

	public byte    	priority;
	public boolean 		backup ;
	public byte    	level ;
	public byte 		slot;
	public int 		size;
	
	
}
