/*
 * Provides the steps that cipherRounds chains together: nibble S-boxes with a 128-bit matrix at
 * input and output, ShiftRows, and pairs of table passes. Each pair first expands the 16 state
 * bytes into strip bytes and then folds each strip back into one state byte. A fold combines two
 * bytes at a time through packed 4-bit tables, looking up the high and low nibbles separately.
 * Each step reads its tables and writes into caller-owned state and strip buffers, which are
 * reused from layer to layer.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

public class WbAesRounds {
    // Each table byte packs two 4-bit entries: indexes below 128 use the low nibble, the rest the high nibble
    public static byte getNibbleFromTable(byte highNibble, byte lowNibble, byte[] table) {
        // Callers pass values below 16. High 0x9 and low 0x3 give index 0x93 = 147, which reads
        // the high nibble of table[19].
        int index = toUnsigned((byte) ((highNibble << 4) | lowNibble));
        int value;
        if (index < 128) {
            value = table[index];
        } else {
            // The table byte is sign-extended before the shift, but the final mask keeps only its
            // bits 4 to 7.
            value = table[index - 128] >>> 4;
        }
        return (byte) (value & 0xf);
    }

    /**
     * The high nibbles of first and second form a lookup in tables4[0], and the low nibbles form
     * one in tables4[1]. For example, 0xA3 with 0x5C looks up 0xA5 and 0x3C.
     */
    public static byte mixNibblePair(byte first, byte second, byte[][] tables4) {
        byte hi = getNibbleFromTable((byte) ((toUnsigned(first) >>> 4) & 0xff),
                (byte) ((toUnsigned(second) >>> 4) & 0xff), tables4[0]);
        byte lo = getNibbleFromTable((byte) (first & 0xf), (byte) (second & 0xf), tables4[1]);
        return (byte) (lo | (hi << 4));
    }

    /**
     * Maps one byte through two 16-entry tables: tables4[0] for the high nibble and tables4[1] for
     * the low nibble.
     */
    public static byte mixNibble(byte value, byte[][] tables4) {
        int lowNibble = toUnsigned((byte) (value & 0xf));
        int unsignedValue = toUnsigned(value);
        byte lo = tables4[1][lowNibble];
        byte hi = tables4[0][(unsignedValue >>> 4) & 0xff];
        return (byte) ((hi << 4) | lo);
    }

    public static int toUnsigned(byte value) {
        return value & 0xff;
    }

    /**
     * Rotates left by shift positions, so shift 1 turns [a,b,c,d] into [b,c,d,a]. Any other shift
     * value leaves the row unchanged.
     */
    public static void rotateWord(byte[] row, int shift) {
        if (shift == 1) {
            byte temp = row[0];
            row[0] = row[1];
            row[1] = row[2];
            row[2] = row[3];
            row[3] = temp;
        } else if (shift == 2) {
            byte temp0 = row[0];
            byte temp1 = row[1];

            row[0] = row[2];
            row[1] = row[3];
            row[2] = temp0;
            row[3] = temp1;
        } else if (shift == 3) {
            // A shift of 3 equals a right rotation by one, so [a,b,c,d] becomes [d,a,b,c].
            byte temp = row[3];

            row[3] = row[2];
            row[2] = row[1];
            row[1] = row[0];
            row[0] = temp;
        }
    }

    /**
     * out needs at least 16 bytes. mixed is read row by row and written column by column, so
     * mixed[1] lands in out[4].
     */
    public static void applyOutputLayer(byte[] out, byte[][] in, MzdMatrix mulMzd, byte[][][][] sbox) {
        byte[] flat = new byte[16];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                flat[i * 4 + j] = mixNibble(in[i][j], sbox[i][j]);
            }
        }

        byte[] mixed = mulMzd.mul_array_by_matrix_128x128(flat);

        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                out[j * 4 + i] = mixed[i * 4 + j];
            }
        }
    }

    /**
     * Row r rotates left by r and row 0 stays as it is; row 1 [a,b,c,d] becomes [b,c,d,a].
     */
    public static void shiftRows(byte[][] state) {
        rotateWord(state[1], 1);
        rotateWord(state[2], 2);
        rotateWord(state[3], 3);
    }

    /**
     * in is read column-major and needs at least 16 bytes: in[1] goes to transposed[4], which is
     * row 1, column 0, before the multiply.
     */
    public static void applyInputLayer(byte[][] out, byte[] in, MzdMatrix mulMzd, byte[][][][] sbox) {
        byte[] transposed = new byte[16];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                transposed[i * 4 + j] = in[j * 4 + i];
            }
        }

        byte[] mixed = mulMzd.mul_array_by_matrix_128x128(transposed);

        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                out[i][j] = mixNibble(mixed[i * 4 + j], sbox[i][j]);
            }
        }
    }

    /**
     * Seeds each state byte with strip byte 15, then folds bytes 14 down to 0 into it using table
     * pair k, which is why the fold tables hold 15 pairs.
     */
    public static void foldStrips128(byte[][] outState, byte[][][] strips, byte[][][][][] tables) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                outState[i][j] = strips[i][j][15];
                for (int k = 14; k != -1; --k) {
                    outState[i][j] = mixNibblePair(strips[i][j][k], outState[i][j], tables[i][j][k]);
                }
            }
        }
    }

    /**
     * Each state byte selects a 256-entry row of 16 bytes. Byte k goes to strip (k/4, k%4) at slot
     * i*4+j, so every strip collects one byte from each of the 16 state positions.
     */
    public static void expandStateTables(byte[][][] strips, byte[][] inState, byte[][][][] tables) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                for (int k = 0; k < 16; ++k) {
                    int index = toUnsigned(inState[i][j]);
                    strips[k / 4][k % 4][i * 4 + j] = tables[i][j][index][k];
                }
            }
        }
    }

    /**
     * The same fold as foldStrips128, but over 4 strip bytes with 3 table pairs.
     */
    public static void foldStrips32(byte[][] outState, byte[][][] strips, byte[][][][][] tables) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                outState[i][j] = strips[i][j][3];
                for (int k = 2; k != -1; --k) {
                    outState[i][j] = mixNibblePair(strips[i][j][k], outState[i][j], tables[i][j][k]);
                }
            }
        }
    }

    /**
     * Each state byte selects 4 bytes, and byte k goes to strips[k][j][i]. Strip (k, j) therefore
     * gathers the four bytes of column j, one from each row.
     */
    public static void expandStateTablesTransposed(byte[][][] strips, byte[][] inState, byte[][][][] tables) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                for (int k = 0; k < 4; ++k) {
                    int index = toUnsigned(inState[i][j]);
                    strips[k][j][i] = tables[i][j][index][k];
                }
            }
        }
    }

    /**
     * Each table kind gets its own name here: typeIA and typeIB use the 16-byte strip pair, while
     * typeIII and the typeIV_II and typeIV_III folds use the 4-byte pair.
     */
    public static void expandTypeIAs(byte[][][] strips, byte[][] inState, byte[][][][] tables) {
        expandStateTables(strips, inState, tables);
    }

    public static void foldTypeIV_IAs(byte[][] outState, byte[][][] strips, byte[][][][][] tables) {
        foldStrips128(outState, strips, tables);
    }

    public static void expandTypeIBs(byte[][][] strips, byte[][] inState, byte[][][][] tables) {
        expandStateTables(strips, inState, tables);
    }

    public static void foldTypeIV_IBs(byte[][] outState, byte[][][] strips, byte[][][][][] tables) {
        foldStrips128(outState, strips, tables);
    }

    public static void expandTypeIIIs(byte[][][] strips, byte[][] inState, byte[][][][] tables) {
        expandStateTablesTransposed(strips, inState, tables);
    }

    public static void foldTypeIV_IIs(byte[][] outState, byte[][][] strips, byte[][][][][] tables) {
        foldStrips32(outState, strips, tables);
    }

    public static void foldTypeIV_IIIs(byte[][] outState, byte[][][] strips, byte[][][][][] tables) {
        foldStrips32(outState, strips, tables);
    }
}
