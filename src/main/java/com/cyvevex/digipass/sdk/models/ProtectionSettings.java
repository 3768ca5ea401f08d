/*
 * Holds one activation's codeword twice: raw in bytes, and decoded into the named flags and
 * numbers. No code here keeps the two in step, so whoever changes one must change the other.
 */
package com.cyvevex.digipass.sdk.models;

/**
 * Plain mutable holder of the 4-byte codeword of an activation, one field per value that
 * RecordCodec.parseFlags decodes and DigipassCodeCalculator reads; bytes keeps the raw codeword.
 */
public class ProtectionSettings {

	/**
	 * Starts as four zero bytes, and the flags and numbers start false and 0, until they are set.
	 */
	public byte[]	bytes = new byte[4];

	public boolean	bit31;
	public boolean	bit25;
	public boolean	bit24;
	public boolean	bit10;

	public boolean	binaryHead;
	public boolean	binaryTail;
	public boolean	chained;
	public boolean	copyByte;
	public boolean	doubleEncrypted;
	public boolean	encrypted;
	public boolean	foldTag;
	public boolean	hashMode;
	public boolean	modTime;
	public boolean	packed;
	public boolean	padDigit;
	public boolean	plainText;
	public boolean	reversed;
	public boolean	singleEncrypted;
	public boolean	timeBased;
	public boolean	useCounter;
	public boolean	useTimeHigh;
	public boolean	useTimeLow;
	public boolean	xorFirstHalf;
	public boolean	xorSecondHalf;

	public long		encoding;
	public long		paddingCount;
	public long		paddingHigh;
	public long		paddingLow;
	public long		timeStep;
}
