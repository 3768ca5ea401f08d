/*
 * Tests VDS_PINManager on a DV activated from a plain 0xE0 activation file with PIN 1234. Each
 * manager holds a PIN, the SV and its own DV; tests move DVs between managers with getDV and setDV
 * so that tries and locks carry over. validPIN reports an error code and the attempts left, and
 * the constructor throws VDS_PINException for a bad PIN or SV.
 */
package com.cyvevex.digipass.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.api.DP4Java;
import com.cyvevex.digipass.api.DP4JavaTest;
import com.cyvevex.digipass.managers.excxeption.VDS_PINException;
import com.cyvevex.digipass.util.VDS_Crypto;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Test;

public class VDS_PINManagerTest {

    /** {sv, dv, key} of a DV activated from an activation file with PIN 1234. */
    static byte[][] activated() throws Exception {
        Hashtable<String, Object> h = DP4JavaTest.fad(0xE0, "", null);
        new VDS_FADManager().getActivationData(h);
        byte[][] d = DP4JavaTest.activate(h, null);
        return new byte[][] {(byte[]) h.get("sv"), d[0], d[1]};
    }

    @Test
    public void validPinAfterSetNewPin() throws Exception {
        byte[][] a = activated();
        VDS_PINManager pm = new VDS_PINManager(new DP4Java(), "1234", a[0], a[1]);
        byte[] key = new byte[16], newKey = new byte[16];
        assertEquals(0, pm.validPIN(key).getErrorCode());
        assertArrayEquals(a[2], key);
        // After the change the same manager validates with the new PIN, and validPIN returns the
        // new key.
        assertEquals(0, pm.setNewPIN("1234", "7391", newKey));
        VDS_ApplicationError e = pm.validPIN(key);
        assertEquals(0, e.getErrorCode());
        assertArrayEquals(newKey, key);
        // the stored token key now opens with the new PIN's key
        assertArrayEquals(DP4JavaTest.Y, VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_S, newKey, Arrays.copyOfRange(pm.getDV(), 10, 26), null));
        assertEquals(0, pm.weakPINControl("1234", "7391"));
        // The same PIN as old and new is refused as weak.
        assertEquals(-102, pm.weakPINControl("7391", "7391"));
        // Sequences such as 7890 and 9753, and the empty PIN, are all refused with -102.
        assertEquals(-102, VDS_PINManager.weakPINControlEx(null, "7890"));
        assertEquals(-102, VDS_PINManager.weakPINControlEx(null, "9753"));
        assertEquals(-102, VDS_PINManager.weakPINControlEx(null, ""));
    }

    @Test
    public void wrongPinUntilLockAndBadPolicies() throws Exception {
        byte[][] a = activated();
        DP4Java dp4 = new DP4Java();
        byte[] key = new byte[16];
        VDS_PINManager wrong = new VDS_PINManager(dp4, "9999", a[0], a[1]);
        VDS_ApplicationError e = wrong.validPIN(key);
        assertEquals(-101, e.getErrorCode());
        // The SV allows 2 tries, so one failure leaves 1.
        assertEquals(1, e.getAttemptsLeft());
        // a right PIN restores the tries
        VDS_PINManager right = new VDS_PINManager(dp4, "1234", a[0], wrong.getDV());
        assertEquals(0, right.validPIN(key).getErrorCode());
        // Each manager keeps its own DV, so the restored one has to be handed back before the next
        // tries.
        wrong.setDV(right.getDV());
        assertEquals(1, wrong.validPIN(key).getAttemptsLeft());
        assertEquals(0, wrong.validPIN(key).getAttemptsLeft());
        e = wrong.validPIN(key);
        // Once no tries are left the next call returns -105.
        assertEquals(-105, e.getErrorCode());
        assertEquals(0, e.getAttemptsLeft());
        // the lock cleared the DV: the right PIN no longer opens it
        right.setDV(wrong.getDV());
        assertEquals(-105, right.validPIN(key).getErrorCode());
        assertArrayEquals(new byte[16], Arrays.copyOfRange(right.getDV(), 10, 26));
        byte[] bad = a[0].clone();
        // Changing SV byte 23 to 7 makes the constructor throw -24, the same code the file parser
        // gives for that byte.
        bad[23] = 7;
        // A two-digit PIN throws -114.
        for (Object[] c : new Object[][] {{"12", a[0], -114}, {"1234", bad, -24}}) {
            try {
                new VDS_PINManager(dp4, (String) c[0], (byte[]) c[1], a[1]);
                fail();
            } catch (Exception x) {
                assertTrue(x instanceof VDS_PINException);
                assertEquals(c[2], ((VDS_PINException) x).getErrorCode());
            }
        }
    }
}
