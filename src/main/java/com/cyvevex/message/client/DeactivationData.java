/*
 * Holds a parsed deactivate request's body type and sequence number. The setters store values as
 * given, with no range check.
 */
package com.cyvevex.message.client;

/**
 * Contains the parsed data of a deactivate request.
 */
public class DeactivationData {

	/**
	 * The body type byte, always 0 for a valid request.
	 */
	public int bodyType;
	/**
	 * The sequence number, 1 to 99.
	 */
	public int sequenceNumber;

	public void setBodyType(int bodyType) {
		this.bodyType = bodyType;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
