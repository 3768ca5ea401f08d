/*
 * Holds the five values parsed from a credentials message as public fields. The constructor sets
 * them all at once, with no checks.
 */
package com.cyvevex.message.client;

/**
 * Contains the parsed data of a credentials message.
 */
public class CredentialsData {

	/**
	 * The features byte, read as two decimal digits.
	 */
	public int featuresByte;
	public String caSystemLabel;
	public String deviceSecret;
	public String fipsLabel;
	public String applicationId;

	public CredentialsData(int featuresByte, String caSystemLabel, String deviceSecret, String fipsLabel, String applicationId) {
		this.featuresByte = featuresByte;
		this.caSystemLabel = caSystemLabel;
		this.deviceSecret = deviceSecret;
		this.fipsLabel = fipsLabel;
		this.applicationId = applicationId;
	}
}
