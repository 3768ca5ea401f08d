package com.cyvevex.digipass.sdk.utils.wbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talvenex.wbc.WBCSDKTablesImpl;
import java.nio.charset.StandardCharsets;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class WBCSDKTest {
    /** AES/CTR under the placeholder (all-zero) key that the generated tables stand in for. */
    public static byte[] jceCtr(byte[] counter, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(counter));
        return c.doFinal(data);
    }

    @Test
    public void encryptIsAesCtrUnderThePlaceholderKey() throws Exception {
        byte[] counter = new byte[16];
        for (int i = 0; i < 16; i++) counter[i] = (byte) (0xf0 + i);
        byte[] data = "a text of more than two blocks, 45 bytes long".getBytes(StandardCharsets.UTF_8);
        byte[] out = WBCSDK.encrypt((byte) 3, (byte) 4, new WBCSDKTablesImpl(), counter, data);
        assertArrayEquals(jceCtr(counter, data), out);
        assertArrayEquals(data, WBCSDK.decrypt((byte) 3, (byte) 4, new WBCSDKTablesImpl(), counter, out));
    }

    @Test
    public void badRevisionCounterOrTablesGiveTheirCodes() {
        byte[] data = {1, 2, 3};
        // {major, minor, counter length}; a zero length here also passes no tables.
        byte[][] args = {{2, 4, 16}, {3, 5, 16}, {3, 4, 15}, {3, 4, 0}};
        int[] codes = {-5551, -5552, -5555, -5553};
        for (int i = 0; i < args.length; i++) {
            try {
                WBCSDK.encrypt(args[i][0], args[i][1], args[i][2] == 0 ? null : new WBCSDKTablesImpl(), new byte[args[i][2]], data);
                fail("case " + i);
            } catch (WBCSDKException e) {
                assertEquals(codes[i], e.getErrorCode());
            }
        }
    }
}
