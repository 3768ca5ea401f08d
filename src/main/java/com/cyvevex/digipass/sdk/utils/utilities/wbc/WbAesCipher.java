/*
 * Encrypts data with AES-style rounds built entirely from lookup tables and two 128-bit matrix
 * multiplies, either in counter mode or one 16-byte block at a time. The public entry points check
 * the revision bytes, the inputs and the table sizes, then hand the tables to cipherRounds.
 * cipherRounds runs a block through the WbAesRounds steps using fresh buffers from WbAesUtils. In
 * counter mode, ctrCore encrypts a private copy of the 16-byte counter for each block and XORs the
 * result into the data. Each method that returns a UtilitiesSDKCryptoResponse catches Exception
 * and reports either 0 with output or a negative error code.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDKException;
import com.cyvevex.digipass.sdk.utils.utilities.obfuscated.MatrixCache;
import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

/**
 * Has only static methods and no fields, so no state is kept between calls apart from the class
 * lock taken in ctrCryptWithTables.
 */
public class WbAesCipher {
    /**
     * Caller-supplied tables and revision bytes go straight to ctrCore, so the major revision must
     * be 3, the minor revision 4, and initCounter exactly 16 bytes.
     */
    public static UtilitiesSDKCryptoResponse runTableCipher(byte CBrevMajor,
                                                            byte CBrevMinor,
                                                            MzdMatrix typeIA_input_mix,
                                                            byte[][][][] typeIA_input_sbox,
                                                            byte[][][][] typeIAs,
                                                            byte[][][][][] typeIV_IAs,
                                                            byte[][][][][] typeIIs,
                                                            byte[][][][][][] typeIV_IIs,
                                                            byte[][][][][] typeIIIs,
                                                            byte[][][][][][] typeIV_IIIs,
                                                            byte[][][][] typeIBs,
                                                            byte[][][][][] typeIV_IBs,
                                                            MzdMatrix typeIB_output_mix,
                                                            byte[][][][] typeIB_output_sbox_inv,
                                                            byte[] initCounter,
                                                            byte[] plainText) {
        return ctrCore(
                CBrevMajor,
                CBrevMinor,
                typeIA_input_mix,
                typeIA_input_sbox,
                typeIAs,
                typeIV_IAs,
                typeIIs,
                typeIV_IIs,
                typeIIIs,
                typeIV_IIIs,
                typeIBs,
                typeIV_IBs,
                typeIB_output_mix,
                typeIB_output_sbox_inv,
                initCounter,
                plainText
        );
    }

