/*
 * A plain carrier with no logic: the key and check arrays are allocated at their fixed sizes,
 * while staticVector and staticVectorDigest start null.
 */
package com.cyvevex.digipass.sdk.obfuscated;

/**
 * Parts of a license message body: the encrypted license key (body bytes 17 to 32), its 3-byte
 * check value (bytes 36 to 38), and then either the static vector or the digest of the one given
 * as activation code.
 */
public class ChannelBuffers {
    public byte[] encryptedLicenseKey = new byte[16];
    public byte[] licenseKeyCheck = new byte[3];
    public byte[] staticVector;
    public byte[] staticVectorDigest;
}
