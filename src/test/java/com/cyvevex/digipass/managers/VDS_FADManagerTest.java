/*
 * Tests VDS_FADManager, which parses an activation file from a Hashtable and writes the SV, serial
 * digits, codes and ERC back into the same table. Files come from DP4JavaTest.fad for each
 * activation type, both plain and with alea-encrypted parts, so the parsed values can be compared
 * with what fad put in. The second test corrupts single fields and expects the matching
 * VDS_FADException code.
 */
package com.cyvevex.digipass.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cyvevex.digipass.api.DP4JavaTest;
import com.cyvevex.digipass.managers.excxeption.VDS_FADException;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Test;

public class VDS_FADManagerTest {

    @Test
    public void activationFileOfEachFormat() throws Exception {
        VDS_FADManager m = new VDS_FADManager();
        // Lengths follow from fad: 126 characters of SV and tail, plus 16 hex or 20 decimal
        // characters per code.
        int[] atypes = {0xD0, 0xD2, 0xE0, 0xE2}, lengths = {142, 146, 158, 166};
        String[] names = {"CUSTOM BASIC HEX", "CUSTOM BASIC DEC_2", "CUSTOM HIGH HEX", "CUSTOM HIGH DEC_2"};
        String erc = DP4JavaTest.erc("0000000A");
        for (int t = 0; t < 4; t++) {
            for (boolean hidden : new boolean[] {false, true}) {
                boolean hex = (atypes[t] & 2) == 0;
                // fad encrypts ERCs for hexadecimal types only, so only those get one.
                Hashtable<String, Object> h = DP4JavaTest.fad(atypes[t], hidden ? "5EED42" : "", hidden && hex ? erc : null);
                // The file was encrypted under "5EED42", but the table holds alea and chs apart;
                // parsing still recovering the plain SV shows that the two are joined again.
                if (hidden) {
                    h.put("alea", "5EED");
                    h.put("chs", "42");
                }
                assertEquals(lengths[t], ((String) h.get("xfad")).length());
                m.getActivationData(h);
                assertEquals(names[t], h.get("atype_string"));
                assertArrayEquals(DP4JavaTest.sv(atypes[t]), (byte[]) h.get("sv"));
                assertEquals(DP4JavaTest.SNS, h.get("sns"));
                assertEquals(DP4JavaTest.acode(Arrays.copyOf(DP4JavaTest.Y, 8)), h.get("acode1"));
                assertEquals((atypes[t] & 0x20) != 0, h.containsKey("acode2"));
                if (h.containsKey("acode2"))
                    assertEquals(DP4JavaTest.acode(Arrays.copyOfRange(DP4JavaTest.Y, 8, 16)), h.get("acode2"));
                // erc_hex is present only when the file carried an ERC.
                assertEquals(hidden && hex ? erc : null, h.get("erc_hex"));
            }
        }
        // the file's ERC sets the event counter on activation
        Hashtable<String, Object> h = DP4JavaTest.fad(0xE0, "5EED", erc);
        m.getActivationData(h);
        byte[] dv = DP4JavaTest.activate(h, (String) h.get("erc_hex"))[0];
        // The ERC block "0000000A" sets the event counter at DV bytes 34 to 37 to 10.
        assertArrayEquals(new byte[] {0, 0, 0, 10}, Arrays.copyOfRange(dv, 34, 38));
        // an ERC typed in decimal: its last 8 hexadecimal characters as 10 digits, the rest before them
        h = new Hashtable<>();
        // "80" in hex is 128, followed by the remaining hex characters as exactly 10 decimal
        // digits.
        h.put("erc_dec2", Long.parseLong(erc.substring(0, 2), 16) + String.format("%010d", Long.parseLong(erc.substring(2), 16)));
        m.getERCHexFromERCDec2(h);
        assertEquals(erc, h.get("erc_hex"));
    }

    @Test
    public void malformedActivationFiles() throws Exception {
        String good = (String) DP4JavaTest.fad(0xD0, "", null).get("xfad");
        String[][] cases = {
            {good.substring(2), "-20"}, {good.substring(0, 141) + "G", "-19"},
            {good.substring(0, 44) + "90" + good.substring(46), "-91"}, {good.substring(0, 44) + "50" + good.substring(46), "-92"},
            {good.substring(0, 44) + "C0" + good.substring(46), "-93"}, {good.substring(0, 44) + "F0" + good.substring(46), "-94"},
            {good.substring(0, 44) + "D1" + good.substring(46), "-90"}, {good.substring(0, 46) + "07" + good.substring(48), "-24"},
            {good, "-17"}, {good, "-9"}, {null, "-9"}};
        for (String[] c : cases) {
            Hashtable<String, Object> h = new Hashtable<>();
            h.put("xfad", c[0] == null ? good : c[0]);
            if (c[1].equals("-17"))
                h.put("alea", String.format("%513d", 1));
            if (c[1].equals("-9") && c[0] != null) {
                h.put("alea", "5EED");
                // An ERC beginning with 'G' fails to parse with -9.
                h.put("xerc", "G" + good.substring(0, 65));
            }
            try {
                if (c[0] == null) {
                    // "12A" is not decimal, so the ERC conversion throws -9.
                    h.put("erc_dec2", "12A");
                    new VDS_FADManager().getERCHexFromERCDec2(h);
                } else {
                    new VDS_FADManager().getActivationData(h);
                }
                fail(c[1]);
            } catch (VDS_FADException e) {
                assertEquals(Integer.parseInt(c[1]), e.getErrorCode());
            }
        }
        Hashtable<String, Object> h = new Hashtable<>();
        h.put("erc_dec2", "");
        new VDS_FADManager().getERCHexFromERCDec2(h);
        // An empty decimal ERC writes no erc_hex and throws nothing.
        assertFalse(h.containsKey("erc_hex"));
    }
}