    /**
     * Encrypts exactly one 16-byte block, with no counter and no revision check. Null data gives
     * -4205, and empty data or any length other than 16 gives -4206. A wrong table size gives
     * -4231, and any other exception, such as one from a null matrix, gives -4299.
     */
    public static UtilitiesSDKCryptoResponse encryptBlock(MzdMatrix typeIA_input_mix,
                                                          byte[][][][] typeIA_input_sbox,
                                                          byte[][][][] typeIAs,
                                                          byte[][][][][] typeIV_IAs,
                                                          byte[][][][][] typeIIs,
                                                          byte[][][][][][] typeIV_IIs,
                                                          byte[][][][][] typeIIIs,
                                                          byte[][][][][][] typeIV_IIIs,
                                                          byte[][][][] typeIBs,
                                                          byte[][][][][] typeIV_IBs,
                                                          MzdMatrix typeIB_output_mix,
                                                          byte[][][][] typeIB_output_sbox_inv,
                                                          byte[] data) {
        try {
            // checkNonEmpty runs first so that a null array is reported as -4205 before
            // data.length is read on the next line.
            checkNonEmpty(data);
            if (data.length != 16) return new UtilitiesSDKCryptoResponse(-4206);

            checkTableDimensions(
                    typeIA_input_sbox,
                    typeIAs,
                    typeIV_IAs,
                    typeIIs,
                    typeIV_IIs,
                    typeIIIs,
                    typeIV_IIIs,
                    typeIBs,
                    typeIV_IBs,
                    typeIB_output_sbox_inv);

            byte[] out = cipherRounds(
                    typeIA_input_mix,
                    typeIB_output_mix,
                    typeIA_input_sbox,
                    typeIAs,
                    typeIV_IAs,
                    typeIIs,
                    typeIV_IIs,
                    typeIIIs,
                    typeIV_IIIs,
                    typeIBs,
                    typeIV_IBs,
                    typeIB_output_sbox_inv,
                    data
            );

            // 0 marks success, and out carries the 16 encrypted bytes.
            return new UtilitiesSDKCryptoResponse(0, out);
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Takes the tables from MatrixCache and a fixed revision, so callers supply only the 16-byte
     * counter and the data.
     */
    public static UtilitiesSDKCryptoResponse ctrCrypt(byte[] initCounter, byte[] plainText) {
        return ctrCryptWithTables(initCounter, plainText);
    }

    /**
     * The major byte is checked first, so when both bytes are wrong the result is -4201.
     */
    public static void checkCipherParams(byte CBrevMajor, byte CBrevMinor) throws UtilitiesSDKException {
        if (CBrevMajor != 3) throw new UtilitiesSDKException(-4201);

        if (CBrevMinor != 4) throw new UtilitiesSDKException(-4202);
    }

    public static void checkNonEmpty(byte[] data) throws UtilitiesSDKException {
        // Null is reported as -4205 before the length is read, and a zero-length array gives
        // -4206.
        if (data == null) throw new UtilitiesSDKException(-4205);

        if (data.length == 0) throw new UtilitiesSDKException(-4206);
    }

    /**
     * Compares only the product of each table's dimensions, measured through index 0, against the
     * sizes the WbAesUtils allocators produce. These are 4*4*2*16 = 512 for the two nibble S-box
     * sets, 4*4*256*16 = 65536 for typeIAs and typeIBs, and 4*4*15*2*128 = 61440 for their fold
     * tables.
     */
    public static void checkTableDimensions(byte[][][][] typeIA_input_sbox,
                                            byte[][][][] typeIAs,
                                            byte[][][][][] typeIV_IAs,
                                            byte[][][][][] typeIIs,
                                            byte[][][][][][] typeIV_IIs,
                                            byte[][][][][] typeIIIs,
                                            byte[][][][][][] typeIV_IIIs,
                                            byte[][][][] typeIBs,
                                            byte[][][][][] typeIV_IBs,
                                            byte[][][][] typeIB_output_sbox_inv) throws UtilitiesSDKException {
        try {
            // A null or empty table throws on these length reads, and the catch at the end turns
            // that into -4231 as well.
            int dInSbox1 = typeIA_input_sbox.length;
            int dInSbox2 = typeIA_input_sbox[0].length;
            int dInSbox3 = typeIA_input_sbox[0][0].length;
            int dInSbox4 = typeIA_input_sbox[0][0][0].length;
            if (typeIA_input_sbox == null || dInSbox1 * dInSbox2 * dInSbox3 * dInSbox4 != 512) {
                throw new UtilitiesSDKException(-4231);
            }

            int dIA1 = typeIAs.length;
            int dIA2 = typeIAs[0].length;
            int dIA3 = typeIAs[0][0].length;
            int dIA4 = typeIAs[0][0][0].length;
            if (typeIAs == null || dIA1 * dIA2 * dIA3 * dIA4 != 65536) {
                throw new UtilitiesSDKException(-4231);
            }

            int dIV_IA1 = typeIV_IAs.length;
            int dIV_IA2 = typeIV_IAs[0].length;
            int dIV_IA3 = typeIV_IAs[0][0].length;
            int dIV_IA4 = typeIV_IAs[0][0][0].length;
            int dIV_IA5 = typeIV_IAs[0][0][0][0].length;
            if (typeIV_IAs == null || dIV_IA1 * dIV_IA2 * dIV_IA3 * dIV_IA4 * dIV_IA5 != 61440) {
                throw new UtilitiesSDKException(-4231);
            }

            int dII1 = typeIIs.length;
            int dII2 = typeIIs[0].length;
            int dII3 = typeIIs[0][0].length;
            int dII4 = typeIIs[0][0][0].length;
            int dII5 = typeIIs[0][0][0][0].length;
            // 9*4*4*256*4 = 147456, the same total as typeIIIs.
            if (typeIIs == null || dII1 * dII2 * dII3 * dII4 * dII5 != 147456) {
                throw new UtilitiesSDKException(-4231);
            }

            int dIV_II1 = typeIV_IIs.length;
            int dIV_II2 = typeIV_IIs[0].length;
            int dIV_II3 = typeIV_IIs[0][0].length;
            int dIV_II4 = typeIV_IIs[0][0][0].length;
            int dIV_II5 = typeIV_IIs[0][0][0][0].length;
            int dIV_II6 = typeIV_IIs[0][0][0][0][0].length;
            // 9*4*4*3*2*128 = 110592, the same total as typeIV_IIIs.
            if (typeIV_IIs == null || dIV_II1 * dIV_II2 * dIV_II3 * dIV_II4 * dIV_II5 * dIV_II6 != 110592) {
                throw new UtilitiesSDKException(-4231);
            }

            int dIII1 = typeIIIs.length;
            int dIII2 = typeIIIs[0].length;
            int dIII3 = typeIIIs[0][0].length;
            int dIII4 = typeIIIs[0][0][0].length;
            int dIII5 = typeIIIs[0][0][0][0].length;
            if (typeIIIs == null || dIII1 * dIII2 * dIII3 * dIII4 * dIII5 != 147456) {
                throw new UtilitiesSDKException(-4231);
            }

            int dIV_III1 = typeIV_IIIs.length;
            int dIV_III2 = typeIV_IIIs[0].length;
            int dIV_III3 = typeIV_IIIs[0][0].length;
            int dIV_III4 = typeIV_IIIs[0][0][0].length;
            int dIV_III5 = typeIV_IIIs[0][0][0][0].length;
            int dIV_III6 = typeIV_IIIs[0][0][0][0][0].length;
            if (typeIV_IIIs == null || dIV_III1 * dIV_III2 * dIV_III3 * dIV_III4 * dIV_III5 * dIV_III6 != 110592) {
                throw new UtilitiesSDKException(-4231);
            }

            int dIB1 = typeIBs.length;
            int dIB2 = typeIBs[0].length;
            int dIB3 = typeIBs[0][0].length;
            int dIB4 = typeIBs[0][0][0].length;
            if (typeIBs == null || dIB1 * dIB2 * dIB3 * dIB4 != 65536) {
                throw new UtilitiesSDKException(-4231);
            }

            int dIV_IB1 = typeIV_IBs.length;
            int dIV_IB2 = typeIV_IBs[0].length;
            int dIV_IB3 = typeIV_IBs[0][0].length;
            int dIV_IB4 = typeIV_IBs[0][0][0].length;
            int dIV_IB5 = typeIV_IBs[0][0][0][0].length;
            if (typeIV_IBs == null || dIV_IB1 * dIV_IB2 * dIV_IB3 * dIV_IB4 * dIV_IB5 != 61440) {
                throw new UtilitiesSDKException(-4231);
            }

            int dOutSboxInv1 = typeIB_output_sbox_inv.length;
            int dOutSboxInv2 = typeIB_output_sbox_inv[0].length;
            int dOutSboxInv3 = typeIB_output_sbox_inv[0][0].length;
            int dOutSboxInv4 = typeIB_output_sbox_inv[0][0][0].length;
            if (typeIB_output_sbox_inv == null || dOutSboxInv1 * dOutSboxInv2 * dOutSboxInv3 * dOutSboxInv4 != 512) {
                throw new UtilitiesSDKException(-4231);
            }
        } catch (Exception e) {
            // Every failure in the block, including the -4231 thrown above, leaves as -4231.
            throw new UtilitiesSDKException(-4231);
        }
    }

    /**
     * Runs one block through the table network. block must have at least 16 bytes, and only the first
     * 16 output bytes are written. Layer order is: input layer, one 128-byte-strip pass, nine
     * rounds of shift plus two 4-byte-strip passes, then a final shift, a 128-byte-strip pass and
     * the output layer.
     */
    public static byte[] cipherRounds(MzdMatrix typeIA_input_mix,
                                      MzdMatrix typeIB_output_mix,
                                      byte[][][][] typeIA_input_sbox,
                                      byte[][][][] typeIAs,
                                      byte[][][][][] typeIV_IAs,
                                      byte[][][][][] typeIIs,
                                      byte[][][][][][] typeIV_IIs,
                                      byte[][][][][] typeIIIs,
                                      byte[][][][][][] typeIV_IIIs,
                                      byte[][][][] typeIBs,
                                      byte[][][][][] typeIV_IBs,
                                      byte[][][][] typeIB_output_sbox_inv,
                                      byte[] block) {
        // Output is sized from block; ctrCore always passes 16 bytes.
        byte[] stateResult = new byte[block.length];
        // Working buffers are allocated per call, so calls share no working state; the round steps
        // only read the tables.
        byte[][] states = WbAesUtils.init_state();
        byte[][][] strips32 = WbAesUtils.init_strips32();
        byte[][][] strips128 = WbAesUtils.init_strips128();

        // Input bytes are taken column by column into the 4x4 state, mixed by the 128-bit matrix,
        // and then passed through per-byte nibble S-boxes.
        WbAesRounds.applyInputLayer(states, block, typeIA_input_mix, typeIA_input_sbox);
        // The first table layer spreads each state byte into 16 strip bytes through a 256-entry
        // lookup, and the typeIV_IAs tables fold each 16-byte strip back into one state byte.
        WbAesRounds.expandTypeIAs(strips128, states, typeIAs);
        WbAesRounds.foldTypeIV_IAs(states, strips128, typeIV_IAs);

        // round indexes the first dimension (9) of typeIIs, typeIV_IIs, typeIIIs and typeIV_IIIs.
        for (int round = 0; round < 9; ++round) {
            // ShiftRows runs before the round's tables, so each table is indexed by the position a
            // byte holds after the shift.
            WbAesRounds.shiftRows(states);
            // typeIIs expand each byte into 4 strip bytes grouped by column, and typeIV_IIs fold
            // each 4-byte strip back to one state byte. The typeIII pair then repeats the same
            // expand and fold within the round.
            WbAesRounds.expandStateTablesTransposed(strips32, states, typeIIs[round]);
            WbAesRounds.foldTypeIV_IIs(states, strips32, typeIV_IIs[round]);
            WbAesRounds.expandTypeIIIs(strips32, states, typeIIIs[round]);
            WbAesRounds.foldTypeIV_IIIs(states, strips32, typeIV_IIIs[round]);
        }

        // The last shift is followed directly by the typeIB layer, with no typeII or typeIII pass
        // in between.
        WbAesRounds.shiftRows(states);
        WbAesRounds.expandTypeIBs(strips128, states, typeIBs);
        WbAesRounds.foldTypeIV_IBs(states, strips128, typeIV_IBs);
        // The output layer writes the state back column by column into stateResult, mirroring the
        // ordering of the input layer.
        WbAesRounds.applyOutputLayer(stateResult, states, typeIB_output_mix, typeIB_output_sbox_inv);

        return stateResult;
    }

    // Counter mode: encrypts the counter per 16-byte block, XORs it into the data, then increments the counter
    public static UtilitiesSDKCryptoResponse ctrCore(byte CBrevMajor,
                                                     byte CBrevMinor,
                                                     MzdMatrix typeIA_input_mix,
                                                     byte[][][][] typeIA_input_sbox,
                                                     byte[][][][] typeIAs,
                                                     byte[][][][][] typeIV_IAs,
                                                     byte[][][][][] typeIIs,
                                                     byte[][][][][][] typeIV_IIs,
                                                     byte[][][][][] typeIIIs,
                                                     byte[][][][][][] typeIV_IIIs,
                                                     byte[][][][] typeIBs,
                                                     byte[][][][][] typeIV_IBs,
                                                     MzdMatrix typeIB_output_mix,
                                                     byte[][][][] typeIB_output_sbox_inv,
                                                     byte[] initCounter,
                                                     byte[] dataIn) {
        // The validation order decides which code is returned when several inputs are bad:
        // revision first, then the data (-4205 or -4206), then the counter (-4232 or -4207), then
        // the tables (-4231).
        try {
            checkCipherParams(CBrevMajor, CBrevMinor);
            checkNonEmpty(dataIn);
            checkBlockSize16(initCounter);

            checkTableDimensions(
                    typeIA_input_sbox,
                    typeIAs,
                    typeIV_IAs,
                    typeIIs,
                    typeIV_IIs,
                    typeIIIs,
                    typeIV_IIIs,
                    typeIBs,
                    typeIV_IBs,
                    typeIB_output_sbox_inv);
            // len is 16 here because checkBlockSize16 passed. The counter is copied so that
            // incrementing it below leaves the caller's initCounter unchanged.
            int len = initCounter.length;
            byte[] workingCounter = new byte[len];
            System.arraycopy(initCounter, 0, workingCounter, 0, len);
            byte[] workingCipher = new byte[len];

            // Rounds up to whole blocks: 20 bytes give 20/16 = 1 plus 1 for the remainder, so 2
            // blocks, while 32 bytes give exactly 2.
            int blockCount = dataIn.length / 16 + ((dataIn.length % 16) == 0 ? 0 : 1);
            // The output has the input's length with no padding. Because the data is only XORed
            // with the keystream, running the same call again with the same counter turns the
            // output back into the input.
            byte[] dataOut = new byte[dataIn.length];

            int dataIndex = 0;
            for (int i = 0; i < blockCount; ++i) {
                // Each iteration encrypts the current counter, not the data, to produce 16
                // keystream bytes.
                byte[] cipherOut = cipherRounds(
                        typeIA_input_mix,
                        typeIB_output_mix,
                        typeIA_input_sbox,
                        typeIAs,
                        typeIV_IAs,
                        typeIIs,
                        typeIV_IIs,
                        typeIIIs,
                        typeIV_IIIs,
                        typeIBs,
                        typeIV_IBs,
                        typeIB_output_sbox_inv,
                        workingCounter
                );

                // cipherOut is 16 bytes because the counter is, so it fills workingCipher exactly.
                System.arraycopy(cipherOut, 0, workingCipher, 0, cipherOut.length);

                int cipherIndex = 0;
                // The loop also stops at the end of the data, so a final partial block uses only a
                // prefix of the keystream; with 20 bytes, the second block XORs 4 bytes.
                while (cipherIndex < 16 && dataIndex < dataIn.length) {
                    dataOut[dataIndex] = (byte) (workingCipher[cipherIndex] ^ dataIn[dataIndex]);
                    ++cipherIndex;
                    ++dataIndex;
                }

                // Increments the counter as a big-endian number: the last byte takes the +1 and
                // any overflow carries leftward. For example, ... 00 FF becomes ... 01 00, and a
                // counter of all FF bytes wraps to all zero.
                int carry = 1;
                for (int j = len - 1; j >= 0; --j) {
                    int value = (workingCounter[j] & 0xff) + carry;
                    carry = value > 255 ? 1 : 0;
                    workingCounter[j] = (byte) value;
                }
            }

            return new UtilitiesSDKCryptoResponse(0, dataOut);
        } catch (UtilitiesSDKException e) {
            return new UtilitiesSDKCryptoResponse(e.getReturnErrorCode());
        } catch (Exception e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * A new MatrixCache is created on every call.
     */
    public static UtilitiesSDKCryptoResponse ctrCryptWithTables(byte[] initCounter, byte[] dataIn) {
        try {
            MatrixCache cache = new MatrixCache();
            MzdMatrix typeIA_input_mix;
            byte[][][][] typeIA_input_sbox;
            byte[][][][] typeIAs;
            byte[][][][][] typeIV_IAs;
            byte[][][][][] typeIIs;
            byte[][][][][][] typeIV_IIs;
            byte[][][][][] typeIIIs;
            byte[][][][][][] typeIV_IIIs;
            byte[][][][] typeIBs;
            byte[][][][][] typeIV_IBs;
            MzdMatrix typeIB_output_mix;
            byte[][][][] typeIB_output_sbox_inv;
            // The table getters run while holding the WbAesCipher class lock, so two threads in
            // this method never run them at the same time; ctrCore itself runs outside the lock.
            synchronized (WbAesCipher.class) {
                typeIA_input_mix = cache.getTypeIAInputMix();
                typeIA_input_sbox = cache.getTypeIAInputSbox();
                typeIAs = cache.getTypeIAs();
                typeIV_IAs = cache.getTypeIVIAs();
                typeIIs = cache.getTypeIIs();
                typeIV_IIs = cache.getTypeIVIIs();
                typeIIIs = cache.getTypeIIIs();
                typeIV_IIIs = cache.getTypeIVIIIs();
                typeIBs = cache.getTypeIBs();
                typeIV_IBs = cache.getTypeIVIBs();
                typeIB_output_mix = cache.getTypeIBOutputMix();
                typeIB_output_sbox_inv = cache.getTypeIBOutputSboxInv();
            }
            // Revision 3 and 4 always pass checkCipherParams, so errors from this call come from
            // the counter, the data or the table sizes.
            return ctrCore(
                    (byte) 3,
                    (byte) 4,
                    typeIA_input_mix,
                    typeIA_input_sbox,
                    typeIAs,
                    typeIV_IAs,
                    typeIIs,
                    typeIV_IIs,
                    typeIIIs,
                    typeIV_IIIs,
                    typeIBs,
                    typeIV_IBs,
                    typeIB_output_mix,
                    typeIB_output_sbox_inv,
                    initCounter,
                    dataIn
            );
        } catch (Exception e) {
            // Only exceptions thrown while creating or reading the MatrixCache reach here, because
            // ctrCore returns its own errors as responses.
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    /**
     * Null gives -4232, and any length other than 16 gives -4207.
     */
    public static void checkBlockSize16(byte[] data) throws UtilitiesSDKException {
        if (data == null) throw new UtilitiesSDKException(-4232);

        if (data.length != 16) {
            throw new UtilitiesSDKException(-4207);
        }
    }
}
