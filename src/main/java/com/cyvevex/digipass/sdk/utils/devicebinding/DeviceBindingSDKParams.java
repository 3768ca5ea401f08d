/*
 * Holds the inputs of getFingerprint. No values are checked here; getFingerprint rejects a null or
 * empty alias and a null context.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding;

import android.content.Context;

/**
 * Input of {@link DeviceBindingSDK#getFingerprint(DeviceBindingSDKParams)}.
 */
public class DeviceBindingSDKParams {

    /**
     * These fields are package-private so DeviceBindingSDK reads them directly.
     */
    final String keyAlias;

    final Context context;

    /**
     * False unless useAndroidId(true) is called, and it can still be changed after construction.
     */
    boolean androidId;

    /**
     * @param keyAlias
     *            the alias the fingerprint is made for; another alias gives another fingerprint.
     * @param context
     *            the context used to read the Android id.
     */
    public DeviceBindingSDKParams(String keyAlias, Context context) {
        this.keyAlias = keyAlias;
        this.context = context;
    }

    /**
     * @param useAndroidId
     *            whether the device's Android id goes into the fingerprint (off by default).
     */
    public void useAndroidId(boolean useAndroidId) {
        this.androidId = useAndroidId;
    }
}
