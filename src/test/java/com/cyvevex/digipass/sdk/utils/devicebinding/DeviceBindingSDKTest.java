/*
 * Runs under Robolectric so the test can set Settings.Secure.ANDROID_ID, and checks that
 * DeviceBindingSDK.getFingerprint uses the Android ID only after useAndroidId(true), and which
 * error code each bad parameter set raises.
 */
package com.cyvevex.digipass.sdk.utils.devicebinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindingSDKTest {

    @Test
    public void androidIdOnlyWhenAskedAndErrorCodes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the ID null, a fingerprint is still produced while the ID is not requested; once it
        // is requested, the null ID gives -4404.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        DeviceBindingSDKParams params = new DeviceBindingSDKParams("alias", context);
        String withoutId = DeviceBindingSDK.getFingerprint(params);
        params.useAndroidId(true);
        assertCode(-4404, params);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "id-1");
        // Setting the ID changes the fingerprint, so the ID enters it.
        assertNotEquals(withoutId, DeviceBindingSDK.getFingerprint(params));

        // Null params give -4401, a null or empty alias -4402, and a null context -4403.
        assertCode(-4401, null);
        assertCode(-4402, new DeviceBindingSDKParams(null, context));
        assertCode(-4402, new DeviceBindingSDKParams("", context));
        assertCode(-4403, new DeviceBindingSDKParams("alias", null));
    }

    private static void assertCode(int code, DeviceBindingSDKParams params) {
        // fail throws an AssertionError, which the catch for DeviceBindingSDKException does not
        // catch, so a call that returns normally fails the test.
        try {
            DeviceBindingSDK.getFingerprint(params);
            fail("no exception for " + code);
        } catch (DeviceBindingSDKException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
