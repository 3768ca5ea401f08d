/*
 * Builds a per-device fingerprint string from the key alias, optionally the Android id, and fixed
 * Build fields, then hashes it with SHA-256. Parameters are checked before any device data is
 * read.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes a fingerprint that binds data to this device.
 */
public class DeviceBindingSDK {

    /**
     * Returns the device fingerprint: the hexadecimal SHA-256 hash of the key alias, the Android id
     * (when asked for) and the device's build fields. It is the same on every call for the same
     * device and alias.
     *
     * @param params
     *            the key alias, the context and whether to use the Android id.
     * @return the fingerprint, 64 hexadecimal characters.
     * @throws DeviceBindingSDKException
     *             if a parameter is missing (see its error codes).
     */
    public static String getFingerprint(DeviceBindingSDKParams params) throws DeviceBindingSDKException {
        // The checks run in this order, so with several faults the first one decides the code:
        // null params give -4401 before any alias or context check.
        if (params == null) {
            throw new DeviceBindingSDKException(-4401, null);
        }
        if (params.keyAlias == null || params.keyAlias.isEmpty()) {
            throw new DeviceBindingSDKException(-4402, null);
        }
        if (params.context == null) {
            throw new DeviceBindingSDKException(-4403, null);
        }

        // The layout is alias, then \0 and the Android id when it is used, then \0 and each Build
        // field. The \0 separators keep the field boundaries, so "ab"+"c" and "a"+"bc" hash
        // differently.
        StringBuilder data = new StringBuilder(params.keyAlias);
        if (params.androidId) {
            // The Android id is read only when it is asked for, so the context is used for nothing
            // else here.
            String androidId = Settings.Secure.getString(params.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.isEmpty()) {
                throw new DeviceBindingSDKException(-4404, null);
            }
            data.append('\0').append(androidId);
        }
        // Changing this list or its order changes every fingerprint. A null Build field is
        // appended as the text "null".
        for (String field : new String[] {Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE,
                Build.MANUFACTURER, Build.MODEL, Build.PRODUCT}) {
            data.append('\0').append(field);
        }

        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.toString().getBytes(StandardCharsets.UTF_8));
            // %064X left-pads with zeros, so a hash that starts with zero bytes still gives 64
            // upper case hex characters. The signum 1 keeps the BigInteger positive.
            return String.format("%064X", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new DeviceBindingSDKException(-4400, e);
        }
    }
}
