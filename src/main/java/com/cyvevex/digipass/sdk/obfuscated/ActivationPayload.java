/*
 * Holds the fields of an activation message body that activateDevice reads at fixed byte offsets.
 */
package com.cyvevex.digipass.sdk.obfuscated;

public class ActivationPayload {
    public byte[] checkBytes = new byte[4];
    public byte mode;
    public byte[] keyMaterial = new byte[16];
    public byte counter;
    public byte[] secondaryKey = new byte[16];
    public boolean secondKeyPresent;
}
