/*
 * Reads lookup tables and a bit-matrix out of a text dump of tag=hex lines. retrieve_data_mac
 * finds the ciphertext and the MAC by their tags, decodes the hex, checks the 32-byte MAC against
 * WbCryptoUtils.hmacSha256 of the ciphertext, then decrypts with WbCryptoUtils.decryptWithKeyPair.
 * Each int-returning retrieve_* method passes that plaintext to its message_to_* parser, which
 * checks the exact length and copies the bytes into a caller-allocated multidimensional array.
 * Every stage runs only while the status is still 0, so the first failure code is the one
 * reported. The two S-box parsers also XOR the data with the fixed mask tables at the end of the
 * class.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc;

import com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix.MzdMatrix;

public class SerializationR {
	/**
	 * Status codes; 0 means success. The codes 2000 to 2008 come from retrieve_data_mac, one per
	 * check in the order it runs them. 2100 comes from any message_to_* parser whose input length
	 * is not exactly what its loops consume.
	 */
	public static final int SERIAL_R_ERR_FILE_CONTENTS_NULL     = 2000;
	public static final int SERIAL_R_ENCRYPTED_MESSAGE_HEX_NULL = 2001;
	public static final int SERIAL_R_MAC_HEX_NULL               = 2002;
	public static final int SERIAL_R_ENCRYPTED_MESSAGE_BYT_NULL = 2003;
	public static final int SERIAL_R_MAC_BYT_NULL               = 2004;
	public static final int SERIAL_R_ERR_ENCRYPTED_MESSAGE_INVALID_LENGTH = 2005;
	public static final int SERIAL_R_ERR_MAC_INVALID_LENGTH = 2006;
	public static final int SERIAL_R_ERR_INVALID_MAC = 2007;
	public static final int SERIAL_R_ERR_DECRYPT_MESSAGE = 2008;
	public static final int SERIAL_R_ERR_MSG_INVALID_LENGTH = 2100;
	
	/**
	 * Little-endian: byte0 is the least significant byte. Masking with 0xff stops sign extension,
	 * so a byte of -1 adds 255 rather than -1. For example 0x01,0x02,0x00,0x00 gives 0x0201 = 513.
	 * When byte3 is 0x80 or higher the result is negative; four 0xff bytes give -1.
	 */
	static public int bytesToInt(byte byte0, byte byte1, byte byte2, byte byte3) {
		int value = 0;
		value = value + (byte0 & 0xff);
		value = value + ((byte1 & 0xff) << 8);
		value = value + ((byte2 & 0xff) << 16);
		value = value + ((byte3 & 0xff) << 24);
		return value;
	}
	
	/**
	 * Each byte is widened to long before it is shifted. Java uses only the low 5 bits of the
	 * shift distance for an int, so an int shifted by 32 would land at bit 0 instead of bit 32.
	 * Example: 0x01 followed by seven 0x00 bytes gives 1, and 0x00 six times, then 0x01, then 0x00
	 * gives 1L << 48.
	 */
	static public long bytesToLong(byte byte0, byte byte1, byte byte2, byte byte3,
			                 byte byte4, byte byte5, byte byte6, byte byte7) {
		long value = 0;
		value = value + ((long)(byte0 & 0xff));
		value = value + ((((long)(byte1 & 0xff)) << 8));
		value = value + ((((long)(byte2 & 0xff)) << 16));
		value = value + ((((long)(byte3 & 0xff)) << 24));
		value = value + ((((long)(byte4 & 0xff)) << 32));
		value = value + ((((long)(byte5 & 0xff)) << 40));
		value = value + ((((long)(byte6 & 0xff)) << 48));
		value = value + ((((long)(byte7 & 0xff)) << 56));
		return value;
	}
	
	/**
	 * The two-byte little-endian form; the (short) casts wrap the sum into 16 bits. 0x34,0x12
	 * gives 0x1234 = 4660, and 0x00,0x80 gives -32768.
	 */
	static public short bytesToShort(byte byte0, byte byte1) {
		short value = 0;
		value = (short)(value + ((short)(byte0 & 0xff)));
		value = (short)(value + ((short)(((short)(byte1 & 0xff)) << 8)));
		return value;
	}

	/**
	 * Returns the text between the first "=" at or after the first occurrence of tag and the next
	 * newline. The tag is matched as a plain substring anywhere in dump, so it can also hit inside
	 * a longer key or inside a value. Example: dump "a=12\nb=34\n" with tag "b" finds the tag at
	 * 5, "=" at 6, the value start at 7 and "\n" at 9, and returns "34".
	 */
	static public String get_value_for_tag(String dump, String tag) {
		int idx_tag = dump.indexOf(tag, 0);
		int idx_equal = idx_tag;
		
		if (idx_equal >= 0) {
			// The search starts at the tag's first character, not after it, so an "=" inside the
			// tag itself would be taken as the separator.
			idx_equal = dump.indexOf("=", idx_equal);
		}
		
		int idx_equal_after = idx_equal;
		
		if (idx_equal_after >= 0) {
			idx_equal_after = idx_equal_after + 1;
		}
		
		// The result stays null when the tag is absent, when no "=" follows it, or when no newline
		// follows the "=".
		String ret_string = null;
		
		if (idx_equal_after >= 0) {
			int idx_return = dump.indexOf("\n", idx_equal_after);
			
			// The strict comparison turns an empty value into null: for "b=\n" the newline index
			// equals the value start. A last line with no trailing newline also gives null, since
			// indexOf returns -1.
			if (idx_return > idx_equal_after) {
				ret_string = dump.substring(idx_equal_after, idx_return);
			}
		}
		
		return ret_string;
	}
	
	/**
	 * The message must hold at least 44 + 8 * nrows * ncols bytes. A 2 by 3 matrix, for example,
	 * needs 44 + 48 = 92 bytes. Unlike the table parsers, this method checks no length and returns
	 * no status.
	 */
	static public MzdMatrix message_to_gf2matrix(byte[] message) {
		// Header layout from offset 0: six 4-byte ints at 0 to 23, a 2-byte short at 24, two
		// single bytes at 26 and 27, and two 8-byte longs at 28 to 43, all little-endian.
		int nrows = bytesToInt(message[0], message[1], message[2], message[3]);
		int ncols = bytesToInt(message[4], message[5], message[6], message[7]);
		MzdMatrix matrix = new MzdMatrix(nrows, ncols);
		
		// After construction every header field is overwritten from the message. nrows and ncols
		// are decoded again from bytes 0 to 7, so they equal the values passed to the constructor.
		matrix.nrows =                  bytesToInt(message[0], message[1], message[2], message[3]);
		matrix.ncols =                  bytesToInt(message[4], message[5], message[6], message[7]);
		matrix.width =                  bytesToInt(message[8], message[9], message[10], message[11]);
		matrix.rowstride =              bytesToInt(message[12], message[13], message[14], message[15]);
		matrix.offset_vector =          bytesToInt(message[16], message[17], message[18], message[19]);
		matrix.row_offset =             bytesToInt(message[20], message[21], message[22], message[23]);
		matrix.offset =                 bytesToShort(message[24], message[25]);
		// flags and blockrows_log are taken as raw signed bytes, with no 0xff masking.
		matrix.flags =                  message[26];
		matrix.blockrows_log =          message[27];
		matrix.high_bitmask =           bytesToLong(
				                        message[28], message[29], message[30], message[31],
				                        message[32], message[33], message[34], message[35]);
		matrix.low_bitmask =            bytesToLong(
				                        message[36], message[37], message[38], message[39],
				                        message[40], message[41], message[42], message[43]);

		// The matrix words start right after the 44-byte header.
		int idx = 44;
		
		// Reads ncols little-endian 64-bit words per row, row by row, each 8 bytes after the last.
		// This relies on the rows array holding at least nrows by ncols entries. Example: with
		// ncols = 3, rows[1][0] is read from bytes 44 + 3*8 = 68 to 75.
		for (int row = 0; row < nrows; row++) {
			for (int col = 0; col < ncols; col++) {
				matrix.rows[row][col] = bytesToLong(
						                message[idx], message[idx + 1], message[idx + 2], message[idx + 3],
						                message[idx + 4], message[idx + 5], message[idx + 6], message[idx + 7]);
				
				idx = idx + 8;
			}
		}
		
		return matrix;
	}
	
	/**
	 * Expects exactly 512 bytes (4*4*2*16) and unmasks them with inputSboxMask, which must hold at
	 * least the same 512 bytes. Chunk [i0][i1][j] uses message and mask bytes at offset
	 * ((i0*4+i1)*2+j)*16. The length is checked before any write, so on error 2100 the caller's
	 * array is left untouched. The caller must supply an array of at least [4][4][2][16].
	 */
	static public int message_to_typeIA_input_sbox(byte[] message, byte[][][][] typeIA_input_sbox) {		
		// 2 * 16 * 16 and 4 * 4 * 2 * 16 are both 512, so a correct length makes the loops consume
		// the message exactly.
		if (message.length != 2 * 16 * 16) {
			
			return SERIAL_R_ERR_MSG_INVALID_LENGTH;
		}

		int idx_sbox = 0;
		int idx_message = 0;
	 
		for (int i0 = 0; i0 < 4; i0++) {
			for (int i1 = 0; i1 < 4; i1++) {
				for (int j = 0; j < 2; j++) {
					for (int c = 0; c < 16; c++) {
						// XOR with input not output array
						typeIA_input_sbox[i0][i1][j][c] = (byte)(message[idx_message + c] ^ inputSboxMask[idx_sbox + c]);
					}

					// Both indices move 16 per chunk and start at 0, so they are always equal. The
					// message and the mask are read at the same offset.
					idx_sbox = idx_sbox + 16;
					idx_message = idx_message + 16;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Plain copy with no mask: a 4 x 4 x 256 x 16 array filled in row-major order, so
	 * [i0][i1][c][r] comes from byte ((i0*4+i1)*256+c)*16+r. Example: [1][0][0][0] is byte 4096
	 * and [0][0][1][0] is byte 16.
	 */
	static public int message_to_typeIAs(byte[] message, byte[][][][] typeIAs) {
		// 4 * 4 * 256 * 16 = 65536 bytes. Any other length returns 2100 before the first write, so
		// the caller's array is left untouched.
		if (message.length != 4 * 4 * 256 * 16) {
			
			return SERIAL_R_ERR_MSG_INVALID_LENGTH;
		}

		int idx_message = 0;
	 
		for (int i0 = 0; i0 < 4; i0++) {
			for (int i1 = 0; i1 < 4; i1++) {
				for (int c = 0; c < 256; c++) {
					for (int r = 0; r < 16; r++) {
						typeIAs[i0][i1][c][r] = message[idx_message];
						idx_message ++;
					}
				}
			}
		}
		
		return 0;
	}

	/**
	 * Same 512-byte layout as the input S-box, unmasked with outputSboxInvMask. Here the message index
	 * advances per byte while the mask index advances per chunk; both reach the same offset at
	 * each chunk start.
	 */
	static public int message_to_typeIB_output_sbox_inv(byte[] message, byte[][][][] typeIB_output_sbox_inv) {		
		// The length check comes before any write, so on 2100 the target array keeps its previous
		// contents.
		if (message.length != 2 * 16 * 16) {
			
			return SERIAL_R_ERR_MSG_INVALID_LENGTH;
		}

		int idx_message = 0;
		int idx_sbox = 0;
	 
		for (int i0 = 0; i0 < 4; i0++) {
			for (int i1 = 0; i1 < 4; i1++) {
				for (int j = 0; j < 2; j++) {
					for (int c = 0; c < 16; c++) {
						typeIB_output_sbox_inv[i0][i1][j][c] = (byte)(message[idx_message] ^ outputSboxInvMask[idx_sbox + c]);
						idx_message = idx_message + 1;
					}

					// The inner loop has already advanced idx_message by 16, so this keeps both
					// indices on the same chunk start. Example: chunk [0][0][1] reads message
					// bytes 16 to 31 and mask bytes 16 to 31.
					idx_sbox = idx_sbox + 16;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Same 65536-byte layout and row-major index as message_to_typeIAs, written into the caller's
	 * array.
	 */
	static public int message_to_typeIBs(byte[] message, byte[][][][] typeIBs) {
		if (message.length != 4 * 4 * 256 * 16) {
			
			return SERIAL_R_ERR_MSG_INVALID_LENGTH;
		}

		int idx_message = 0;
	 
		for (int i0 = 0; i0 < 4; i0++) {
			for (int i1 = 0; i1 < 4; i1++) {
				for (int c = 0; c < 256; c++) {
					for (int r = 0; r < 16; r++) {
						typeIBs[i0][i1][c][r] = message[idx_message];
						idx_message ++;
					}
				}
			}
		}
		
		return 0;
	}

	/**
	 * Copies 9 groups of 4 x 4 x 256 x 4 bytes, 147456 in all, in row-major order.
	 * [g][i0][i1][c][r] comes from byte (((g*4+i0)*4+i1)*256+c)*4+r. Example: group 1 starts at
	 * byte 16384.
	 */
	static public int message_to_typeIIIs(byte[] message, byte[][][][][] typeIIIs) {
		if (message.length != 9 * 4 * 4 * 256 * 4) {
			
			return SERIAL_R_ERR_MSG_INVALID_LENGTH;
		}

		int idx_message = 0;
	 
		for (int group = 0; group < 9; group++) {
			for (int i0 = 0; i0 < 4; i0++) {
				for (int i1 = 0; i1 < 4; i1++) {
					for (int c = 0; c < 256; c++) {
						for (int r = 0; r < 4; r++) {
							typeIIIs[group][i0][i1][c][r] = message[idx_message];
							idx_message ++;
						}
					}
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Same 147456-byte length and index formula as message_to_typeIIIs. Only the destination array
	 * differs.
	 */
	static public int message_to_typeIIs(byte[] message, byte[][][][][] typeIIs) {
		if (message.length != 9 * 4 * 4 * 256 * 4) {
			
			return SERIAL_R_ERR_MSG_INVALID_LENGTH;
		}

		int idx_message = 0;
	 
		for (int group = 0; group < 9; group++) {
			for (int i0 = 0; i0 < 4; i0++) {
				for (int i1 = 0; i1 < 4; i1++) {
					for (int c = 0; c < 256; c++) {
						for (int r = 0; r < 4; r++) {
							typeIIs[group][i0][i1][c][r] = message[idx_message];
							idx_message ++;
						}
					}
				}
			}
		}
		
		return 0;
	}

	/**
	 * Copies 4 x 4 x 15 x 2 x 128 = 61440 bytes. [i0][i1][g][r][c] comes from byte
	 * (((i0*4+i1)*15+g)*2+r)*128+c. Each step of i1 therefore moves 3840 bytes and each step of g
	 * moves 256.
	 */
	static public int message_to_typeIV_IAs(byte[] message, byte[][][][][] typeIV_IA) {
		if (message.length != 4 * 4 * 15 * 2 * 128) {
			return SERIAL_R_ERR_MSG_INVALID_LENGTH;
		}

		int idx_message = 0;
	 
		for (int i0 = 0; i0 < 4; i0++) {
			for (int i1 = 0; i1 < 4; i1++) {
				for (int g = 0; g < 15; g++) {
					for (int r = 0; r < 2; r++) {
						for (int c = 0; c < 128; c++) {
							typeIV_IA[i0][i1][g][r][c] = message[idx_message];
							idx_message ++;
						}
					}
				}
			}
		}

		return 0;	
	}
	
	/**
	 * Same 61440-byte length and row-major layout as message_to_typeIV_IAs, filling the caller's
	 * array.
	 */
	static public int message_to_typeIV_IBs(byte[] message, byte[][][][][] typeIV_IB) {
		if (message.length != 4 * 4 * 15 * 2 * 128) {
			return SERIAL_R_ERR_MSG_INVALID_LENGTH;
		}

		int idx_message = 0;
	 
		for (int i0 = 0; i0 < 4; i0++) {
			for (int i1 = 0; i1 < 4; i1++) {
				for (int g = 0; g < 15; g++) {
					for (int r = 0; r < 2; r++) {
						for (int c = 0; c < 128; c++) {
							typeIV_IB[i0][i1][g][r][c] = message[idx_message];
							idx_message ++;
						}
					}
				}
			}
		}

		return 0;	
	}

	/**
	 * Copies 9 x 4 x 4 x 3 x 2 x 128 = 110592 bytes in row-major order. Each o block spans 12288
	 * bytes, each i1 step 768 and each r step 256. Example: [1][0][0][0][0][0] is byte 12288.
	 */
	static public int message_to_typeIV_IIIs(byte[] message, byte[][][][][][] typeIV_IIIs) {
		if (message.length != 9 * 4 * 4 * 3 * 2 * 128) {
			return SERIAL_R_ERR_MSG_INVALID_LENGTH;
		}

		int idx_message = 0;
	 
		for (int o = 0; o < 9; o++) {
			for (int i0 = 0; i0 < 4; i0++) {
				for (int i1 = 0; i1 < 4; i1++) {
					for (int r = 0; r < 3; r++) {
						for (int h = 0; h < 2; h++) {
							for (int c = 0; c < 128; c++) {
								typeIV_IIIs[o][i0][i1][r][h][c] = message[idx_message];
								idx_message ++;
							}
						}
					}
				}
			}
		}

		return 0;	
	}

	/**
	 * Same 110592-byte length and index order as message_to_typeIV_IIIs.
	 */
	static public int message_to_typeIV_IIs(byte[] message, byte[][][][][][] typeIV_IIs) {
		if (message.length != 9 * 4 * 4 * 3 * 2 * 128) {
			return SERIAL_R_ERR_MSG_INVALID_LENGTH;
		}

		int idx_message = 0;
	 
		for (int o = 0; o < 9; o++) {
			for (int i0 = 0; i0 < 4; i0++) {
				for (int i1 = 0; i1 < 4; i1++) {
					for (int r = 0; r < 3; r++) {
						for (int h = 0; h < 2; h++) {
							for (int c = 0; c < 128; c++) {
								typeIV_IIs[o][i0][i1][r][h][c] = message[idx_message];
								idx_message ++;
							}
						}
					}
				}
			}
		}

		return 0;	
	}

	/**
	 * Runs the checks as a chain in which each step is skipped once status is nonzero, so only the
	 * first failing check sets the code. The order is: null dump, data tag, MAC tag, hex decoding
	 * of each, data length, MAC length, MAC comparison, then decryption. The MAC is checked
	 * against the still-encrypted bytes, and decryption runs only after it matches.
	 */
	static public RetrievedData retrieve_data_mac(String dump, String cryptotag, String mactag) {
		int status = 0;
		
		String data_hex_orig = null;
		String mac_hex_orig = null;
		
		// A null dump ends every later step, and the result carries status 2000 with null data.
		if (dump == null) {
			status = SERIAL_R_ERR_FILE_CONTENTS_NULL;
		}
		
		if (status == 0) {
			data_hex_orig = get_value_for_tag(dump, cryptotag);
			
			if (data_hex_orig == null) {
				status = SERIAL_R_ENCRYPTED_MESSAGE_HEX_NULL;
			}
		}
		
		if (status == 0) {
			mac_hex_orig = get_value_for_tag(dump, mactag);
			
			if (mac_hex_orig == null) {
				status = SERIAL_R_MAC_HEX_NULL;
			}
		}
		
		byte[] data_byt = null;
		byte[] mac_byt = null;
		
		if (status == 0) {		
			// A null result from the hex decoder is reported as 2003 for the data and 2004 for the
			// MAC.
			data_byt = WbCryptoUtils.decodeHexString(data_hex_orig);
					
			if (data_byt == null) {
				status = SERIAL_R_ENCRYPTED_MESSAGE_BYT_NULL;
			}
		}
		
		if (status == 0) {
			mac_byt = WbCryptoUtils.decodeHexString(mac_hex_orig);
			
			if (mac_byt == null) {
				status = SERIAL_R_MAC_BYT_NULL;
			}
		}
		
		if (status == 0) {
			// The ciphertext length must be a multiple of 16. Example: 48 bytes pass, while 50
			// bytes give 2005. An empty value never gets this far, because get_value_for_tag
			// returns null for it.
			if (data_byt.length % 16 != 0) {
				status =  SERIAL_R_ERR_ENCRYPTED_MESSAGE_INVALID_LENGTH;
			}
		}
		
		if (status == 0) {
			// The MAC must decode to exactly 32 bytes, which is 64 hex characters, before any
			// comparison is made.
			if (mac_byt.length != 32) {
				status = SERIAL_R_ERR_MAC_INVALID_LENGTH;
			}
		}
		
		byte[] computed_hmac256 = null;
		
		if (status == 0) {
			// The expected MAC is computed over the decoded ciphertext bytes, not over the hex
			// text.
			computed_hmac256 = WbCryptoUtils.hmacSha256(data_byt);
		}
		
		if (status == 0) {
			// Any difference in length or in any byte sets 2007 and leaves decrypted_byt null.
			if (mac_byt.length != computed_hmac256.length) {
				status = SERIAL_R_ERR_INVALID_MAC;
			} else {
				for (int idx = 0; idx < mac_byt.length; idx = idx + 1) {
					if (mac_byt[idx] != computed_hmac256[idx]) {
						status = SERIAL_R_ERR_INVALID_MAC;
						break;
					}
				}
			}
		}
		
		byte[] decrypted_byt = null;
		
		if (status == 0) {
			// decrypted_byt is only assigned here, so it is non-null exactly when every check
			// passed and decryption returned data.
			decrypted_byt = WbCryptoUtils.decryptWithKeyPair(data_byt);
			
			if (decrypted_byt == null) {
				status = SERIAL_R_ERR_DECRYPT_MESSAGE;
			}
		}
		
		// A result object is always returned, never null. Its data is null whenever status is
		// nonzero.
		RetrievedData ret_data = new RetrievedData();
		
		if (decrypted_byt == null) {
			ret_data.data = null;
		} else {
			// The plaintext is copied into a fresh array of the same length rather than stored
			// directly.
			ret_data.data = new byte[decrypted_byt.length];
		
			for (int idx = 0; idx < decrypted_byt.length; idx = idx + 1) {
				ret_data.data[idx] = decrypted_byt[idx];
			}
		}
		
		ret_data.status = status;
		
		return ret_data;
	}


	static public WbPlaceholder retrieve_initial_encoding(String dump, String cryptotag, String mactag) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		
		WbPlaceholder ret_mat = new WbPlaceholder();
		
		if (ret_data.status == 0) {
			message_to_gf2matrix(ret_data.data);
		}
		
		return ret_mat;
	}

	static public WbPlaceholder retrieve_final_decoding(String dump, String cryptotag, String mactag) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		
		WbPlaceholder ret_mat = new WbPlaceholder();
		
		if (ret_data.status == 0) {
			message_to_gf2matrix(ret_data.data);
		}
		
		return ret_mat;
	}
	
	/**
	 * Verifies and decrypts through retrieve_data_mac, then parses with the unmasking input S-box
	 * reader. On a nonzero retrieval status the parser is not called and the caller's array is
	 * left as it was. Otherwise the parser's own status is returned: 0, or 2100 when the plaintext
	 * is not 512 bytes.
	 */
	static public int retrieve_typeIA_input_sbox(String dump, String cryptotag, String mactag, byte[][][][] typeIA_input_sbox) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		int status = ret_data.status;
		
		if (status == 0) {
			status = message_to_typeIA_input_sbox(ret_data.data, typeIA_input_sbox);
		}
		
		return status;
	}
	
	/**
	 * Same pattern as the input S-box method. The plaintext must be exactly 65536 bytes, otherwise
	 * the result is 2100.
	 */
	static public int retrieve_typeIAs(String dump, String cryptotag, String mactag, byte[][][][] typeIAs) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		int status = ret_data.status;
		
		if (status == 0) {
			status = message_to_typeIAs(ret_data.data, typeIAs);
		}
		
		return status;
	}

	/**
	 * Same pattern, using the output S-box parser that XORs with outputSboxInvMask. The plaintext
	 * must be 512 bytes.
	 */
	static public int retrieve_typeIB_output_sbox_inv(String dump, String cryptotag, String mactag, byte[][][][] typeIB_output_sbox_inv) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		int status = ret_data.status;
		
		if (status == 0) {
			status = message_to_typeIB_output_sbox_inv(ret_data.data, typeIB_output_sbox_inv);
		}
		
		return status;
	}
	
	/**
	 * Same pattern; the 65536-byte plaintext is copied without masking.
	 */
	static public int retrieve_typeIBs(String dump, String cryptotag, String mactag, byte[][][][] typeIBs) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		int status = ret_data.status;
		
		if (status == 0) {
			status = message_to_typeIBs(ret_data.data, typeIBs);
		}
		
		return status;
	}

	/**
	 * Same pattern; the plaintext must be exactly 147456 bytes for the 5-dimensional copy.
	 */
	static public int retrieve_typeIIIs(String dump, String cryptotag, String mactag, byte[][][][][] typeIIIs) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		int status = ret_data.status;
		
		if (status == 0) {
			status = message_to_typeIIIs(ret_data.data, typeIIIs);
		}
	
		return status;
	}

	/**
	 * Same pattern and same 147456-byte requirement as retrieve_typeIIIs.
	 */
	static public int retrieve_typeIIs(String dump, String cryptotag, String mactag, byte[][][][][] typeIIs) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		int status = ret_data.status;
		
		if (status == 0) {
			status = message_to_typeIIs(ret_data.data, typeIIs);
		}
	
		return status;
	}

	/**
	 * Same pattern; the plaintext must be exactly 61440 bytes.
	 */
	static public int retrieve_typeIV_IAs(String dump, String cryptotag, String mactag, byte[][][][][] typeIV_IA) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		int status = ret_data.status;
		
		if (status == 0) {
			status = message_to_typeIV_IAs(ret_data.data, typeIV_IA);
		}
	
		return status;
	}
	
	/**
	 * Same pattern and same 61440-byte requirement as retrieve_typeIV_IAs.
	 */
	static public int retrieve_typeIV_IBs(String dump, String cryptotag, String mactag, byte[][][][][] typeIV_IB) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		int status = ret_data.status;
		
		if (status == 0) {
			status = message_to_typeIV_IBs(ret_data.data, typeIV_IB);
		}
	
		return status;
	}

	/**
	 * Same pattern; the plaintext must be exactly 110592 bytes for the 6-dimensional copy.
	 */
	static public int retrieve_typeIV_IIIs(String dump, String cryptotag, String mactag, byte[][][][][][] typeIV_IIIs) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		int status = ret_data.status;
		
		if (status == 0) {
			status = message_to_typeIV_IIIs(ret_data.data, typeIV_IIIs);
		}
	
		return status;
	}

	/**
	 * Same pattern and same 110592-byte requirement as retrieve_typeIV_IIIs. Retrieval codes 2000
	 * to 2008 take priority over the parser's 2100.
	 */
	static public int retrieve_typeIV_IIs(String dump, String cryptotag, String mactag, byte[][][][][][] typeIV_IIs) {
		RetrievedData ret_data = retrieve_data_mac(dump, cryptotag, mactag);
		int status = ret_data.status;
		
		if (status == 0) {
			status = message_to_typeIV_IIs(ret_data.data, typeIV_IIs);
		}
	
		return status;
	}
	
	/*
	 *  R S-box masks
	 */
	
	// mask XORed into the input S-box message
	public static final byte[] inputSboxMask = {
			 (byte)0x8f, (byte)0x3f, (byte)0x71, (byte)0x31,   (byte)0xe9, (byte)0xc5, (byte)0xa0, (byte)0xa6,
			 (byte)0xba, (byte)0x9a, (byte)0x64, (byte)0x6f,   (byte)0xd8, (byte)0x20, (byte)0xe7, (byte)0x9a,
			 (byte)0x9d, (byte)0x63, (byte)0x29, (byte)0xf9,   (byte)0xbc, (byte)0x78, (byte)0x2e, (byte)0xc8,
			 (byte)0x62, (byte)0x8f, (byte)0x4f, (byte)0x7c,   (byte)0x16, (byte)0x58, (byte)0xab, (byte)0xb1,
			 (byte)0xe1, (byte)0x21, (byte)0xbe, (byte)0x3e,   (byte)0x36, (byte)0x3c, (byte)0x22, (byte)0x6e,
			 (byte)0x1d, (byte)0x2e, (byte)0x69, (byte)0x60,   (byte)0x2d, (byte)0x17, (byte)0x25, (byte)0x7e,
			 (byte)0xb8, (byte)0xe9, (byte)0x0c, (byte)0x2c,   (byte)0xcc, (byte)0xdd, (byte)0x48, (byte)0x87,
			 (byte)0x6c, (byte)0xaa, (byte)0xe1, (byte)0x5a,   (byte)0x96, (byte)0x0a, (byte)0x58, (byte)0x24,
			 (byte)0x85, (byte)0xf5, (byte)0x58, (byte)0x57,   (byte)0xbd, (byte)0x2d, (byte)0x96, (byte)0xa9,
			 (byte)0x58, (byte)0x82, (byte)0xcf, (byte)0x92,   (byte)0x16, (byte)0x69, (byte)0xed, (byte)0xed,
			 (byte)0xb7, (byte)0x46, (byte)0x4c, (byte)0xbc,   (byte)0x12, (byte)0x07, (byte)0x2a, (byte)0x11,
			 (byte)0x71, (byte)0x7b, (byte)0x33, (byte)0x18,   (byte)0xb7, (byte)0xf3, (byte)0x37, (byte)0x49,
			 (byte)0xc2, (byte)0xa5, (byte)0xfe, (byte)0xbe,   (byte)0x98, (byte)0x4e, (byte)0x4c, (byte)0xa5,
			 (byte)0xd1, (byte)0xa0, (byte)0xf6, (byte)0xe4,   (byte)0xcc, (byte)0xef, (byte)0x2f, (byte)0xd5,
			 (byte)0x24, (byte)0xa3, (byte)0xe9, (byte)0x29,   (byte)0xe7, (byte)0xee, (byte)0x67, (byte)0xf4,
			 (byte)0x19, (byte)0x48, (byte)0xe7, (byte)0xd7,   (byte)0xf1, (byte)0x2b, (byte)0x77, (byte)0x50,
			 (byte)0x61, (byte)0x98, (byte)0xf2, (byte)0x31,   (byte)0x5e, (byte)0xd9, (byte)0x13, (byte)0x33,
			 (byte)0x72, (byte)0x0f, (byte)0xbe, (byte)0xb8,   (byte)0x08, (byte)0x00, (byte)0x5a, (byte)0xa7,
			 (byte)0x06, (byte)0xa6, (byte)0x63, (byte)0x72,   (byte)0x24, (byte)0x0a, (byte)0x0e, (byte)0x41,
			 (byte)0x8c, (byte)0xda, (byte)0x1b, (byte)0x37,   (byte)0x3c, (byte)0x4b, (byte)0xca, (byte)0xe9,
			 (byte)0xa8, (byte)0xb6, (byte)0xf2, (byte)0xf1,   (byte)0x27, (byte)0x84, (byte)0x3d, (byte)0xa3,
			 (byte)0xa2, (byte)0xd7, (byte)0x86, (byte)0xec,   (byte)0x00, (byte)0x73, (byte)0x60, (byte)0x52,
			 (byte)0xe4, (byte)0x78, (byte)0xba, (byte)0x19,   (byte)0x1f, (byte)0x53, (byte)0xae, (byte)0x87,
			 (byte)0x73, (byte)0x7a, (byte)0x70, (byte)0x57,   (byte)0x10, (byte)0x69, (byte)0x5e, (byte)0x44,
			 (byte)0x60, (byte)0x67, (byte)0x3f, (byte)0xbe,   (byte)0x8b, (byte)0x89, (byte)0x98, (byte)0xc5,
			 (byte)0x48, (byte)0x80, (byte)0x2f, (byte)0xe1,   (byte)0x6e, (byte)0xa2, (byte)0xaf, (byte)0x48,
			 (byte)0xc8, (byte)0xc2, (byte)0x6e, (byte)0x1c,   (byte)0xb2, (byte)0x42, (byte)0x59, (byte)0xd8,
			 (byte)0xf4, (byte)0xee, (byte)0x05, (byte)0xd9,   (byte)0x65, (byte)0x1e, (byte)0xe5, (byte)0x11,
			 (byte)0xd2, (byte)0x93, (byte)0x99, (byte)0xd8,   (byte)0xa3, (byte)0x9f, (byte)0x75, (byte)0xe8,
			 (byte)0xce, (byte)0x12, (byte)0x1a, (byte)0x77,   (byte)0x89, (byte)0x64, (byte)0x38, (byte)0x78,
			 (byte)0x39, (byte)0xab, (byte)0x7e, (byte)0xfd,   (byte)0x34, (byte)0xcd, (byte)0x9d, (byte)0xc3,
			 (byte)0xb9, (byte)0x80, (byte)0x7c, (byte)0xdc,   (byte)0xb4, (byte)0x83, (byte)0x8d, (byte)0x7f,
			 (byte)0xc4, (byte)0xa2, (byte)0x40, (byte)0xfe,   (byte)0x05, (byte)0xfe, (byte)0xa5, (byte)0xdd,
			 (byte)0x1b, (byte)0x15, (byte)0x25, (byte)0x0e,   (byte)0x09, (byte)0x11, (byte)0x6b, (byte)0x51,
			 (byte)0x3f, (byte)0xda, (byte)0x6b, (byte)0xba,   (byte)0x7d, (byte)0x6e, (byte)0x8b, (byte)0x57,
			 (byte)0xe8, (byte)0xf7, (byte)0xf4, (byte)0xff,   (byte)0xf3, (byte)0x2e, (byte)0x07, (byte)0x3f,
			 (byte)0x80, (byte)0x7c, (byte)0xf4, (byte)0x72,   (byte)0xca, (byte)0x5e, (byte)0x75, (byte)0xf5,
			 (byte)0x98, (byte)0x91, (byte)0xb1, (byte)0x86,   (byte)0x26, (byte)0x81, (byte)0x38, (byte)0xc4,
			 (byte)0x62, (byte)0x79, (byte)0x35, (byte)0xd4,   (byte)0xe5, (byte)0x1b, (byte)0xb3, (byte)0x25,
			 (byte)0x2b, (byte)0x9a, (byte)0x0c, (byte)0x63,   (byte)0x9c, (byte)0x39, (byte)0x82, (byte)0x81,
			 (byte)0xcc, (byte)0x8a, (byte)0xf4, (byte)0xf2,   (byte)0x8b, (byte)0xf7, (byte)0xb8, (byte)0xfe,
			 (byte)0x2b, (byte)0x0f, (byte)0x9d, (byte)0x3e,   (byte)0x98, (byte)0x0c, (byte)0x0f, (byte)0x41,
			 (byte)0xab, (byte)0x2f, (byte)0x5c, (byte)0x4a,   (byte)0x44, (byte)0x4e, (byte)0x24, (byte)0x3d,
			 (byte)0xa9, (byte)0x33, (byte)0xe5, (byte)0xa8,   (byte)0xa5, (byte)0x3b, (byte)0xb0, (byte)0xf5,
			 (byte)0xf2, (byte)0xb2, (byte)0x02, (byte)0xc0,   (byte)0x5e, (byte)0x82, (byte)0xbd, (byte)0x49,
			 (byte)0x3d, (byte)0x95, (byte)0x4b, (byte)0x18,   (byte)0x97, (byte)0x8b, (byte)0xe0, (byte)0xb8,
			 (byte)0xa0, (byte)0x24, (byte)0xe0, (byte)0x9e,   (byte)0xf2, (byte)0xfe, (byte)0x70, (byte)0x2f,
			 (byte)0x09, (byte)0x09, (byte)0x1f, (byte)0xee,   (byte)0x88, (byte)0x4b, (byte)0xc0, (byte)0xcb,
			 (byte)0xb9, (byte)0x5e, (byte)0x5c, (byte)0x9a,   (byte)0xdd, (byte)0x35, (byte)0x53, (byte)0xa5,
			 (byte)0xb7, (byte)0xad, (byte)0x99, (byte)0x72,   (byte)0xdb, (byte)0x54, (byte)0x1a, (byte)0x99,
			 (byte)0x4a, (byte)0x00, (byte)0x41, (byte)0xce,   (byte)0xc7, (byte)0xa3, (byte)0xa5, (byte)0x0b,
			 (byte)0x75, (byte)0xe5, (byte)0xda, (byte)0xd4,   (byte)0x3c, (byte)0x03, (byte)0x61, (byte)0xb3,
			 (byte)0x69, (byte)0x74, (byte)0xc3, (byte)0xc0,   (byte)0x1f, (byte)0xca, (byte)0xcc, (byte)0x64,
			 (byte)0xff, (byte)0x5e, (byte)0xe9, (byte)0x2d,   (byte)0x9c, (byte)0x41, (byte)0xae, (byte)0xd3,
			 (byte)0x32, (byte)0xeb, (byte)0x7e, (byte)0x5c,   (byte)0x1c, (byte)0x35, (byte)0x54, (byte)0x60,
			 (byte)0x94, (byte)0x0d, (byte)0xb6, (byte)0x7c,   (byte)0x38, (byte)0x7a, (byte)0xc4, (byte)0xdc,
			 (byte)0xca, (byte)0x5e, (byte)0x77, (byte)0xf4,   (byte)0xbc, (byte)0x77, (byte)0xf6, (byte)0x55,
			 (byte)0xff, (byte)0x2f, (byte)0x19, (byte)0xa9,   (byte)0x93, (byte)0xa8, (byte)0x0c, (byte)0xd8,
			 (byte)0x5f, (byte)0x8d, (byte)0x19, (byte)0x46,   (byte)0xc7, (byte)0x2c, (byte)0x8d, (byte)0x3f,
			 (byte)0x8f, (byte)0x4a, (byte)0xd2, (byte)0x84,   (byte)0x76, (byte)0x49, (byte)0x99, (byte)0xf8,
			 (byte)0x24, (byte)0x03, (byte)0x38, (byte)0x75,   (byte)0xcc, (byte)0xf6, (byte)0x22, (byte)0xc7,
			 (byte)0x1d, (byte)0x2a, (byte)0x8a, (byte)0xc6,   (byte)0xf6, (byte)0x63, (byte)0x24, (byte)0x96,
			 (byte)0x58, (byte)0x0f, (byte)0x10, (byte)0x0d,   (byte)0x22, (byte)0x80, (byte)0xe0, (byte)0x39,
			 (byte)0x0c, (byte)0xe4, (byte)0xd0, (byte)0x0d,   (byte)0x6e, (byte)0x86, (byte)0x10, (byte)0x35};


	// mask XORed into the inverse output S-box message
	public static final byte[] outputSboxInvMask = {
			 (byte)0xe6, (byte)0x32, (byte)0xbe, (byte)0x24,   (byte)0x55, (byte)0x3c, (byte)0x59, (byte)0x88,
			 (byte)0x89, (byte)0x70, (byte)0x6e, (byte)0x86,   (byte)0xbd, (byte)0xc4, (byte)0xc4, (byte)0x89,
			 (byte)0x11, (byte)0x7a, (byte)0xf9, (byte)0xd5,   (byte)0x2e, (byte)0xf2, (byte)0xb3, (byte)0xdf,
			 (byte)0x1b, (byte)0x28, (byte)0x60, (byte)0x37,   (byte)0xca, (byte)0x6d, (byte)0x8a, (byte)0x0a,
			 (byte)0xd3, (byte)0xcc, (byte)0xc0, (byte)0x31,   (byte)0xed, (byte)0xac, (byte)0x14, (byte)0xdc,
			 (byte)0x8c, (byte)0x1c, (byte)0x2b, (byte)0xca,   (byte)0x45, (byte)0x5c, (byte)0xe0, (byte)0x1c,
			 (byte)0x56, (byte)0x16, (byte)0x7f, (byte)0xb6,   (byte)0xed, (byte)0xc9, (byte)0x91, (byte)0x35,
			 (byte)0x99, (byte)0xec, (byte)0x3f, (byte)0x7d,   (byte)0x7e, (byte)0x44, (byte)0x40, (byte)0xd8,
			 (byte)0xab, (byte)0xeb, (byte)0x69, (byte)0xa6,   (byte)0x31, (byte)0x8f, (byte)0xc9, (byte)0xa8,
			 (byte)0x68, (byte)0x62, (byte)0x53, (byte)0xd9,   (byte)0xec, (byte)0x40, (byte)0x2c, (byte)0xe0,
			 (byte)0xcb, (byte)0x8a, (byte)0x7c, (byte)0x0e,   (byte)0x64, (byte)0x2e, (byte)0xe0, (byte)0xfb,
			 (byte)0x85, (byte)0x6e, (byte)0x68, (byte)0xae,   (byte)0x2e, (byte)0xd4, (byte)0x2e, (byte)0x5e,
			 (byte)0x96, (byte)0xd7, (byte)0x7a, (byte)0xc2,   (byte)0xda, (byte)0xbd, (byte)0x85, (byte)0xfc,
			 (byte)0xe5, (byte)0x2b, (byte)0xc7, (byte)0x14,   (byte)0x0a, (byte)0xe9, (byte)0xd8, (byte)0x04,
			 (byte)0xd6, (byte)0x5e, (byte)0xf0, (byte)0x5e,   (byte)0x8c, (byte)0x3a, (byte)0xef, (byte)0x82,
			 (byte)0xe5, (byte)0xd8, (byte)0xfe, (byte)0x6b,   (byte)0x70, (byte)0xd4, (byte)0xc4, (byte)0x0c,
			 (byte)0x3b, (byte)0x57, (byte)0x32, (byte)0x45,   (byte)0x1f, (byte)0x8d, (byte)0xdb, (byte)0x6a,
			 (byte)0x4a, (byte)0xde, (byte)0xe6, (byte)0x5b,   (byte)0x77, (byte)0x4f, (byte)0x95, (byte)0x39,
			 (byte)0x5f, (byte)0x9c, (byte)0x5c, (byte)0xa5,   (byte)0xdd, (byte)0x85, (byte)0x8f, (byte)0x99,
			 (byte)0x41, (byte)0xd0, (byte)0x9f, (byte)0xd3,   (byte)0x5d, (byte)0x7d, (byte)0xf4, (byte)0xd3,
			 (byte)0xc3, (byte)0xb4, (byte)0x52, (byte)0x70,   (byte)0xba, (byte)0xd8, (byte)0xd8, (byte)0xff,
			 (byte)0x60, (byte)0x65, (byte)0x90, (byte)0x0c,   (byte)0x8a, (byte)0xea, (byte)0x92, (byte)0xae,
			 (byte)0xd0, (byte)0xca, (byte)0xc0, (byte)0x64,   (byte)0x4f, (byte)0x26, (byte)0x0f, (byte)0x91,
			 (byte)0xa3, (byte)0x7e, (byte)0x6b, (byte)0x87,   (byte)0x8d, (byte)0x87, (byte)0x2b, (byte)0x23,
			 (byte)0xd6, (byte)0xb5, (byte)0x19, (byte)0x03,   (byte)0xe1, (byte)0xf6, (byte)0x0f, (byte)0x4d,
			 (byte)0x6e, (byte)0x26, (byte)0x26, (byte)0x0a,   (byte)0x1c, (byte)0xb1, (byte)0x80, (byte)0x14,
			 (byte)0x0f, (byte)0xf1, (byte)0x9b, (byte)0x9a,   (byte)0x59, (byte)0xb6, (byte)0x3f, (byte)0x39,
			 (byte)0x91, (byte)0x8c, (byte)0x03, (byte)0xa6,   (byte)0x17, (byte)0x2a, (byte)0x5b, (byte)0xeb,
			 (byte)0x9b, (byte)0xa3, (byte)0x48, (byte)0x3d,   (byte)0x4c, (byte)0xbf, (byte)0x8d, (byte)0x64,
			 (byte)0x3e, (byte)0x09, (byte)0x88, (byte)0xb3,   (byte)0x85, (byte)0x1d, (byte)0x8e, (byte)0x9a,
			 (byte)0x85, (byte)0x99, (byte)0xed, (byte)0xc8,   (byte)0xf5, (byte)0x4d, (byte)0x70, (byte)0xe2,
			 (byte)0x13, (byte)0x20, (byte)0x86, (byte)0xd0,   (byte)0x94, (byte)0x1d, (byte)0xf4, (byte)0x9b,
			 (byte)0xbc, (byte)0x46, (byte)0x1e, (byte)0xde,   (byte)0x35, (byte)0x8a, (byte)0xe5, (byte)0xd3,
			 (byte)0x16, (byte)0x78, (byte)0x15, (byte)0xe7,   (byte)0x9c, (byte)0x26, (byte)0x6d, (byte)0xf0,
			 (byte)0x19, (byte)0xc9, (byte)0x37, (byte)0xed,   (byte)0x98, (byte)0x83, (byte)0x71, (byte)0x5b,
			 (byte)0xb3, (byte)0xe3, (byte)0x95, (byte)0x26,   (byte)0x1c, (byte)0x9a, (byte)0xe5, (byte)0x24,
			 (byte)0x5f, (byte)0xe6, (byte)0x5b, (byte)0x27,   (byte)0x52, (byte)0x30, (byte)0x24, (byte)0xaa,
			 (byte)0xbf, (byte)0x59, (byte)0xad, (byte)0x07,   (byte)0xba, (byte)0x43, (byte)0x4c, (byte)0x47,
			 (byte)0x35, (byte)0x0a, (byte)0x78, (byte)0x89,   (byte)0x3d, (byte)0x6f, (byte)0x93, (byte)0xf5,
			 (byte)0x77, (byte)0xfc, (byte)0x4f, (byte)0x48,   (byte)0x46, (byte)0x56, (byte)0x9e, (byte)0xf5,
			 (byte)0x2c, (byte)0x4b, (byte)0x40, (byte)0xd7,   (byte)0xdc, (byte)0x09, (byte)0xdc, (byte)0x7a,
			 (byte)0x80, (byte)0x15, (byte)0xb1, (byte)0xf2,   (byte)0xb7, (byte)0x6d, (byte)0xdc, (byte)0x4f,
			 (byte)0xbf, (byte)0x64, (byte)0x31, (byte)0x9d,   (byte)0x5a, (byte)0xab, (byte)0xa5, (byte)0x7f,
			 (byte)0xe8, (byte)0x14, (byte)0x54, (byte)0x55,   (byte)0x2b, (byte)0x8c, (byte)0x10, (byte)0xff,
			 (byte)0x4d, (byte)0xbc, (byte)0x8d, (byte)0x2f,   (byte)0x8b, (byte)0xec, (byte)0x1d, (byte)0x52,
			 (byte)0x23, (byte)0x93, (byte)0x00, (byte)0x09,   (byte)0xeb, (byte)0x1c, (byte)0x4c, (byte)0x37,
			 (byte)0x1f, (byte)0x5f, (byte)0x61, (byte)0xa9,   (byte)0xe8, (byte)0x4c, (byte)0xf8, (byte)0x4a,
			 (byte)0x0e, (byte)0x53, (byte)0xc5, (byte)0xed,   (byte)0x63, (byte)0xf2, (byte)0xab, (byte)0xb1,
			 (byte)0x68, (byte)0x02, (byte)0x81, (byte)0xef,   (byte)0x96, (byte)0x32, (byte)0x76, (byte)0xc3,
			 (byte)0xee, (byte)0x3d, (byte)0xfb, (byte)0x2b,   (byte)0x2d, (byte)0x48, (byte)0x4d, (byte)0xaf,
			 (byte)0x3f, (byte)0x02, (byte)0x89, (byte)0xac,   (byte)0x5f, (byte)0xed, (byte)0x5b, (byte)0x25,
			 (byte)0x70, (byte)0x61, (byte)0x42, (byte)0x31,   (byte)0x06, (byte)0xc1, (byte)0x5d, (byte)0xfc,
			 (byte)0xa6, (byte)0x64, (byte)0xdc, (byte)0x55,   (byte)0xb6, (byte)0xb3, (byte)0xf7, (byte)0xdd,
			 (byte)0xaa, (byte)0xf9, (byte)0x82, (byte)0xb8,   (byte)0xd6, (byte)0x68, (byte)0x0e, (byte)0xe8,
			 (byte)0x85, (byte)0xd6, (byte)0xa8, (byte)0x27,   (byte)0xb6, (byte)0xa4, (byte)0x1f, (byte)0x60,
			 (byte)0x17, (byte)0x65, (byte)0xea, (byte)0xc1,   (byte)0xab, (byte)0xb1, (byte)0x99, (byte)0x4f,
			 (byte)0xae, (byte)0xac, (byte)0xdf, (byte)0x24,   (byte)0x23, (byte)0xc7, (byte)0x31, (byte)0x2e,
			 (byte)0x9e, (byte)0x30, (byte)0xf3, (byte)0x91,   (byte)0xbe, (byte)0x75, (byte)0x40, (byte)0x92,
			 (byte)0xda, (byte)0xe3, (byte)0x3e, (byte)0x18,   (byte)0x67, (byte)0x0a, (byte)0x13, (byte)0xcc,
			 (byte)0x8b, (byte)0x08, (byte)0x5d, (byte)0xbb,   (byte)0x6b, (byte)0xf9, (byte)0x4d, (byte)0x9b,
			 (byte)0xa9, (byte)0x20, (byte)0x4a, (byte)0x99,   (byte)0x94, (byte)0x45, (byte)0x34, (byte)0xc9,
			 (byte)0x93, (byte)0xc9, (byte)0x31, (byte)0x16,   (byte)0x3c, (byte)0xe7, (byte)0x12, (byte)0xdc,
			 (byte)0xa5, (byte)0xb0, (byte)0x4d, (byte)0x02,   (byte)0x67, (byte)0x37, (byte)0x88, (byte)0xb9,
			 (byte)0xd3, (byte)0x72, (byte)0xbc, (byte)0xc2,   (byte)0xde, (byte)0x52, (byte)0xe9, (byte)0x4f};
}
