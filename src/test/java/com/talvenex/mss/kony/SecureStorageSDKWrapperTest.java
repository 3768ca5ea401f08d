package com.talvenex.mss.kony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.konylabs.android.KonyMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageSDKWrapperTest {

    private final ActivityController<KonyMain> controller = Robolectric.buildActivity(KonyMain.class).setup();

    private final SecureStorageSDKWrapper wrapper = new SecureStorageSDKWrapper();

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    public void valuesAreWrittenReadRemovedClearedAndDeleted() {
        assertTrue(wrapper.writeKey("k1", "v1", "store", "pwd", 1000));
        assertTrue(wrapper.writeKey("k2", "v2", "store", "pwd", 1000));
        assertTrue(wrapper.writeKey("k1", "v1 again", "other", "pwd", 1000));
        assertEquals("v1", wrapper.readKey("k1", "store", "pwd", 1000));
        assertEquals("v2", wrapper.readKey("k2", "store", "pwd", 1000));
        assertFalse(wrapper.checkSupported("store", "pwd", 1000));

        assertTrue(wrapper.removeKey("k1", "store", "pwd", 1000));
        assertNull(wrapper.readKey("k1", "store", "pwd", 1000));
        assertEquals("v2", wrapper.readKey("k2", "store", "pwd", 1000));

        assertTrue(wrapper.clearAll("store", "pwd", 1000));
        assertNull(wrapper.readKey("k2", "store", "pwd", 1000));
        assertEquals("v1 again", wrapper.readKey("k1", "other", "pwd", 1000));

        assertTrue(wrapper.deleteStorage("other", "pwd", 1000));
        assertTrue(wrapper.writeKey("k2", "v2", "other", "new pwd", 10));
        assertNull(wrapper.readKey("k1", "other", "new pwd", 10));
    }

    @Test
    public void wrongPasswordOrIterationsDoNotOpenTheStore() {
        assertTrue(wrapper.writeKey("k", "v", "store", "pwd", 1000));
        assertNull(wrapper.readKey("k", "store", "Pwd", 1000));
        assertNull(wrapper.readKey("k", "store", "pwd", 999));
        assertFalse(wrapper.writeKey("k", "x", "store", "Pwd", 1000));
        assertFalse(wrapper.removeKey("k", "store", "Pwd", 1000));
        assertFalse(wrapper.clearAll("store", "Pwd", 1000));
        assertFalse(wrapper.checkSupported("store", "Pwd", 1000));
        assertFalse(wrapper.deleteStorage("store", "Pwd", 1000));
        assertEquals("v", wrapper.readKey("k", "store", "pwd", 1000));
    }
}
