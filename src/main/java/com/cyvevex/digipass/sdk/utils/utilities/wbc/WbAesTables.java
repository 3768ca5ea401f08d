/*
 * Generates a complete white-box AES-128 table set from PLACEHOLDER_KEY and two external encodings
 * passed in by the caller. The field initialisers allocate every table and fill the two typeIV_IA
 * and typeIV_IB XOR sets; these run before the constructor body. The constructor then builds the
 * AES s-box, expands the key and fills the round tables to match the encodings. builtIn caches one
 * instance with identity encodings.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

/**
 * Stand-in for the maker's white-box table data, which is not in the tree: one AES-128 table set
 * computed from a placeholder all-zero key in the shapes WbAesUtils allocates. It has no internal
 * encodings, so it hides nothing; it only lets the table cipher compute AES under that key.
 * In cipherRounds order: typeIAs undo the input s-box and add round key 0; each of the nine rounds
 * runs typeIIs (SubBytes and MixColumns) then typeIIIs (AddRoundKey); typeIBs apply the last
 * SubBytes, add round key 10 and undo the output s-box. Every typeIV table XORs two nibbles, and
 * both matrices are the identity.
 */
public class WbAesTables {
    /**
     * The placeholder key, all zero bytes like the code's other key constants.
     */
    private static final byte[] PLACEHOLDER_KEY = new byte[16];

    /**
     * Row k of MixColumns is this row rotated right by k.
     */
    private static final int[] MIX = {2, 3, 1, 1};

    /**
     * Only read or written inside the synchronized builtIn, so it is guarded by the class lock.
     */
    private static WbAesTables builtIn;

    public final MzdMatrix typeIA_input_mix = identityMatrix();
    public final MzdMatrix typeIB_output_mix = identityMatrix();
    public final byte[][][][] typeIA_input_sbox;
    public final byte[][][][] typeIB_output_sbox_inv;
    /**
     * Allocated here and filled by the constructor; any slot it never writes stays zero.
     */
    public final byte[][][][] typeIAs = WbAesUtils.init_typeIAs();
    public final byte[][][][] typeIBs = WbAesUtils.init_typeIBs();
    public final byte[][][][][] typeIV_IAs = xorTables(WbAesUtils.init_typeIV_IAs());
    public final byte[][][][][] typeIV_IBs = xorTables(WbAesUtils.init_typeIV_IBs());
    public final byte[][][][][] typeIIs = WbAesUtils.init_typeIIs();
    public final byte[][][][][] typeIIIs = WbAesUtils.init_typeIIIs();
    public final byte[][][][][][] typeIV_IIs = WbAesUtils.init_typeIV_IIs();
    public final byte[][][][][][] typeIV_IIIs = WbAesUtils.init_typeIV_IIIs();

    /**
     * The SDK's built-in set, with identity s-boxes. It is built on first use and then shared.
     */
    public static synchronized WbAesTables builtIn() {
        // Creating the instance inside the synchronized method means concurrent first callers
        // build the set only once.
        if (builtIn == null) {
            builtIn = new WbAesTables(identitySbox(), identitySbox());
        }
        return builtIn;
    }

