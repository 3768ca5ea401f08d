package com.cyvevex.message.client;

import com.cyvevex.message.client.obfuscated.EncoderRegistry;
import com.cyvevex.message.client.obfuscated.TextEncoder;
import com.cyvevex.message.exception.SecureMessagingSDKException;
import com.cyvevex.message.model.FormattedText;
import com.cyvevex.message.model.KeyValue;
import com.cyvevex.message.model.MultiFormattedText;
import com.cyvevex.message.model.SevenSegmentText;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;

public class SecureMessagingSDKClientTest {

    /** Packs text into the base-40 hex form that HexCodec.decodeAlphanumeric reads. */
    private static String b40(String text) {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%";
        while (text.length() % 3 != 0) text += " ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i += 3) {
            sb.append(String.format("%04X", chars.indexOf(text.charAt(i)) * 1600
                    + chars.indexOf(text.charAt(i + 1)) * 40 + chars.indexOf(text.charAt(i + 2))));
        }
        return sb.toString();
    }

    private static void fails(int code, ThrowingRunnable call) {
        assertEquals(code, assertThrows(SecureMessagingSDKException.class, call).getErrorCode());
    }

    @After
    public void restoreTables() throws Exception {
        SecureMessagingSDKClient.setCustomFontTablesIndexes(0, 1, 2, 3);
    }

    @Test
    public void parsesTransactionRequests() throws Exception {
        // Free text: the header, hidden field and base-40 examples of the code's comments.
        assertEquals("0C81", b40("201"));
        TransactionData t = SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C8D03AABBCC0C81");
        assertEquals(1, t.getAppSecurityVersion());
        assertEquals(3, t.getVersion());
        assertEquals(3, t.getCryptoIndex());
        assertEquals(3, t.getTemplateNumber());
        assertEquals(0, t.getEncodingType());
        assertTrue(t.isShowMAC() && t.isShowData() && t.containsHiddenField());
        assertFalse(t.isShowWarning() || t.isAskApproval() || t.isAskPIN());
        assertEquals(1, t.getFontTableIndex());
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC}, t.getHiddenField());
        assertEquals(2, t.getMessageType());
        assertEquals("201", t.getMessageEncoded());
        assertEquals("201", t.getFreeText().getClearText());

        // Title and key/value pairs: "%HH" decodes through the table, "K" and "K=V=W" keep no value.
        t = SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C89" + b40("%%SPAY&AMT=%A45&K&K=V=W"));
        assertEquals(0, t.getMessageType());
        assertNull(t.getHiddenField());
        assertEquals("PAY", t.getTitle().getClearText());
        assertTrue(t.getTitle().isBold());
        KeyValue[] kv = t.getKeyValueArray();
        assertEquals(3, kv.length);
        assertEquals("AMT", kv[0].getKey().getClearText());
        assertEquals("\u20AC5", kv[0].getValue().getClearText());
        assertEquals("AMT=%A45", kv[0].toString());
        assertEquals("K", kv[1].toString());
        assertEquals("K", kv[2].toString());

        // Title and challenge; '=' in the title is a tab.
        t = SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C89" + b40("A=B&1234"));
        assertEquals(1, t.getMessageType());
        assertEquals("A\tB", t.getTitle().getClearText());
        assertEquals("1234", t.getChallenge().getClearText());
        // A trailing '&' leaves a single field: free text.
        assertEquals(2, SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C89" + b40("TITLE&")).getMessageType());

        // Multi-formatted free text is rebuilt through the table and prints back as received.
        t = SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C89" + b40("%%C%%SAB%%I%A4"));
        MultiFormattedText m = t.getMultiFormattedFreeText();
        assertNull(t.getFreeText());
        assertEquals("AB\u20AC", m.getClearText());
        assertEquals('C', m.getTextAlignment());
        assertTrue(m.getFormattedTextList().get(0).isBold());
        assertTrue(m.getFormattedTextList().get(1).isItalic());
        assertEquals("%%C%%SAB%%I%A4", m.toString());
    }

    @Test
    public void setsFontTables() throws Exception {
        // Header font index 1 names the second active table: Cyrillic. The challenge uses the
        // first active table (Legacy, ISO-8859-15), where C0 is another letter.
        SecureMessagingSDKClient.setCustomFontTablesIndexes(0, 3, -1, -1);
        TransactionData t = SecureMessagingSDKClient.parseBodyTransactionRequest("000001" + b40("%C0&%C0"));
        assertEquals(3, t.getFontTableIndex());
        assertEquals("\u0420", t.getTitle().getClearText());
        assertEquals("\u00C0", t.getChallenge().getClearText());

        SecureMessagingSDKClient.setCustomFontTablesIndexes(3, -1, -1, -1);
        t = SecureMessagingSDKClient.parseBodyTransactionRequest("000000" + b40("%%S%B6%%I%D0"));
        assertEquals("\u0416\u0430", t.getMultiFormattedFreeText().getClearText());
        assertEquals("%%S%B6%%I%D0", t.getMultiFormattedFreeText().toString());

        // Table 4 becomes usable only once it is active.
        fails(-4820, () -> EncoderRegistry.getEncoder(4));
        SecureMessagingSDKClient.setCustomFontTablesIndexes(4, 2, -1, -1);
        assertEquals(Arrays.asList(4, 2), EncoderRegistry.activeIndexes);
        assertEquals("%BC", EncoderRegistry.getEncoder(4).encode("\u0152"));
    }

    @Test
    public void encodesAndDecodesText() throws Exception {
        TextEncoder standard = EncoderRegistry.getEncoder(1);
        assertEquals("A%62&=%A4%BE", standard.encode("Ab\n\t\u20AC\u0178"));
        assertEquals("Ab\n\t\u20AC\u0178", standard.decode("A%62&=%A4%BE"));
        assertEquals("%A4", EncoderRegistry.getEncoder(0).encode("\u20AC"));
        // Every byte the encoders decode encodes back.
        for (int index = 0; index < 5; index++) {
            TextEncoder encoder = EncoderRegistry.encoders.get(index);
            for (int b = 0x80; b <= 0xFF; b++) {
                String escape = String.format("%%%02X", b);
                assertEquals(escape, encoder.encode(encoder.decode(escape)));
            }
        }
    }

    @Test
    public void formatsText() throws Exception {
        FormattedText f = FormattedText.parseText("%%R%%L%%AX", 0);
        assertEquals("X", f.getClearText());
        assertEquals('R', f.getColor());
        assertEquals('L', f.getTextAlignment());
        assertTrue(f.isInverse() && !f.isBold() && !f.isItalic());
        assertEquals("%%L%%R%%AX", f.toString());
        assertEquals("%%D%%G%%S%61", new FormattedText("a", true, false, false, 'G', 'D', 1).toString());
        assertEquals("", new FormattedText().toString());

        MultiFormattedText m = new MultiFormattedText(Arrays.asList(FormattedText.parseText("%%L%%IA", 1),
                FormattedText.parseText("%%C%%NB", 1)), 'D');
        assertEquals("%%D%%IA%%NB", m.toString());
        assertTrue(MultiFormattedText.isMultiFormattedText(m.toString()));
        assertFalse(MultiFormattedText.isMultiFormattedText("%%S%%IAB"));

        assertEquals("0000000000000CB6", new SevenSegmentText("12").toString());
        assertEquals("PIN=0000000000000CB6", new KeyValue(FormattedText.parseText("PIN", 0), new SevenSegmentText("12")).toString());
    }

    @Test
    public void parsesDeactivationAndCredentials() throws Exception {
        DeactivationData d = SecureMessagingSDKClient.parseBodyDeactivateRequest("0005");
        assertEquals(0, d.bodyType);
        assertEquals(5, d.sequenceNumber);

        CredentialsData c = SecureMessagingSDKClient.parseCredentialsMessage("12" + "06414243" + "043132" + "00" + "0258");
        assertEquals(12, c.featuresByte);
        assertEquals("ABC", c.caSystemLabel);
        assertEquals("12", c.deviceSecret);
        assertEquals("", c.fipsLabel);
        assertEquals("X", c.applicationId);
    }

    @Test
    public void rejectsBadInput() throws Exception {
        // Transaction requests
        fails(-4842, () -> SecureMessagingSDKClient.parseBodyTransactionRequest(""));
        fails(-4843, () -> SecureMessagingSDKClient.parseBodyTransactionRequest("5A3G8D"));
        fails(-4844, () -> SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C8D0"));
        fails(-4845, () -> SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C"));
        fails(-4841, () -> SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C8D"));
        fails(-4800, () -> SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C8D05AABB"));
        fails(-4841, () -> SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C890C81AA"));
        fails(-4841, () -> SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C89FFFF"));
        fails(-4841, () -> SecureMessagingSDKClient.parseBodyTransactionRequest("5A3C89" + b40("%G1")));

        // Deactivation requests
        fails(-4842, () -> SecureMessagingSDKClient.parseBodyDeactivateRequest(null));
        fails(-4841, () -> SecureMessagingSDKClient.parseBodyDeactivateRequest("005"));
        fails(-4843, () -> SecureMessagingSDKClient.parseBodyDeactivateRequest("00G5"));
        fails(-4841, () -> SecureMessagingSDKClient.parseBodyDeactivateRequest("0105"));
        fails(-4841, () -> SecureMessagingSDKClient.parseBodyDeactivateRequest("0000"));
        fails(-4841, () -> SecureMessagingSDKClient.parseBodyDeactivateRequest("0064"));

        // Credentials messages
        fails(-4835, () -> SecureMessagingSDKClient.parseCredentialsMessage(""));
        fails(-4836, () -> SecureMessagingSDKClient.parseCredentialsMessage("12064"));
        fails(-4836, () -> SecureMessagingSDKClient.parseCredentialsMessage("1A06414243043132000258"));
        fails(-4836, () -> SecureMessagingSDKClient.parseCredentialsMessage("1210414243"));
        fails(-4836, () -> SecureMessagingSDKClient.parseCredentialsMessage("1206414243043132000258AA"));

        // Font tables: a failed call keeps the active list.
        fails(-4866, () -> SecureMessagingSDKClient.setCustomFontTablesIndexes(1, -1, 2, -1));
        fails(-4867, () -> SecureMessagingSDKClient.setCustomFontTablesIndexes(-1, -1, -1, -1));
        fails(-4820, () -> SecureMessagingSDKClient.setCustomFontTablesIndexes(0, 5, -1, -1));
        assertEquals(Arrays.asList(0, 1, 2, 3), EncoderRegistry.activeIndexes);
        SecureMessagingSDKClient.setCustomFontTablesIndexes(2, 0, -1, -1);
        fails(-4820, () -> SecureMessagingSDKClient.parseBodyTransactionRequest("00000A0C81"));

        // Text
        fails(-4861, () -> EncoderRegistry.getEncoder(2).encode("\u0416"));
        fails(-4841, () -> EncoderRegistry.getEncoder(0).decode("A%4"));
        fails(-4800, () -> EncoderRegistry.getEncoder(0).decode(null));
        fails(-4864, () -> new MultiFormattedText(Collections.emptyList(), 'L'));
        fails(-4865, () -> new MultiFormattedText(Collections.singletonList(new FormattedText()), 'L'));
        fails(-4841, () -> MultiFormattedText.parseText("", 0));
        fails(-4864, () -> MultiFormattedText.parseText("AB", 0));
        fails(-4848, () -> new SevenSegmentText("123456789"));
        fails(-4847, () -> new SevenSegmentText("K"));
    }
}
