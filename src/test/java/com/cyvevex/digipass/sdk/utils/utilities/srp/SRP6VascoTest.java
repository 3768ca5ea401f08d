package com.cyvevex.digipass.sdk.utils.utilities.srp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.srp.SRP6Server;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;

public class SRP6VascoTest {
    private static final BigInteger N = SRP6StandardGroups.rfc5054_1024.getN();
    private static final BigInteger G = SRP6StandardGroups.rfc5054_1024.getG();
    private static final byte[] SALT = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IDENTITY = "salt-42".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PASSWORD = "alice@example".getBytes(StandardCharsets.US_ASCII);

    private static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (byte[] p : parts) {
            md.update(p);
        }
        return md.digest();
    }

    @Test
    public void clientAndServerAgreeAndVerifyEachOther() throws Exception {
        // v = g^x with x = H(salt | H(identity ":" password)), as the client computes x.
        BigInteger x = new BigInteger(1, sha256(SALT, sha256(IDENTITY, ":".getBytes(), PASSWORD)));
        BigInteger v = SRP6VascoUtils.calculateV((byte) 3, N, G, SALT, IDENTITY, PASSWORD);
        assertEquals(G.modPow(x, N), v);

        SRP6VascoServer server = new SRP6VascoServer();
        server.init(N, G, v, (byte) 3, new SecureRandom());
        BigInteger b = server.generateServerCredentials();
        SRP6VascoClient client = new SRP6VascoClient();
        client.init(N, G, (byte) 3, new SecureRandom());
        BigInteger a = client.generateClientCredentials();
        assertEquals(G.modPow(client.getPrivA(), N), a);

        byte[] k = client.calculateHashedSecret(b, a, client.getPrivA(), SALT, IDENTITY, PASSWORD).getOutputData();
        assertEquals(32, k.length);
        assertArrayEquals(k, server.calculateHashedSecret(b, server.getPrivB(), a).getOutputData());

        byte[] m1 = SRP6VascoUtils.calculateClientEvidenceMessage((byte) 3, N, G, a, b, k, IDENTITY, SALT).getOutputData();
        assertTrue(server.verifyClientEvidenceMessage(m1, a, b, k, SALT, IDENTITY));
        byte[] m2 = SRP6VascoUtils.calculateServerEvidenceMessage((byte) 3, m1, a, k).getOutputData();
        assertTrue(client.verifyServerEvidenceMessage(m2, m1, a, k));
        m2[31] ^= 1;
        assertFalse(client.verifyServerEvidenceMessage(m2, m1, a, k));
        m1[0] ^= 1;
        assertFalse(server.verifyClientEvidenceMessage(m1, a, b, k, SALT, IDENTITY));

        // The client also agrees with bcprov's SRP-6a server.
        SRP6Server bc = new SRP6Server();
        bc.init(N, G, v, new SHA256Digest(), new SecureRandom());
        BigInteger bcB = bc.generateServerCredentials();
        byte[] kc = client.calculateHashedSecret(bcB, a, client.getPrivA(), SALT, IDENTITY, PASSWORD).getOutputData();
        assertArrayEquals(sha256(BigIntegers.asUnsignedByteArray(bc.calculateSecret(a))), kc);

        // Session key: HMAC-SHA256 keyed by the evidence over 01 00 u 00 00 01.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(k, "HmacSHA256"));
        assertArrayEquals(mac.doFinal(new byte[]{1, 0, 5, 0, 0, 1}), SRP6VascoUtils.deriveKey(k, (byte) 5).getOutputData());
    }

    private static void assertCode(int code, ThrowingRunnable r) {
        try {
            r.run();
            fail("expected " + code);
        } catch (UtilitiesSDKException e) {
            assertEquals(code, e.getReturnErrorCode());
        }
    }

    private interface ThrowingRunnable {
        void run() throws UtilitiesSDKException;
    }

    @Test
    public void badStateAndInputsGiveTheirCodes() throws Exception {
        SRP6VascoClient client = new SRP6VascoClient();
        SRP6VascoServer server = new SRP6VascoServer();
        assertCode(-4259, client::generateClientCredentials);
        assertCode(-4260, server::generateServerCredentials);
        assertEquals(-4259, client.calculateHashedSecret(G, G, G, SALT, IDENTITY, PASSWORD).getReturnCode());
        assertCode(-4246, () -> client.init(null, G, (byte) 3, new SecureRandom()));
        assertCode(-4245, () -> client.init(N, BigInteger.ZERO, (byte) 3, new SecureRandom()));
        assertCode(-4201, () -> client.init(N, G, (byte) 4, new SecureRandom()));
        assertCode(-4258, () -> client.init(N, G, (byte) 3, null));
        assertCode(-4256, () -> server.init(N, G, BigInteger.ZERO, (byte) 3, new SecureRandom()));
        assertCode(-4249, () -> SRP6VascoUtils.calculateV((byte) 3, N, G, IDENTITY, IDENTITY, PASSWORD));
        assertCode(-4248, () -> SRP6VascoUtils.calculateV((byte) 3, N, G, SALT, new byte[]{1, 2}, PASSWORD));
        assertCode(-4255, () -> SRP6VascoUtils.calculateV((byte) 3, N, G, SALT, IDENTITY, java.util.Arrays.copyOf(PASSWORD, 65)));

        client.init(N, G, (byte) 3, new SecureRandom());
        server.init(N, G, BigInteger.TEN, (byte) 3, new SecureRandom());
        BigInteger a = client.generateClientCredentials();
        BigInteger b = server.generateServerCredentials();
        assertEquals(-4233, client.calculateHashedSecret(N, a, client.getPrivA(), SALT, IDENTITY, PASSWORD).getReturnCode());
        assertEquals(-4242, client.calculateHashedSecret(b, a, N, SALT, IDENTITY, PASSWORD).getReturnCode());
        assertEquals(-4236, server.calculateHashedSecret(b, N.shiftLeft(1), a).getReturnCode());
        assertEquals(-4239, server.calculateHashedSecret(b, server.getPrivB(), N).getReturnCode());
        byte[] k = new byte[32];
        k[0] = 1;
        assertCode(-4253, () -> client.verifyServerEvidenceMessage(new byte[31], k, a, k));
        assertCode(-4251, () -> client.verifyServerEvidenceMessage(k, new byte[20], a, k));
        assertCode(-4204, () -> client.verifyServerEvidenceMessage(k, k, a, new byte[]{1}));
        assertCode(-4250, () -> server.verifyClientEvidenceMessage(null, a, b, k, SALT, IDENTITY));
        assertCode(-4249, () -> server.verifyClientEvidenceMessage(k, a, b, k, IDENTITY, IDENTITY));
        assertEquals(-4203, SRP6VascoUtils.deriveKey(new byte[32], (byte) 1).getReturnCode());
    }
}