    /**
     * Builds the set under the placeholder key around the given external encodings: inputSbox as
     * applyInputLayer applies it and outputSboxInv as applyOutputLayer applies it.
     */
    public WbAesTables(byte[][][][] inputSbox, byte[][][][] outputSboxInv) {
        typeIA_input_sbox = inputSbox;
        typeIB_output_sbox_inv = outputSboxInv;
        int[] sbox = new int[256];
        for (int x = 0; x < 256; ++x) {
            // inv becomes the multiplicative inverse of x, found by trying every y. x = 0 has no
            // inverse and keeps inv at 0.
            int inv = 0;
            for (int y = 1; y < 256 && x != 0; ++y) {
                if (gmul(x, y) == 1) inv = y;
            }
            // AES affine step. Example: x = 1 has inverse 1, so the result is 1^2^4^8^0x10^0x63 =
            // 0x7c, and x = 0 gives 0x63.
            sbox[x] = inv ^ rotl(inv, 1) ^ rotl(inv, 2) ^ rotl(inv, 3) ^ rotl(inv, 4) ^ 0x63;
        }
        // AES-128 key schedule; byte 4*c+r of round key n is rk[n*16+4*c+r].
        int[] rk = new int[176];
        // Round key 0 is the key itself. The & 0xff turns signed bytes into 0..255 so they can
        // index sbox.
        for (int n = 0; n < 16; ++n) rk[n] = PLACEHOLDER_KEY[n] & 0xff;
        // Each pass writes one 4-byte word. rcon advances only after a word that starts a round
        // key.
        for (int n = 16, rcon = 1; n < 176; n += 4) {
            for (int r = 0; r < 4; ++r) {
                int t = rk[n - 4 + r];
                // The first word of each round key rotates the previous word by one byte, passes
                // it through the s-box and XORs rcon into byte 0.
                if (n % 16 == 0) {
                    t = sbox[rk[n - 4 + (r + 1) % 4]] ^ (r == 0 ? rcon : 0);
                }
                rk[n + r] = rk[n - 16 + r] ^ t;
            }
            // Doubling in GF(2^8) gives 1, 2, 4, up to 0x80, then 0x1b and 0x36 for round key 10.
            if (n % 16 == 0) rcon = gmul(rcon, 2);
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                // Writing b at index mixNibble(b) inverts the encoding of state byte (i, j). This
                // needs each encoding to be a bijection; otherwise later bytes overwrite earlier
                // ones.
                int[] decodeIn = new int[256];
                int[] encodeOut = new int[256];
                for (int b = 0; b < 256; ++b) {
                    decodeIn[WbAesRounds.mixNibble((byte) b, inputSbox[i][j]) & 0xff] = b;
                    encodeOut[WbAesRounds.mixNibble((byte) b, outputSboxInv[i][j]) & 0xff] = b;
                }
                for (int x = 0; x < 256; ++x) {
                    // The output slot is i*4+j, but the key byte is rk[4*j+i], because the key
                    // schedule stores bytes by column. Example: i = 1 and j = 2 fill slot 6 from
                    // key byte 9.
                    typeIAs[i][j][x][i * 4 + j] = (byte) (decodeIn[x] ^ rk[4 * j + i]);
                    // Last round: SubBytes, then round key 10 at offset 160, then the output
                    // encoding. There is no MixColumns.
                    typeIBs[i][j][x][i * 4 + j] = (byte) encodeOut[sbox[x] ^ rk[160 + 4 * j + i]];
                    for (int round = 0; round < 9; ++round) {
                        for (int k = 0; k < 4; ++k) {
                            // Coefficient MIX[(i-k) mod 4], where +4 keeps the index non-negative.
                            // Example: row 0 gives 2, 1, 1, 3 for k = 0 to 3.
                            typeIIs[round][i][j][x][k] = (byte) gmul(MIX[(i - k + 4) % 4], sbox[x]);
                        }
                        // Round r+1 uses the round key starting at rk[16*(r+1)]; only byte i of
                        // the output is set.
                        typeIIIs[round][i][j][x][i] = (byte) (x ^ rk[16 * (round + 1) + 4 * j + i]);
                    }
                }
            }
        }
        for (int round = 0; round < 9; ++round) {
            xorTables(typeIV_IIs[round]);
            xorTables(typeIV_IIIs[round]);
        }
    }

    /**
     * Shift-and-add multiplication in GF(2^8): a doubles each step and is reduced by 0x11b when it
     * passes 8 bits. Example: gmul(0x57, 0x13) = 0xfe. Inputs must be 0..255.
     */
    private static int gmul(int a, int b) {
        int p = 0;
        for (; b != 0; b >>= 1) {
            if ((b & 1) != 0) p ^= a;
            a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11b : 0);
        }
        return p;
    }

    /**
     * 8-bit left rotation; x must be 0..255 and n 1..7.
     */
    private static int rotl(int x, int n) {
        return ((x << n) | (x >>> (8 - n))) & 0xff;
    }

    /**
     * Fills every 128-byte table with the nibble XOR that getNibbleFromTable reads: entry m holds
     * the result for index m in its low nibble and for index m + 128 in its high nibble.
     */
    private static byte[][][][][] xorTables(byte[][][][][] tables) {
        for (byte[][][][] a : tables) for (byte[][][] b : a) for (byte[][] c : b) for (byte[] t : c) {
            for (int m = 0; m < 128; ++m) {
                // m>>4 is a high nibble from 0 to 7 and m&15 is the low nibble. The |8 gives the
                // high nibble for index m+128. Example: m = 0x35 stores 3^5 = 6 low and 11^5 = 14
                // high, giving 0xE6.
                t[m] = (byte) (((m >> 4) ^ (m & 0xf)) | ((((m >> 4) | 8) ^ (m & 0xf)) << 4));
            }
        }
        return tables;
    }

    private static byte[][][][] identitySbox() {
        // builtIn uses this shape for the output encoding too, so the two shapes must agree.
        byte[][][][] sbox = WbAesUtils.init_typeIA_input_sbox();
        for (byte[][][] a : sbox) for (byte[][] b : a) for (byte[] t : b) {
            for (int c = 0; c < 16; ++c) t[c] = (byte) c;
        }
        return sbox;
    }

    private static MzdMatrix identityMatrix() {
        // One bit per bit of the 128-bit block; setting the diagonal makes it the identity.
        MzdMatrix m = new MzdMatrix(128, 128);
        for (int i = 0; i < 128; ++i) m.mzd_write_bit(i, i, 1);
        return m;
    }
}
