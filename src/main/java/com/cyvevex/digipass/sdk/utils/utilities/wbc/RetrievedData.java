/*
 * Public pair of returned bytes and an int status.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc;

/**
 * Data read back from a dump, with its status (0 on success).
 */
public class RetrievedData {
	public byte[] data;
	public int status;
}
