package com.cyvevex.digipass.sdk.utils.securestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageSDKTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private interface Call {
        void run() throws SecureStorageSDKException;
    }

    @Test
    public void errorCodes() throws Exception {
        assertCode(-4301, () -> SecureStorageSDK.init(null, "pwd", 10, context));
        assertCode(-4301, () -> SecureStorageSDK.init("", "pwd", 10, context));
        assertCode(-4302, () -> SecureStorageSDK.init("store", null, 10, context));
        assertCode(-4303, () -> SecureStorageSDK.init("store", "pwd", 0, context));
        assertCode(-4304, () -> SecureStorageSDK.init("store", "pwd", 10, null));
        assertCode(-4304, () -> SecureStorageSDK.delete("store", null));

        SecureStorageSDK store = SecureStorageSDK.init("store", "pwd", 10, context);
        assertCode(-4307, () -> store.putString(null, "v"));
        assertCode(-4307, () -> store.putString("k", null));
        assertCode(-4307, () -> store.getString(null));
        assertCode(-4307, () -> store.remove(null));
        assertCode(-4302, () -> store.write(null, 10, context));
        assertCode(-4303, () -> store.write("pwd", -1, context));
        store.putString("k", "v");
        store.write("pwd", 10, context);

        // a damaged file: too short, then a changed ciphertext under the right password
        File file = new File(context.getFilesDir(), "store.store");
        byte[] data = Files.readAllBytes(file.toPath());
        Files.write(file.toPath(), Arrays.copyOf(data, 63));
        assertCode(-4305, () -> SecureStorageSDK.init("store", "pwd", 10, context));
        data[data.length - 1] ^= 0x7D;
        Files.write(file.toPath(), data);
        assertCode(-4305, () -> SecureStorageSDK.init("store", "pwd", 10, context));
    }

    private static void assertCode(int code, Call call) {
        try {
            call.run();
            fail("no exception for " + code);
        } catch (SecureStorageSDKException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
