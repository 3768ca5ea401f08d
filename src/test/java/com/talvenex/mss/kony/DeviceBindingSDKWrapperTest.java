package com.talvenex.mss.kony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.konylabs.android.KonyMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindingSDKWrapperTest {

    @Test
    public void fingerprintIsStablePerAliasAndDevice() {
        DeviceBindingSDKWrapper wrapper = new DeviceBindingSDKWrapper();
        ActivityController<KonyMain> controller = Robolectric.buildActivity(KonyMain.class).setup();
        Settings.Secure.putString(controller.get().getContentResolver(), Settings.Secure.ANDROID_ID, "id-1");

        String first = wrapper.getDeviceFingerprint("alias");
        assertTrue(first, first.matches("[0-9A-F]{64}"));
        assertEquals(first, wrapper.getDeviceFingerprint("alias"));
        assertNotEquals(first, wrapper.getDeviceFingerprint("other alias"));

        Settings.Secure.putString(controller.get().getContentResolver(), Settings.Secure.ANDROID_ID, "id-2");
        String secondId = wrapper.getDeviceFingerprint("alias");
        assertNotEquals(first, secondId);
        ShadowBuild.setModel("other model");
        assertNotEquals(secondId, wrapper.getDeviceFingerprint("alias"));

        // an error of the library gives "default"
        assertEquals("default", wrapper.getDeviceFingerprint(""));

        controller.pause().stop().destroy();
        assertEquals("default", wrapper.getDeviceFingerprint("alias"));
    }
}
