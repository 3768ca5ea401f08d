/*
 * Generates one-time passwords and signatures from byte-array device structures, and manages their
 * activation, PIN checks and lockout counters. vdsActivate recovers key halves from an activation
 * code with deriveBlock, stores the key encrypted under a dynamic-vector key in dv bytes 10 to 25,
 * and sets dv[1] to 1. generateOutput later decrypts that key, builds an 8-byte block from clock,
 * event counter, time and challenge data, then encrypts or HMACs it and turns it into digits. PIN
 * helpers compute a check value with calcCheck and derive the 16-byte dynamic-vector key with
 * deriveKeyBytes, while the error-management methods step the retry counters in bytes 54 and 55
 * and the state byte at index 1. All state lives in caller-owned arrays that these methods read
 * and change in place; the class itself keeps no state.
 */
package com.cyvevex.digipass.api;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import com.cyvevex.digipass.util.VDS_Crypto;
import com.cyvevex.digipass.util.VDS_Utils;

import java.util.Calendar;
import java.util.Date;

/**
Main class of DP4Java.
**/

public class DP4Java 
{
	/**
	DP4Java version number.
	**/
	public static final String VERSION = "4.21.3";
	/**
	 * Substitution table for scramble, which indexes it with a whole byte value rebuilt from two
	 * nibbles, so indexes run from 0 to 255.
	 */
	public static final int[] permTable = { 146, 130, 85, 35, 144, 113, 34, 99, 55, 37, 254, 255, 250, 251, 252, 253, 89, 83, 6, 68, 121, 117, 136, 19, 100, 54, 239, 234, 235, 236, 237, 238, 52, 70, 53, 33, 87, 39, 32, 101, 119, 3, 218, 219, 220, 221, 222, 223, 16, 120, 129, 73, 132, 1, 50, 150, 17, 2, 203, 204, 205, 206, 207, 202, 4, 36, 0, 84, 69, 114, 135, 9, 115, 131, 188, 189, 190, 191, 186, 187, 118, 152, 18, 66, 56, 51, 148, 5, 145, 134, 173, 174, 175, 170, 171, 172, 40, 57, 104, 71, 21, 86, 96, 23, 153, 7, 158, 159, 154, 155, 156, 157, 38, 24, 80, 116, 147, 137, 112, 97, 49, 88, 143, 138, 139, 140, 141, 142, 22, 105, 48, 8, 67, 133, 103, 98, 149, 72, 122, 123, 124, 125, 126, 127, 82, 102, 20, 41, 25, 151, 81, 64, 128, 65, 107, 108, 109, 110, 111, 106, 229, 244, 163, 178, 193, 208, 233, 248, 167, 182, 92, 93, 94, 95, 90, 91, 245, 164, 179, 194, 209, 224, 249, 168, 183, 198, 77, 78, 79, 74, 75, 76, 165, 180, 195, 210, 225, 240, 169, 184, 199, 214, 62, 63, 58, 59, 60, 61, 181, 196, 211, 226, 241, 160, 185, 200, 215, 230, 47, 42, 43, 44, 45, 46, 197, 212, 227, 242, 161, 176, 201, 216, 231, 246, 26, 27, 28, 29, 30, 31, 213, 228, 243, 162, 177, 192, 217, 232, 247, 166, 11, 12, 13, 14, 15, 10 };
	
	/**
	 * Computes a check character over the first 'length' characters of bufTab, in base 10 or base
	 * 16. It returns ASCII '0'-'9' or 'A'-'F', or -1 at the first character outside 0-9, a-f and
	 * A-F (letters are accepted even in decimal mode). Each step adds the character value, reduces
	 * by defVal, doubles, and reduces by genVal. Trace for decimal "12": start at 10; '1' gives
	 * 11, minus 10 is 1, doubled is 2; '2' gives 4, doubled is 8; the result 11 - 8 = 3 is
	 * returned as '3'.
	 */
	public static byte checkChar(boolean isDecimalFormat, byte[] bufTab, short length)
	{
		short currentVSUM = 0;
		byte defVal = 0, genVal = 0;


		if (isDecimalFormat)
		{
			defVal = 10;
			genVal = 11;
		}
		else
		{
			defVal = 16;
			genVal = 17;
		}

		// The running sum starts at the base, not at zero, so an empty input (length 0) gives
		// genVal - defVal = 1, returned as '1'.
		currentVSUM = defVal;

		for (short i=0; i < length; i++)
		{
			
			if (bufTab[i] >= '0' && bufTab[i] <= '9')
			{
				currentVSUM += bufTab[i] - '0';
            }
            else if (bufTab[i] >= 'a' && bufTab[i] <= 'f')
			{
				currentVSUM += bufTab[i] + 10 - 'a';
            }
			else if (bufTab[i] >= 'A' && bufTab[i] <= 'F')
			{
				currentVSUM += bufTab[i] + 10 - 'A';
            }
            else
			{
				return -1;
            }

			// Keeps the sum within 1..defVal before doubling; a sum equal to defVal is left as it
			// is.
			if (currentVSUM > defVal)
			{
				currentVSUM -= defVal;
            }

			currentVSUM <<= 1;

			// The doubled value is at most 2 * defVal, so a single subtraction of genVal brings it
			// back under genVal.
			if (currentVSUM > genVal)
			{
				currentVSUM -= genVal;
            }
        }

		currentVSUM = (byte) (genVal - currentVSUM);
		// genVal minus the sum equals defVal when the sum is 1; that case maps to 0 so the result
		// stays a single digit of the base.
		currentVSUM = (byte) (currentVSUM == defVal ? 0 : currentVSUM);

		// Values 10 to 15 arise only in hexadecimal mode, where they become 'A' to 'F'.
		if (currentVSUM < 10)
		{
			currentVSUM += '0';
        }
        else
		{
			currentVSUM = (byte) (currentVSUM + 'A' - 10);
        }

		return (byte) currentVSUM;
    }

	/**
	 * Fills chk[0..3] with a check value for the length-prefixed Val (Val[0] is the count and the
	 * characters follow), using the method selected by mode. Returns 0, or -4 when mode 1 totals
	 * zero or less. Mode 0 and unknown modes leave chk all zero. vdsCheckPIN and vdsPINManagement
	 * compare the result with four bytes at offset 50 of a vector, and vdsSetNewPIN stores it
	 * there.
	 */
	public static int calcCheck(byte[] Val, byte mode, byte[] chk)
	{
		int i;
		int CheckSum = 0;

		for (i=0; i < 4; i++)
		{
			chk[i] = 0;
        }

		switch (mode)
		{
			case 0:
				break;
			case 1:
			{
				int tot;
				int weight;
				int val;

				// Doubles every other digit starting with the first, subtracts 9 from doubled
				// values over 9, and keeps the total mod 10 in chk[0]. Example Val = {2,'1','2'}:
				// '1' doubles to 2, '2' stays 2, the total is 4, so chk[0] = 4. Characters are not
				// checked to be digits.
				tot = 0;
				weight = 1;
				for (i=1; i <= Val[0]; i++)
				{
					val = Val[i] - '0';
					if (weight > 0)
					{
						val = val << 1;
						if (val > 9)
						{
							val = val - 9;
                        }
                    }
					tot = tot + val;
					weight ^= 0x1;
                }

				// An all-zero value such as "00" totals 0 and is reported as -4, though chk[0] is
				// still set to 0.
				if( tot <= 0 )
				{
					CheckSum = -4;
                }

				chk[0] = (byte)(tot % 10); 
			}
				break;
			case 2:
			{
				// Hashes every byte after Val[0] up to the end of the array, not only Val[0]
				// bytes, so trailing bytes change the result; an empty Val gives a negative array
				// size and throws.
				byte[] m_Target = new byte[Val.length -1];
				byte[] m_Result;

				// Copy the source in order to perform the Hash
				System.arraycopy(Val, 1, m_Target,0, m_Target.length);

				// Creating a MD5 and performing the Hash
				MD5Digest oMD5 = new MD5Digest();
				m_Result = new byte [oMD5.getDigestSize()];
				oMD5.update(m_Target, 0, m_Target.length);
				oMD5.doFinal(m_Result, 0);

				// Copy rhc destination
				System.arraycopy(m_Result,0, chk,0, 4);
			}
				break;
			default:
				break;
        }

		return CheckSum;
    }

	/**
	Checks the input data. Lower case letters are converted to upper case in place.
	@param data Value to check.
	@param decimalOnly <true> to allow decimal digits and the letters A to Z,
	<false> to allow hexadecimal values only.
	@return Operation result (values < 0 indicate an error was detected). 
	**/
	public static int validateChars(byte[] data, boolean decimalOnly)
	{
		// i indexes the current item's length byte; items start right after the item count held in
		// data[0].
		int i = 1;
		byte length;
		byte letter; 
		// Nothing to check for a null or empty input
		if (data == null )
			return 0;
		if ( data.length == 0 ) 
			return 0;

		// we scan all inputs: a count byte, then for each input its length and its characters
		for ( int num_Input = data[0] ; ( num_Input > 0 ) && ( i < data.length ) ; num_Input-- )
		{
			// we make sure that the length of the input is coherent
			if ( ( length = data[i] ) > 16 )
				return -109;

			// Characters past the end of the buffer are not checked, so a length byte larger than
			// the remaining data does not cause an error.
			for ( letter = 0 ; letter<length ; letter++ )
			{
				int pos = i + 1 + letter;
				// stop at the end of the buffer
				if ( pos >= data.length )
					break;
				// transform e.g : 1a into 1A
			
				if ( data [pos] >= 'a' && data[pos] <= 'z' ) 
					data [pos] -= ( 'a' - 'A' ) ; 
				// The lowercase conversion above runs before this test, so a rejected input may
				// already have some characters changed. With decimalOnly true, digits and every
				// letter A to Z pass; with false, only 0-9 and A-F pass.
				if ( decimalOnly )
				{
					if ( !(data[pos] >= '0' && data[pos] <= '9' ) && !(data[pos] >= 'A' && data[pos] <= 'Z' )  )
					{
						return -108;
					}
				}
				else
				{
					if ( !(data[pos] >= '0' && data[pos] <= '9') && !(data[pos] >= 'A' && data[pos] <= 'F'))
					{
						return -108;
					}
				}
            }
			// Skips the length byte and the item's characters. Example {1, 2, 'a', '1'} with
			// decimalOnly false: the item at i=1 has length 2, 'a' becomes 'A', both characters
			// pass, i moves to 4, and 0 is returned.
			i += length + 1;
		}

		return 0;
    }

	/**
	Generates a password or a signature.
	@param application Application number (1 or 2).
	@param dp DIGIPASS structure.
	@param dv Dynamic vector holding the encrypted key and the event counters.
	@param dvKey Key decrypting the stored key.
	@param challenge Challenge or transaction data, may be null.
	@param serverTimeOffsetInSeconds Offset in seconds between the local clock and the server clock.
	@return The generated output, or an error code.
	**/
	public static DigipassOutput generateOutput(byte application, byte[] dp, byte[] dv, byte[] dvKey, byte[] challenge, long serverTimeOffsetInSeconds)
	{
		// Null dp, dv or dvKey give -34, -35 or -36. Otherwise VDS_Utils.isSVCorrect on the hex
		// form of dp must return 0, and any non-zero result it gives is returned as the error.
		// Every later failure caught by a try block, including an out-of-range index, is reported
		// as -199.
		int status;
		if (dp == null)
			status = -34;
		else if (dv == null)
			status = -35;
		else if (dvKey == null)
			status = -36;
		else
			status = VDS_Utils.isSVCorrect(VDS_Utils.BytesToHexString(dp));
		if (status != 0)
			return new DigipassOutput(status);

		byte[] block;
		long codeword, chalFormat, padNibble, timeStep, chalFirstHalf, chalSecondHalf;
		boolean clockSecondHalf, clockFirstHalf, timeBased, timeInSignature, eventBased, eventInSignature;
		boolean useAES, useHMAC, clockMode, extraDES, alphaChallenge;
		int dpOffset, dvOffset, typeOffset;
		BufferedBlockCipher cipher, cipher2;
		byte[] iv, aesInput, hmacData, cipherKey, cipherKey2;

		try
		{
			// block holds the 8 bytes that are built, encrypted and decimalized; bytes beyond 7
			// are touched only by the HMAC path, which writes 10 bytes, and by the clock-mode
			// shift, which reads bytes 2 to 9.
			block = new byte[16];
			codeword = VDS_Utils.getCodewordAppi(dp, application);
			// Splits the application's codeword into bit fields. Example: codeword 0x40000 gives
			// chalFormat 1. Bits 4 to 7 give padNibble and bits 0 to 3 give timeStep, so low bits
			// 0xF2 give padNibble 15 and timeStep 2.
			chalFormat = (codeword & 0xC0000L) >> 18;
			padNibble = (codeword & 0xF0L) >> 4;
			timeStep = codeword & 0x0FL;
			chalFirstHalf = codeword & 0x20000L;
			chalSecondHalf = codeword & 0x10000L;
			clockSecondHalf = (codeword & 0x1000L) == 0x1000L;
			clockFirstHalf = (codeword & 0x4000L) == 0x4000L;
			timeBased = (codeword & 0x8000L) == 0x8000L;
			timeInSignature = (codeword & 0x8000000L) == 0x8000000L;
			eventBased = (codeword & 0x2000L) == 0x2000L;
			eventInSignature = (codeword & 0x40000000L) == 0x40000000L;
			useAES = (codeword & 0x800000L) == 0x800000L;
			useHMAC = (codeword & 0x4000000L) == 0x4000000L;
			clockMode = (codeword & 0x200L) == 0x200L;
			extraDES = (codeword & 0x100L) == 0x100L;
			alphaChallenge = (codeword & 0x400000L) == 0x400000L;
			clear(block);

			// Application 2 reads its parameters nine bytes further into dp, keeps its counters
			// eight bytes further into dv (34 becomes 42), and takes its output type from dp[49]
			// instead of dp[39].
			if (application == 2)
			{
				dpOffset = 9;
				dvOffset = 8;
				typeOffset = 10;
			}
			else
			{
				dpOffset = 0;
				dvOffset = 0;
				typeOffset = 0;
			}

			BlockCipher engine;
			if (useAES)
				engine = new AESEngine();
			else
				engine = new DESEngine();
			// both ciphers share the same engine
			cipher = new BufferedBlockCipher(new CBCBlockCipher(engine));
			// cipher2 serves the second key in the triple DES step, and on the AES path it
			// initialises the key for challenge items after the first.
			cipher2 = new BufferedBlockCipher(new CBCBlockCipher(engine));

			// Outside AES the iv is 20 bytes because the HMAC path reuses it as a 20-byte key: 4
			// block bytes followed by the 16 key bytes.
			if (useAES)
				iv = new byte[16];
			else
				iv = new byte[20];
			clear(iv);
			aesInput = new byte[20];
			clear(aesInput);
			hmacData = new byte[8];
			clear(hmacData);

			byte[] encryptedKey = new byte[16];
			cipherKey2 = new byte[8];
			// The stored key is read from dv bytes 10 to 25, where vdsActivate wrote it, and
			// decrypted with dvKey.
			System.arraycopy(dv, 10, encryptedKey, 0, 16);
			byte[] plainKey = VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_S, dvKey, encryptedKey, null);
			// Plain DES splits the 16 bytes into a first key for encryption and a second key for
			// the triple DES step; AES and HMAC use all 16 bytes as one key.
			if (!useAES && !useHMAC)
			{
				cipherKey = new byte[8];
				System.arraycopy(plainKey, 0, cipherKey, 0, 8);
				System.arraycopy(plainKey, 8, cipherKey2, 0, 8);
			}
			else
			{
				cipherKey = new byte[16];
				System.arraycopy(plainKey, 0, cipherKey, 0, 16);
			}
		}
		catch (Exception e)
		{
			return new DigipassOutput(-199);
		}

		// The output length is the sum of both nibbles of dp[dpOffset+36]; example 0x26 gives 6 +
		// 2 = 8, and 0x00 is treated as 16.
		int lengthIdx = dpOffset + 36;
		short outLength = (short) ((dp[lengthIdx] & 0x0F) + ((dp[lengthIdx] & 0xF0) >> 4));
		if (outLength == 0)
			outLength = 16;

		// the event counter is kept as two big endian shorts in the dynamic vector
		short highIdx = (short) (dvOffset + 34);
		short lowIdx;
		short counterHigh, counterLow;
		try
		{
			// Indexes 34 and 36 apply to application 1 and 42 and 44 to application 2; together
			// the two halves form one 32-bit counter, high half first.
			counterHigh = readShort(dv, highIdx);
			lowIdx = (short) (dvOffset + 36);
			counterLow = readShort(dv, lowIdx);
		}
		catch (Exception e)
		{
			return new DigipassOutput(-199);
		}

		// Output type 0 yields decimal digits, type 1 hex characters, and type 2 the decimal
		// string from VDS_Utils.from8BytesToDEC2, as the branches below show.
		byte outputType = dp[typeOffset + 39];
		boolean tripleDES = dp[dpOffset + 35] == 1;
		// The check digit flag is ignored for HMAC output.
		boolean checkDigit = dp[dpOffset + 37] == 1 && !useHMAC;

		byte clockByte;
		long timeValue;
		try
		{
			byte[] clock = new byte[8];
			clear(clock);
			// Clock mode packs the local calendar time, shifted by serverTimeOffsetInSeconds
			// through VDS_Utils.getCSTimeShiftFromServerTime, into clock bytes 3 to 7, and copies
			// the halves selected by the codeword into block.
			if (clockMode)
			{
				Calendar calendar = Calendar.getInstance();
				long localTime = VDS_Utils.getCSTimeShiftFromServerTime(serverTimeOffsetInSeconds);
				calendar.setTime(new Date(localTime * 1000L));
				int hour;
				// Rebuilds a 0-23 hour from the 12-hour fields.
				if (calendar.get(Calendar.AM_PM) == Calendar.PM)
					hour = calendar.get(Calendar.HOUR) + 12;
				else
					hour = calendar.get(Calendar.HOUR);
				// Months become 1-12, and each value is packed as two decimal digits in one byte;
				// for example, day 25 is stored as 0x25.
				int year = calendar.get(Calendar.YEAR) - 1900;
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				// Divides the hour into 100 slots of 36 seconds; example 30 min 0 s gives 1800 /
				// 36 = 50, stored as 0x50.
				int slot = (calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)) / 36;
				// packed BCD date and time
				clock[3] = (byte) (((year / 10) << 4) + year % 10);
				clock[4] = (byte) (((month / 10) << 4) + month % 10);
				clock[5] = (byte) (((day / 10) << 4) + day % 10);
				clock[6] = (byte) (((hour / 10) << 4) + hour % 10);
				clock[7] = (byte) (((slot / 10) << 4) + slot % 10);
				if (clockFirstHalf)
					System.arraycopy(clock, 0, block, 0, 4);
				if (clockSecondHalf)
					System.arraycopy(clock, 4, block, 4, 4);

				// When the mode is also time-based, the hour byte overwrites the slot byte in
				// block, and that byte is kept in clockByte so it can be put back before scramble.
				if (timeBased)
					block[7] = block[6];
				clockByte = block[7];
				timeValue = 0L;
			}
			else
			{
				// The counter is incremented before use, carrying into the high half when the low
				// half is 0xFFFF (-1 as a short): high 0x0001 and low 0xFFFF become 0x0002 and
				// 0x0000. The new value fills block bytes 0 to 3, and it is written back to dv
				// only near the end, after the output has been built.
				if (eventBased)
				{
					short nextHigh = counterHigh;
					if (counterLow == -1)
						nextHigh = (short) (counterHigh + 1);
					short nextLow = (short) (counterLow + 1);
					writeShort(block, (short) 0, nextHigh);
					writeShort(block, (short) 2, nextLow);
					counterHigh = nextHigh;
					counterLow = nextLow;
				}

				if (timeBased)
				{
					// Seconds since the epoch minus the offset; the step size is a power of two
					// seconds taken from timeStep.
					long elapsed = System.currentTimeMillis() / 1000L - serverTimeOffsetInSeconds;
					if (useHMAC)
					{
						long shift;
						// With HMAC, timeStep 0 to 7 shifts by timeStep + 3, so 2 gives a
						// 32-second step. Larger values first divide by 15, so timeStep 10 gives a
						// step of 15 * 4 = 60 seconds. The result is XORed into bytes 0 to 3,
						// where the event counter may already sit.
						if (timeStep <= 7L)
						{
							shift = timeStep % 8L + 3L;
						}
						else
						{
							elapsed /= 15L;
							shift = timeStep % 8L;
						}
						timeValue = elapsed >> (int) shift;
						block[0] = (byte) (block[0] ^ (byte) (timeValue >> 24));
						block[1] = (byte) (block[1] ^ (byte) (timeValue >> 16));
						block[2] = (byte) (block[2] ^ (byte) (timeValue >> 8));
						block[3] = (byte) (block[3] ^ (byte) timeValue);
					}
					else
					{
						// Without HMAC the shift is always timeStep + 3 and the value goes into
						// bytes 4 to 7; only its low 32 bits reach the block.
						timeValue = elapsed >> (int) (timeStep + 3L);
						block[4] = (byte) (block[4] ^ (byte) (timeValue >> 24));
						block[5] = (byte) (block[5] ^ (byte) (timeValue >> 16));
						block[6] = (byte) (block[6] ^ (byte) (timeValue >> 8));
						block[7] = (byte) (block[7] ^ (byte) timeValue);
					}
				}
				else
				{
					timeValue = 0L;
				}
				clockByte = 0;
			}
		}
		catch (Exception e)
		{
			return new DigipassOutput(-199);
		}

		// When challenge bits are set, each challenge item is mixed into the block and encrypted
		// in turn, so every item changes the block that the next item starts from.
		if (chalFirstHalf > 0L || chalSecondHalf > 0L)
		{
			byte[] chalBlock;
			try
			{
				chalBlock = new byte[16];
				// A supplied challenge is validated and uppercased in place, which modifies the
				// caller's array; letters beyond A-F are allowed for the alpha flag or for formats
				// 1 and 2.
				if (challenge != null)
				{
					boolean alphanumeric = alphaChallenge || chalFormat == 1L || chalFormat == 2L;
					int check = validateChars(challenge, alphanumeric);
					if (check != 0)
						return new DigipassOutput(check);
				}
				else
				{
					// Without a challenge, a zero-filled array is used, so challenge[0] is 0 and
					// the block is encrypted with no challenge data mixed in.
					challenge = new byte[138];
				}
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}

			int count;
			// Application 2 may carry several length-prefixed items; application 1 uses only the
			// first one.
			if (application == 2)
			{
				try
				{
					count = countItems(challenge);
				}
				catch (Exception e)
				{
					return new DigipassOutput(-199);
				}
			}
			else
			{
				count = 1;
			}

			if (challenge[0] == 0)
			{
				try
				{
					if (useAES)
						aesEncryptBlock(cipher, cipher, cipherKey, iv, aesInput, block);
					else
						desEncryptBlock(cipher, cipherKey, block);
				}
				catch (Exception e)
				{
					return new DigipassOutput(-199);
				}
			}
			else
			{
				short pos = 1;
				for (short item = 0; item < count; item++)
				{
					for (int k = 0; k < 16; k++)
						chalBlock[k] = 0;

					// Each item starts with its length byte at pos.
					byte len = challenge[pos];
					switch ((int) chalFormat)
					{
					case 0:
						// hexadecimal characters, padded on the right
						for (short k = 0; k < len; k++)
						{
							byte ch = challenge[pos + k + 1];
							// 'A' to 'F' map to 10 to 15 by subtracting 55, and digits map by
							// subtracting 48. Example "12" with padNibble 15: chalBlock[0] = 0x12
							// and bytes 1 to 7 become 0xFF.
							int nibble = (ch > '9') ? ch - 55 : ch - 48;
							if ((k & 1) > 0)
								chalBlock[k >> 1] ^= (byte) nibble;
							else
								chalBlock[k >> 1] ^= (byte) (nibble << 4);
						}
						for (short k = len; k < 16; k++)
						{
							if ((k & 1) > 0)
								chalBlock[k >> 1] ^= (byte) padNibble;
							else
								chalBlock[k >> 1] ^= (byte) (padNibble << 4);
						}
						break;
					// Formats 1 and 2 take the low six bits of up to eight characters, one per
					// byte, and pad the remaining bytes with a value built from padNibble:
					// padNibble in both nibbles for format 1, and padNibble | 0x30 for format 2.
					case 1:
						for (short k = 0; k < len; k++)
						{
							chalBlock[k] ^= (byte) (challenge[pos + k + 1] & 0x3F);
							if (k == 7)
								break;
						}
						for (short k = len; k < 8; k++)
							chalBlock[k] ^= (byte) (padNibble | (padNibble << 4));
						break;
					case 2:
						for (short k = 0; k < len; k++)
						{
							chalBlock[k] ^= (byte) (challenge[pos + k + 1] & 0x3F);
							if (k == 7)
								break;
						}
						for (short k = len; k < 8; k++)
							chalBlock[k] ^= (byte) (padNibble | 0x30);
						break;
					case 3:
						// hexadecimal characters, padded on the left
						for (short k = 0; k < 16 - len; k++)
						{
							// Even nibbles are assigned rather than XORed, which gives the same
							// result because chalBlock was zeroed for this item. Example "12" with
							// padNibble 15: bytes 0 to 6 become 0xFF and byte 7 becomes 0x12.
							if ((k & 1) > 0)
								chalBlock[k >> 1] ^= (byte) padNibble;
							else
								chalBlock[k >> 1] = (byte) (padNibble << 4);
						}
						for (short k = (short) (16 - len); k < 16; k++)
						{
							// Maps nibble k to character k - (16 - len), so the last character
							// lands in the last nibble.
							byte ch = challenge[pos + 1 + (len + k - 16)];
							int nibble = (ch > '9') ? ch - 55 : ch - 48;
							if ((k & 1) > 0)
								chalBlock[k >> 1] ^= (byte) nibble;
							else
								chalBlock[k >> 1] = (byte) (nibble << 4);
						}
						break;
					default:
						break;
					}

					// Only the halves selected by the codeword are XORed in; the flag values are
					// compared exactly, as bit 17 and bit 16.
					if (chalFirstHalf == 0x20000L)
					{
						block[0] = (byte) (block[0] ^ chalBlock[0]);
						block[1] = (byte) (block[1] ^ chalBlock[1]);
						block[2] = (byte) (block[2] ^ chalBlock[2]);
						block[3] = (byte) (block[3] ^ chalBlock[3]);
					}
					if (chalSecondHalf == 0x10000L)
					{
						block[4] = (byte) (block[4] ^ chalBlock[4]);
						block[5] = (byte) (block[5] ^ chalBlock[5]);
						block[6] = (byte) (block[6] ^ chalBlock[6]);
						block[7] = (byte) (block[7] ^ chalBlock[7]);
					}

					try
					{
						// On the AES path the first item initialises through cipher and later
						// items through cipher2; iv carries each item's folded output into the
						// next encryption.
						if (useAES)
							aesEncryptBlock(cipher, (item == 0) ? cipher : cipher2, cipherKey, iv, aesInput, block);
						else
							desEncryptBlock(cipher, cipherKey, block);
					}
					catch (Exception e)
					{
						return new DigipassOutput(-199);
					}

					// Advances past this item's length byte and characters.
					pos = (short) (pos + (short) (challenge[pos] + 1));
				}
			}
		}
		else
		{
			try
			{
				// Without challenge bits the block is encrypted with AES or DES, or passed through
				// HMAC-SHA1 when useHMAC is set.
				if (useAES)
				{
					aesEncryptBlock(cipher, cipher, cipherKey, iv, aesInput, block);
				}
				else if (!useHMAC)
				{
					desEncryptBlock(cipher, cipherKey, block);
				}
				else
				{
					// HMAC-SHA1 keyed with the second half of the block and the key
					System.arraycopy(block, 0, hmacData, 4, 4);
					// The HMAC message is four zero bytes followed by block bytes 0 to 3 (the
					// counter or time value); the 20-byte key is block bytes 4 to 7 followed by
					// the 16-byte stored key.
					System.arraycopy(block, 4, iv, 0, 4);
					System.arraycopy(cipherKey, 0, iv, 4, 16);
					byte[] truncated = new byte[10];
					byte[] digest = new byte[20];
					HMac mac = new HMac(new SHA1Digest());
					mac.init(new KeyParameter(iv));
					mac.update(hmacData, 0, 8);
					mac.doFinal(digest, 0);
					// Takes four digest bytes at an offset given by the low nibble of the last
					// digest byte and clears their top bit; for example, digest[19] = 0x5A selects
					// bytes 10 to 13. The 31-bit value ends up in block bytes 4 to 7, with bytes 0
					// to 3 zero.
					int offset = digest[19] & 0x0F;
					clear(truncated);
					System.arraycopy(digest, offset, truncated, 4, 4);
					truncated[4] = (byte) (truncated[4] & 0x7F);
					System.arraycopy(truncated, 0, block, 0, 10);
				}
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}
		}

		// Plain DES with the flag set runs two-key triple DES: the block, already encrypted under
		// the first key, is decrypted under the second key and then encrypted again under the
		// first.
		if (tripleDES && !useAES && !useHMAC)
		{
			try
			{
				cipher2.init(false, new KeyParameter(cipherKey2));
				byte[] out = new byte[cipher2.getOutputSize(8)];
				int len = cipher2.processBytes(block, 0, 8, out, 0);
				cipher.doFinal(out, len);
				System.arraycopy(out, 0, block, 0, 8);
				desEncryptBlock(cipher, cipherKey, block);
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}
		}

		// Otherwise, a set extraDES bit encrypts a second time under the same key.
		if (!tripleDES && !useAES && !useHMAC && extraDES)
		{
			try
			{
				desEncryptBlock(cipher, cipherKey, block);
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}
		}

		// Bit 11 of the codeword folds the second half of the block into the first.
		if ((codeword & 0x800L) > 0L)
		{
			block[0] = (byte) (block[0] ^ block[4]);
			block[1] = (byte) (block[1] ^ block[5]);
			block[2] = (byte) (block[2] ^ block[6]);
			block[3] = (byte) (block[3] ^ block[7]);
		}
		// Clock mode folds further, so bytes 2 to 5 depend on the whole block.
		if (clockMode)
		{
			block[2] = (byte) (block[2] ^ block[0]);
			block[3] = (byte) (block[3] ^ block[1]);
			block[4] = (byte) (block[4] ^ block[6]);
			block[5] = (byte) (block[5] ^ block[7]);
		}

		byte[] digits;
		StringBuffer buffer;
		try
		{
			digits = new byte[16];
			buffer = new StringBuffer("");
			// Types 1 and 2 start from the raw block bytes; for type 2 the decimal string takes
			// over, with its first four characters dropped.
			if (outputType != 0)
			{
				System.arraycopy(block, 0, digits, 0, 8);
				if (outputType == 2)
				{
					buffer.append(VDS_Utils.from8BytesToDEC2(digits));
					buffer.delete(0, 4);
				}
			}
		}
		catch (Exception e)
		{
			return new DigipassOutput(-199);
		}

		if (outputType == 0)
		{
			// decimalization of each nibble
			int base = clockMode ? 6 : 10;
			for (short k = 0; k < 8; k++)
			{
				if ((block[k] & 0xFF) >= 160)
					block[k] = (byte) (block[k] - (base << 4));
				if ((block[k] & 0x0F) >= 10)
					block[k] = (byte) (block[k] - base);
				if (!clockMode)
				{
					digits[k << 1] = (byte) (((block[k] >> 4) & 0x0F) + '0');
					digits[(k << 1) + 1] = (byte) ((block[k] & 0x0F) + '0');
				}
			}
		}

		// Clock mode puts the clock byte back into byte 6 and scrambles bytes 4 to 6 before
		// producing digits; for type 2 the block is first shifted left by two bytes.
		if (clockMode)
		{
			if (outputType == 2)
			{
				try
				{
					System.arraycopy(block, 2, block, 0, 8);
				}
				catch (Exception e)
				{
					return new DigipassOutput(-199);
				}
			}
			block[6] = clockByte;
			try
			{
				scramble(block);
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}
			if (outputType == 1)
			{
				for (short k = 0; k < 8; k++)
				{
					digits[k << 1] = (byte) ((block[k] >> 4) & 0x0F);
					digits[(k << 1) + 1] = (byte) (block[k] & 0x0F);
				}
			}
			if (outputType == 0)
			{
				for (short k = 0; k < 8; k++)
				{
					digits[k << 1] = (byte) (((block[k] >> 4) & 0x0F) + '0');
					digits[(k << 1) + 1] = (byte) ((block[k] & 0x0F) + '0');
				}
			}
		}

		// Reduces the 32-bit counter mod 10 one byte at a time, like long division, so the
		// arithmetic stays within int range: high 0 and low 0x000C (12) give 2. The digit replaces
		// the second character for type 0, the low nibble of digits[0] for type 1, and, with
		// eventInSignature, the second decimal character for type 2.
		if (eventBased)
		{
			// event counter modulo 10, computed byte by byte
			int rem = ((counterHigh >> 8) & 0xFF) % 10;
			rem = ((rem << 8) + (counterHigh & 0xFF)) % 10;
			rem = ((rem << 8) + ((counterLow >> 8) & 0xFF)) % 10;
			rem = ((rem << 8) + (counterLow & 0xFF)) % 10;
			byte eventDigit = (byte) rem;

			if (outputType == 1)
				digits[0] = (byte) ((digits[0] & 0xF0) + eventDigit);
			if (outputType == 0)
				digits[1] = (byte) (eventDigit + '0');
			if (outputType == 2 && eventInSignature)
			{
				try
				{
					buffer.setCharAt(1, Integer.toString(eventDigit).charAt(0));
				}
				catch (Exception e)
				{
					return new DigipassOutput(-199);
				}
			}
			try
			{
				// The incremented counter is stored back into dv only here, so the caller must
				// keep the modified dv for the next call to produce a new value; any return before
				// this point leaves the counter unchanged.
				writeShort(dv, highIdx, counterHigh);
				writeShort(dv, lowIdx, counterLow);
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}
		}

		// The last decimal digit of the time step count replaces the first character for type 0,
		// the high nibble of digits[0] for type 1, or, with timeInSignature, the first decimal
		// character for type 2; in clock mode timeValue is 0, so this digit is 0.
		if (timeBased)
		{
			if (outputType == 1)
				digits[0] = (byte) ((byte) (digits[0] & 0x0F) + ((byte) (timeValue % 10L) << 4));
			if (outputType == 0)
				digits[0] = (byte) ((byte) (timeValue % 10L) + '0');
			if (outputType == 2 && timeInSignature)
			{
				try
				{
					buffer.setCharAt(0, Long.toString(timeValue % 10L).charAt(0));
				}
				catch (Exception e)
				{
					return new DigipassOutput(-199);
				}
			}
		}

		short finalLength = outLength;
		// The check character covers the first outLength characters and is appended after them,
		// which makes the result one character longer; a -1 result skips it. For type 1 the check
		// nibble is packed into nibble position outLength of digits.
		if (checkDigit)
		{
			byte check;
			try
			{
				byte[] text = new byte[outLength << 1];
				if (outputType == 1)
					text = VDS_Utils.BytesToAscii(digits, 8);
				if (outputType == 0)
				{
					text = new byte[16];
					System.arraycopy(digits, 0, text, 0, 16);
				}
				// Decimal mode applies to type 0 only; type 1 text is hexadecimal.
				check = checkChar(outputType == 0, text, outLength);
				if (check != -1 && outputType == 1)
				{
					byte value = VDS_Utils.AsciiToHex_F(check);
					if (outLength % 2 == 0)
						digits[outLength / 2] = (byte) (digits[outLength / 2] & 0x0F | value << 4);
					else
						digits[outLength / 2] = (byte) (digits[outLength / 2] & 0xF0 | value);
				}
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}
			if (check != -1)
			{
				if (outputType == 0)
					digits[outLength] = check;
				finalLength = (short) (outLength + 1);
			}
		}

		// The low nibble of the length byte is the main part length (0 means 16) and the high
		// nibble is the extra part length; example 0x26 gives main 6 and extra 2.
		int firstLength = dp[lengthIdx] & 0x0F;
		if (firstLength == 0)
			firstLength = 16;
		int secondLength = (dp[lengthIdx] & 0xF0) >> 4;

		String hex = "";
		String text = hex;
		if (outputType == 1)
		{
			try
			{
				// Outside clock mode each byte gives two hex characters; in clock mode each digits
				// byte holds one nibble and gives one character.
				for (int k = 0; k < 16; k++)
				{
					String part = Integer.toHexString(digits[k] & 0xFF);
					if (!clockMode && part.length() == 1)
						part = "0" + part;
					hex = hex + part.toUpperCase();
				}
				if (clockMode)
				{
					text = hex;
					// In clock mode the result is taken to end at character 14, unless the two
					// lengths total 14 or more, in which case the whole string is used.
					if (firstLength + secondLength < 14)
						text = hex.substring(14 - finalLength, 14);
				}
				else
				{
					text = hex.substring(0, finalLength);
				}
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}
		}
		if (outputType == 0)
		{
			try
			{
				if (clockMode)
				{
					if (firstLength + secondLength < 14)
						text = new String(digits, 14 - finalLength, finalLength);
				}
				else
				{
					text = new String(digits, 0, finalLength);
				}
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}
		}

		String mainPart, extraPart;
		// Type 2 keeps the last 'total' decimal characters when no event or time digit was placed,
		// and the first 'total' otherwise. The extra part comes first in the string in every case
		// except the non-clock one with a placed digit, where the main part comes first.
		if (outputType == 2)
		{
			try
			{
				int total = firstLength + secondLength;
				String decimal;
				if (!eventInSignature && !timeInSignature)
				{
					buffer.delete(0, buffer.length() - total);
					decimal = buffer.toString();
					mainPart = (firstLength > 0) ? decimal.substring(secondLength, total) : decimal;
					extraPart = (secondLength > 0) ? decimal.substring(0, secondLength) : "";
				}
				else
				{
					buffer.delete(total, buffer.length());
					decimal = buffer.toString();
					if (!clockMode)
					{
						mainPart = (firstLength > 0) ? decimal.substring(0, firstLength) : decimal;
						extraPart = (secondLength > 0) ? decimal.substring(firstLength, total) : "";
					}
					else
					{
						mainPart = (firstLength > 0) ? decimal.substring(secondLength, total) : decimal;
						extraPart = (secondLength > 0) ? decimal.substring(0, secondLength) : "";
					}
				}
				if (checkDigit)
				{
					byte[] bytes = mainPart.getBytes();
					byte check = checkChar(true, bytes, (short) bytes.length);
					// Appends the check as a number: a check character '7' is 55 - 48 = 7 and is
					// appended as "7".
					mainPart = mainPart + (check - 48);
				}
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}
		}
		else
		{
			// For types 0 and 1 the check character counts toward the main part only.
			int checkExtra = checkDigit ? 1 : 0;
			try
			{
				if (clockMode)
				{
					mainPart = (firstLength > 0) ? text.substring(secondLength, firstLength + secondLength + checkExtra) : text;
					extraPart = (secondLength > 0) ? text.substring(0, secondLength) : "";
				}
				else
				{
					mainPart = (firstLength > 0) ? text.substring(0, checkExtra + firstLength) : text;
					extraPart = (secondLength > 0) ? text.substring(firstLength, secondLength + firstLength) : "";
				}
			}
			catch (Exception e)
			{
				return new DigipassOutput(-199);
			}
		}

		try
		{
			return new DigipassOutput(mainPart, extraPart);
		}
		catch (Exception e)
		{
			return new DigipassOutput(-199);
		}
	}

	// Encrypts the first 8 bytes of 'block' twice in AES-CBC, folds the result into 'iv'
	// and copies its first 8 bytes back into 'block'.
	private static void aesEncryptBlock(BufferedBlockCipher cipher, BufferedBlockCipher initCipher, byte[] key, byte[] iv, byte[] input, byte[] block) throws CryptoException
	{
		// Repeats the 8 block bytes to fill the 16-byte AES input.
		for (short k = 0; k < 16; k++)
			input[k] = block[k % 8];

		// Both ciphers wrap the same engine, so the key set here through initCipher is the key the
		// engine uses when cipher processes the data.
		initCipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[initCipher.getOutputSize(16)];
		int len = cipher.processBytes(input, 0, 16, out, 0);
		cipher.doFinal(out, len);
		clear(iv);

		// Folds the 16 output bytes to 8 by XORing the two halves and repeats them in iv, which
		// becomes both the IV for the next call and the new block.
		for (short k = 0; k < 8; k++)
		{
			iv[k] = (byte) (out[k] ^ out[k + 8]);
			iv[k + 8] = iv[k];
		}
		System.arraycopy(iv, 0, block, 0, 8);
	}

	// Encrypts the first 8 bytes of 'block' in place.
	private static void desEncryptBlock(BufferedBlockCipher cipher, byte[] key, byte[] block) throws CryptoException
	{
		// Re-initialising on every call restarts the chain, so each call encrypts one 8-byte block
		// on its own.
		cipher.init(true, new KeyParameter(key));
		byte[] out = new byte[cipher.getOutputSize(8)];
		int len = cipher.processBytes(block, 0, 8, out, 0);
		cipher.doFinal(out, len);
		System.arraycopy(out, 0, block, 0, 8);
	}

	/**
	Gets the retries counter.
	@param dp DIGIPASS structure
	@return The retries counter.
	**/
	public static byte getRetries (byte[] dp)
	{
		// The retry limit is the low nibble of dp[50]; activation copies it into dv[9].
		return (byte) ( dp[50]&0x0F ) ;
	}

	// Builds the 10 character serial number from 'dp' and 'dv'.
	public String getDPSerNumb (byte[] dp,byte[] dv)
	{
		// Three bytes come from dp[2..4] and seven from dv[2..8]; setDPSerNumb writes the same
		// ranges back.
		byte[] serial = new byte[10];
		
		System.arraycopy(dp, 2, serial, 0, 3);
		System.arraycopy(dv, 2, serial, 3, 7);

		return (new String(serial,0, serial.length));

	}

	/**
	Checks if the ERC is valid.
	@param ERCode ERC value.
	@return <true> if it is valid, <false> if it is not valid.
	**/

	public boolean isERCValid(String ERCode)
	{
		byte[] bufTab;
		byte checkValue;
		char lastChar;

		// The last character must equal checkChar in hexadecimal mode over all earlier characters.
		// Because checkChar returns uppercase, a lowercase check letter fails, and an empty string
		// throws.
		lastChar = ERCode.charAt(ERCode.length() - 1);
		ERCode = ERCode.substring(0,ERCode.length() - 1); 

		bufTab = ERCode.getBytes();
		checkValue = checkChar(false, bufTab, (short) bufTab.length);

		if (lastChar == (char) checkValue)
		{
			return true;
        }
        else
		{
			return false;
        }
    }

	/**
	Checks if the application is high security.
	@param dp DIGIPASS structure
	@return <true> if it is high security, <false> if it is not.
	**/
	public boolean isHighSecurity(byte[] dp)
	{
		boolean success;
		// When dp[22] is zero, the answer depends on dp[21] being 47; otherwise bit 0x20 of dp[22]
		// decides.
		if (dp[22] == 0x00)
		{
			success = (dp[21] == 47);
        }
        else
		{
			success = ((dp[22] & 0x20) == 0x20);
        }
		return success;
    }

	/**
	Sets the DIGIPASS serial number.
	@param serialNumb String representing the DIGIPASS serial number.
	@param dv Dynamic vector structure.
	**/
	
	public void setDPSerNumb(String serialNumb, byte[] dv)
	{
		// Only the last seven characters are stored, in dv[2..8]; a serial shorter than seven
		// characters throws.
		System.arraycopy(serialNumb.substring(serialNumb.length() - 7).getBytes(), 0, dv, 2, 7);
    }


	// Sets the serial number of the DIGIPASS represented by 'dp'. The dynamic vector is 
	// 'dv'.
	public void setDPSerNumb(byte[] dp, String serial, byte[] dv) 
	{
		// The leading serial.length() - 7 bytes go into dp from index 2, so a 10-character serial
		// fills dp[2..4] as getDPSerNumb expects.
		System.arraycopy(serial.getBytes(), 0, dp, 2, serial.length() - 7);
		setDPSerNumb( serial, dv);
	}

	/**
	Activates the DIGIPASS structure.
	@param dp DIGIPASS structure.
	@param actCode Activation code
	(27 digits for simple mode, 47 digits for high security mode).
	@param dvKey Key encrypting the stored key.
	@param dv Dynamic vector structure.
	@return Operation result.
	**/

	public int vdsActivate(byte[] dp, String actCode, byte[] dvKey, byte[] dv)
	{
		return vdsActivate(dp, actCode, dvKey, dv, null);
    }

	/**
	Activates the DIGIPASS structure.
	@param dp DIGIPASS structure.
	@param actCode Activation code
	(27 digits for regular mode, 47 digits for high security mode).
	@param dvKey Key encrypting the stored key.
	@param dv Dynamic vector structure.
	@param ERCode Event Reactivation Code.
	@return Operation result.
	**/

	public int vdsActivate(byte[] dp, String actCode, byte[] dvKey, byte[] dv, String ERCode)
	{
		
		byte autoTest;
		byte[] masterKey, plainKey;
		
		String extraInfo;
		byte retval = 0; 
		masterKey = new byte[16];
		plainKey = new byte[16];
		
		// Accepts 27 digits (one key half) or 47 digits (a further 20-digit block for the second
		// half); any other length returns -37 before anything is changed.
		if ((actCode.length() != 27)&& (actCode.length()!= 47))
		{
			return -37;
        }

		String s_DpSerNum = getDPSerNumb(dp, dv);

		if (s_DpSerNum.length() != 10 )
		{
			return -3;
        }

		byte[] serialBytes = s_DpSerNum.getBytes();

		// Characters 7 to 26 carry the first key half; characters 0 to 6 are not read here.
		extraInfo = actCode.substring(7 , 27);
		// The master key is dp bytes 5 to 20.
		System.arraycopy(dp, 5, masterKey, 0, 16);

		byte[] derived = deriveBlock(extraInfo, serialBytes, masterKey, false);

		// A failed parity check counts as a wrong code: the result is -1 on a first activation
		// (dv[1] is 0) and -7 otherwise. Nothing changes when there are no retries or on a first
		// activation. Otherwise a remaining retry in dv[9] is used up; with none left, dp[30]
		// equal to 0 clears dv and sets state 6 (returning -106), and any other dp[30] sets state
		// 5.
		if (derived[0] == 0)
		{
			if (dv[1] == 0)
			{
				autoTest = -1;
            }
            else
			{	
				autoTest = -7;
            }
			if ((getRetries(dp) == 0) || (dv[1] == 0))
			{
				return autoTest;
			}
			if (dv[9] > 0)
			{
				dv[9] = (byte) (dv[9]-1);
				return autoTest;
            };
			if (dp[30] == 0)
			{
				clearFields(dv);
				dv[1] = 6;
				return -106;
            };
			dv[1] = 5;
			return autoTest;
        };
		
		System.arraycopy(derived, 1, plainKey, 0, 8 );
		// A second key half is needed when either application uses triple DES, as flagged at
		// dp[35] or dp[44], the same bytes that generateOutput reads.
		if ((dp[35] == 1)||(dp[44] == 1))
		{
			String ReactivCode;
			// High security takes the second half from characters 27 to 46 and decrypts it like
			// the first. Otherwise the same 20 digits go through deriveBlock's encrypt branch,
			// which forces odd parity and so always passes the check.
			if (isHighSecurity(dp))
			{
				if (actCode.length() != 47)
				{
					return -37;
				}
				ReactivCode = actCode.substring(27, 47);
				autoTest = 0;
            }
            else
			{
				ReactivCode = actCode.substring(7, 27);
				autoTest = 1;
            };
			derived = deriveBlock(ReactivCode, serialBytes, masterKey, autoTest !=0);
			// Failure handling matches the first half, but with -2 and -8, and with state 2
			// instead of 6 when the vector is cleared.
			if (derived[0] ==0)
			{
				if (dv[1] == 0)
				{
					retval = -2;
                }
                else
				{
					retval = -8;
                }
					if ((getRetries(dp) == 0) || (dv[1] == 0))
					{
						return retval;
					}
					if (dv[9] > 0)
					{
						dv[9] = (byte)  (dv[9] - 1);
						return retval;
                    }
					if (dp[30] == 0)
					{
						clearFields(dv);
						dv[1] = 2;
						return -106;
                    }
					dv[1] = 5;
					return retval;
                }

			
            System.arraycopy(derived,1, plainKey, 8 , 8);
        }	

		// An event reactivation code restores counters: after its check character is removed,
		// leading digits give the lengths of the hex fields that follow. Any exception, such as a
		// non-digit or a field running past the end, causes the code to be ignored, but counters
		// written before the exception stay in dv.
		if ((ERCode != null) && (ERCode.length() !=0))
		try{

		if (isERCValid(ERCode))
		{
			ERCode = ERCode.substring(0, ERCode.length() - 1);
		
			int casNUM_length = ERCode.length();

			// Each leading digit lowers the boundary, and the loop stops when x reaches it.
			// Example body "2312345": 7 - 2 = 5, then 5 - 3 = 2, then x = 2 stops the loop; the
			// header is "23" and the data is "12345".
			for (int x=0; x<casNUM_length; x++) 
			{
				casNUM_length = casNUM_length - Integer.parseInt(new StringBuilder().append(ERCode.charAt(x)).toString()); 
			}

			String s_CAS_num_msb = ERCode.substring( 0, casNUM_length);  
			String s_CAS_num_lsb = ERCode.substring( casNUM_length); 
			casNUM_length = 0;
			int s_CAS_loop_count = 0,s_CAS_end = 0; 

			boolean eventBased = ( VDS_Utils.getCodewordAppi(dp, 1) & 0x2000L) == 0x2000L ;

			// Each header character, read as hex, is the length of the next data field: "23" gives
			// the fields "12" and "345".
			while (s_CAS_loop_count < s_CAS_num_msb.length()) 
			{			
				s_CAS_end = Integer.parseInt(new StringBuilder().append(s_CAS_num_msb.charAt(s_CAS_loop_count)).toString(),16) + casNUM_length;
				
				String s_CAS_lsb_substr = s_CAS_num_lsb.substring(casNUM_length, s_CAS_end);
				byte a_CAS_lsb_index;

				// The first field goes to dv[42] when the application is not event-based and to
				// dv[34] otherwise; the second field always goes to dv[42], and any later fields
				// go to dv[34].
				if ( ( !eventBased && (s_CAS_loop_count == 0) ) || ( s_CAS_loop_count == 1 ))
						{a_CAS_lsb_index = 8 ;
				}
				else
				{a_CAS_lsb_index = 0 ;
				};

				// Left-pads each field to eight hex digits so it becomes four big-endian bytes:
				// "12" gives 00 00 00 12.
				while (s_CAS_lsb_substr.length() < 8) //Zero padding wanted
				{
					s_CAS_lsb_substr = new StringBuilder().append("0").append(s_CAS_lsb_substr).toString();
				}

				byte[] b_CAS_lsb_substr = VDS_Utils.HexStringToBytes(s_CAS_lsb_substr);

				System.arraycopy(b_CAS_lsb_substr,0, dv, 34 +a_CAS_lsb_index, b_CAS_lsb_substr.length);

				casNUM_length = s_CAS_end;
				++s_CAS_loop_count;

			}
		}
		}
		catch(Exception e)
		{
			// an unusable ERC is ignored
		}
			
		// Commits the activation: the 16-byte key is encrypted under dvKey into dv[10..25], dv[0]
		// is cleared, state dv[1] is set to 1 (which vdsChangeDVKey requires), and dv[9] is reset
		// to the retry limit. Without a second half, plainKey bytes 8 to 15 stay zero.
		System.arraycopy(VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_S, dvKey, plainKey, null), 0, dv, 10, 16);

		dv[0] = 0;
		dv[1] = 1;
		dv[9] = getRetries(dp);

		return 0;
    }

	// Re-encrypts the stored key of 'dv' with 'newKey'; 'dv' must be activated.
	public int vdsChangeDVKey(byte[] dv, byte[] dvKey, byte[] newKey)
	{
		byte[] encryptedKey;
		encryptedKey = new byte[16];
		if (dv == null )
			return -35;
		if (dvKey == null)
			return -36;
		if (newKey == null)
			return -36;

		// Only an activated vector (state 1) is re-keyed, and anything else returns -6; the stored
		// key is decrypted with dvKey and encrypted with newKey in place.
		if (dv[1] == 1)
		{ 
			System.arraycopy(dv, 10, encryptedKey, 0, 16);
	
			System.arraycopy(VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_S, newKey,VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_S, dvKey,encryptedKey, null), null), 0,dv,10,16);

			return 0;
        }
        else
		{
			return -6;
        }
    }

	/**
	 * Reads a big-endian short: bytes 0x12, 0x34 give 0x1234, and values above 0x7FFF come back
	 * negative.
	 */
	public static short readShort (byte[] buffer, short index)
	{
		return  (short) ( ((buffer[index]& 0xFF) <<8) |
							(buffer[index + 1]& 0xFF));
	}
	
	/**
	 * Zeroes the buffer in place; generateOutput uses it to reset its working arrays.
	 */
	public static void clear ( byte[] buffer)
	{
		for (int i = 0; i< buffer.length ; i++)
		{
			buffer[(byte) i] = 0;
		}
	}

	/**
	 * Writes value big-endian, high byte first, as the inverse of readShort.
	 */
	public static void writeShort ( byte[]buffer, short index, short value)
	{
		byte msb = (byte) (value>>>8);
		byte lsb = (byte) value;
		buffer[index] = msb;
		buffer [index +1] = lsb;
	}


	/**
	Checks the PIN and derives the key.
	@param dp DIGIPASS structure.
	@param sv Static vector structure.
	@param p_dvKey Dynamic vector key structure.
	@param resp Response.
	@return 0 if the PIN matches, otherwise 1, or 5 if the activation state is 5.
	**/
	public int vdsCheckPIN(byte[] dp, byte[] sv, byte[] p_dvKey, byte[] resp)
	{
		byte[] chk;
		byte[] hashedKey;
		byte[] dvKey = p_dvKey;
		chk = new byte[4];
	
		int success = 0;
	
	
		boolean flag = true;
	
	
		// dvKey holds the length-prefixed PIN here; its check under the mode in dp[23] must equal
		// sv bytes 50 to 53, which vdsSetNewPIN stored.
		calcCheck(dvKey, dp[23], chk);
	
		for (int i=0; (i<4) && (flag == true); i++)
		{
			if (chk[i] != sv[i + 50])
			{
				flag = false;
				// On a mismatch, state 5 in sv[1] is reported as 5 and any other state as 1; no
				// counters change here.
				if (sv[1] != 5)
				{
					success = 1;
                }
                else
				{
					success = 5;
                }
            }
        }
	
		if (flag == true)
		{
			// On a match, the 16-byte key derived from the PIN is copied into resp, and
			// deriveKeyBytes may re-key sv when sv[0] is 56.
			hashedKey = deriveKeyBytes(dvKey,  dp,sv);
		 
			System.arraycopy(hashedKey,0, resp,0, 16);
			success = 0; 
		}
	
		return success;
	}


// Generates an application password; 'challenge', if given, holds the challenge.
	public DigipassOutput vdsGenPassword(byte[] dp, byte[] dv, byte[] challenge, byte[] dvKey)
	{
		return vdsGenPassword(dp,dv,challenge,dvKey,0);
	}

	public DigipassOutput vdsGenPassword(byte[] dp, byte[] dv, byte[] challenge, byte[] dvKey, long serverTimeOffsetInSeconds)
	{
			boolean highSec = false;
	
			// highSec is set when application 1's codeword has either challenge bit; in that case
			// a challenge is required, application 1 is used, and a missing challenge returns
			// -110. Otherwise a challenge selects application 2, and no challenge selects
			// application 1. A null dp falls through to generateOutput, which returns -34.
			if (dp != null)
			{
				long appli1 = VDS_Utils.getCodewordAppi(dp, 1);
				if (((appli1 & 0x20000L) == 0x20000L) ||
					((appli1 & 0x10000L) == 0x10000L))
					{
						highSec = true;
					}
			}
			if (!highSec)
			{
				if( (challenge != null) && (challenge.length !=0))
				{
					return generateOutput((byte) 2, dp, dv, dvKey, challenge, serverTimeOffsetInSeconds);
	
				}
				else
				{
					return generateOutput((byte) 1, dp, dv, dvKey, null,serverTimeOffsetInSeconds );
	
				}
			}
			else
			{
				if( (challenge != null) && (challenge.length !=0))
				{	
					return generateOutput((byte) 1, dp, dv, dvKey, challenge, serverTimeOffsetInSeconds);
	
				}
				else
				{
					return new DigipassOutput(-110);
				}
				
			}
		} 



	/**
	Generates an application signature.
	@param dp DIGIPASS structure.
	@param dv Dynamic vector structure.
	@param transactionData Transaction data.
	@param dvKey Key decrypting the stored key.
	@return operation result. 
	**/
	public DigipassOutput vdsGenSignature(byte[] dp, byte[] dv, byte[] transactionData, byte[] dvKey)
	{
	    return vdsGenSignature(dp,dv,transactionData,dvKey,0);
	}


	// serverTimeOffsetInSeconds is the offset in seconds between the local clock and the server clock.
	public DigipassOutput vdsGenSignature(byte[] dp, byte[] dv, byte[] transactionData, byte[] dvKey, long serverTimeOffsetInSeconds)
	{
		// Signatures always use application 2, with or without transaction data.
		return generateOutput((byte) 2, dp, dv, dvKey, transactionData,serverTimeOffsetInSeconds);
	}


	/**
	Translates an error code to a String.
	@param errorCode Operation result code.
	@return String describing the error.
	**/
	public String vdsGetErrorText(int errorCode)
	{
		// Codes not listed here, such as -106, -110 and the -199 returned for internal failures,
		// fall through to the unknown-code text.
		switch (errorCode)
		{
		case 0:
			return "DP4Java return SUCCESS.";
		case -1:
			return "[ERROR] Activation Fails : Invalid Activation Password.";
		case -2:
			return "[ERROR] Activation Fails : Invalid Activation Password (2nd part).";
		case -3:
			return "[ERROR] Activation Fails : Invalid DIGIPASS Serial Number.";
		case -4:
			return "[ERROR] Incorrect PIN input data : Only Decimal value are supported.";
		case -5:
			return "[ERROR] Set PIN fails : First Used Modify Action requires the Old PIN value to be null.";
		case -6:
			return "[ERROR] Change Dynamic Vector Key Fails : application must be activated to change DVKey.";
		case -7:
			return "[ERROR] Reactivation failed : Invalid Activation Password. Tries remaining : ";
		case -20:
			return "[ERROR] Wrong FAD Length.";
		case -22:
			return "[ERROR] Wrong SV Length in SV.";
		case -23:
			return "[ERROR] Wrong FAD Length.";
		case -24:
			return "[ERROR] Wrong PIN Check in SV.";
		case -25:
			return "[ERROR] PIN Length is Wrong.";
		case -26:
			return "[ERROR] PIN Change Allowed value in SV is Wrong.";
		case -32:
			return "[ERROR] The PIN is too Short or NULL.";
		case -34:
			return "[ERROR] Invalid Static Vector Pointer.";
		case -35:
			return "[ERROR] Invalid Dynamic Vector Pointer.";
		case -36:
			return "[ERROR] Invalid Dynamic Vector Key Pointer.";
		case -37:
			return "[ERROR] Wrong Activation Code Length.";
		case -40:
			return "[ERROR] Wrong password length ( < 4 or > 16 ).";
		case -43:
			return "[ERROR] Response + RHC length is too long.";
		case -45:
			return "[ERROR] RHC length is too long or too short.";
		case -46:
			return "[ERROR] Response length in SV is too small for DPAlgo.";
		case -47:
			return "[ERROR] RHC length in SV is too long for DPAlgo.";
		case -48:
			return "[ERROR] The response is too long.";
		case -49:
			return "[ERROR] The response is too small.";
		case -50:
			return "[ERROR] Wrong App2 Response Length in SV.";
		case -51:
			return "[ERROR] The response is null.";
		case -101:
			return "[ERROR] Wrong PIN.";
		case -108:
			return "[ERROR] Challenge character invalid";
		case -109:
			return "[ERROR] Challenge too long";
		case -114:
			return "[ERROR] Invalid PIN Length.";
		case -205:
			return "[ERROR] Resulting character is not decimal.";
		case -206:
			return "[ERROR] Resulting character is not hexadecimal.";
		case -207:
			return "[ERROR] Response character type is unknown.";
		case -208:
			return "[ERROR] Shift is out of Search Time Window.";
		case -209:
			return "[ERROR] Password not found in Search Time Window.";
		case -210:
			return "[ERROR] DataFields number is not correct.";
		case -211:
			return "[ERROR] Password to verify is too old or already verified.";
		case -212:
			return "[ERROR] Codeword is Wrong or not Supported.";
		case -2001:
			return "[ERROR] Activation Fails : Invalid Activation Password.";
		case -2009:
			return "[ERROR] Invalid Event Reactivation Code";
		case -2034:
			return "[ERROR] Invalid Static Vector Pointer.";
		case -2037:
			return "[ERROR] Wrong Activation Code Length.";
		}
		return "[ERROR] Unknown Return Code.";
    }




	/**
	Manages errors on the pin.
	@param dp DIGIPASS structure. 
	@param dvKey Dynamic vector key structure.
	@param hardLockType Error type (0, 1 or 5).
	**/
	public void vdsPINErrorMgt(byte[] dp, byte[] dvKey, byte hardLockType)
	{
		// dvKey here is the vector holding the state in byte 1 and the two retry counters in bytes
		// 54 and 55; a value of 0x0F in byte 55 is never decremented or cleared. Type 0 sets state
		// 1 and reloads both counters from dp[26] and dp[27].
		switch (hardLockType)
		{
		case 0: 
			dvKey[1] = 1; 
			dvKey[54] = dp[26];
			dvKey[55] = dp[27]; 
			break;
		// Type 5 locks: dp[30] equal to 0 wipes the vector with clearFields, dp[30] equal to 1
		// zeroes the counters and sets state 5, and any other dp[30] value changes nothing.
		case 5: 
			if (dp[30] == 0x00)
			{ 
				clearFields(dvKey);
			}

			if (dp[30] == 0x01) 
			{
				dvKey[54] = 0;

				if ( dvKey[55] != (byte)(0x0F) )
				{
					dvKey[55] = (byte) 0x00;
				}
				dvKey[1] = 5; 
			}
			break;

		// Type 1 counts a failure: the first counter drops first (state 2), and only when it is 0
		// does the second counter drop (state 3).
		case 1: 
			if ( dvKey[54] > 0 )
			{
				dvKey[54] = (byte) (dvKey[54] - 1);
				dvKey[1] = 2;
			}
            else if (
                    (dvKey [55] != (byte) (0x0F)) 
                    && (dvKey[55] > 0))
            {
                dvKey[55] = (byte) (dvKey[55] -1);
                dvKey[1] = 3;
            }

			// Locks as in type 5 when the first counter is 0 and the second is 0 or 0x0F. Example:
			// counters 1 and 0x0F become 0 and 0x0F with state 2, and then the lock applies.
			int firstCounterOut = 0,secondCounterOff= 0, firstCounterOut2=0,secondCounterOut=0;
			if ( dvKey[54] == 0 ) firstCounterOut=1;
			if ( dvKey[55] == (byte) (0x0F) ) secondCounterOff =1 ;
			if ( dvKey[54] == 0 ) firstCounterOut2=1;
			if ( dvKey[55] == 0 ) secondCounterOut=1 ;

			if (((firstCounterOut & secondCounterOff) | (firstCounterOut2 & secondCounterOut)) != 0)
			{

				if ( dp[30] == 0x00)
				{
					clearFields(dvKey);
				}

				if (dp[30] == 0x01) 
				{
					dvKey[54] = 0;
					if ( dvKey[55] != (byte) (0x0F) )
					{
						dvKey[55] = 0x00;
					}
					dvKey[1] = 5;
				}

			}
			break;
		default:
			break;
		}
		 
		 
	 }

// Checks the PIN in 'dvKey' against the check value stored in 'sv' and derives the key into 'resp'.
	public boolean vdsPINManagement(byte[] dp, byte[] sv, byte[] dvKey, byte[] resp)
	{
			byte[] chk;
			byte[] key;
			chk = new byte[4];
			boolean flag = true;
		
			
			// Unlike vdsCheckPIN, this updates the counters in sv: a match sets state 1 and
			// reloads the counters from dp[26] and dp[27].
			calcCheck(dvKey, dp[23], chk);
		
			for (int i=0; (i<4) && (flag == true); i++)
			{
				if (chk[i] != sv[i + 50])
				{
					flag = false;
				}
			}
		
			if (flag == true)
			{
				sv[1]= 1;
				sv[54] = dp[26];
				sv[55] = dp[27];
		
			}
			else
			{
				// Failures count only in state 1. The second counter drops first while dp[27] is
				// not 0x0F and the counter is above 0 (state 3); otherwise the first counter
				// drops, and going below 0 locks according to dp[30] (state 2 after clearFields,
				// or state 5).
				if (sv[1] == 1) 
				{
					if( (dp[27] != (byte)(0x0F)) && (sv[55] > 0))
					{
						sv[55] = (byte) (sv[55] - 1);
						sv[1] = 3;
					}
						else
						{
							sv[54]= (byte) (sv[54] -1 );
						if (sv[54] < 0 ) 
						{
							sv[54] = 0;
		
							if (dp[30] == 0x00)
							{
								clearFields(sv);
								sv[1] = 2;  
							}
							else if (dp[30] == 0x01) 
							{
								sv[1] = 5;
							}
		
						}
					}
				}
			}
		
			// State 5 is treated like a match for key derivation, so the key is still written to
			// resp and true is returned.
			if (flag == false)
			{
				flag = (sv[1] == 5);
			}

			if (flag == true)
			{
				key = deriveKeyBytes(dvKey, dp, sv);
				System.arraycopy(key, 0, resp, 0, 16);
			}
		
			return flag;
		
	}

	/**
	Sets the new PIN.
	@param dp DIGIPASS structure.
	@param dv Dynamic vector structure.
	@param oldPIN Old PIN.
	@param newPIN New PIN.
	@param newDvKey Receives the key derived from the new PIN.
	@return Operation result (values < 0 indicate an error was detected).
	**/
	public int vdsSetNewPIN(byte[] dp, byte[] dv, byte[] oldPIN, byte[] newPIN,byte[] newDvKey)
	{
		
		byte[] chk;
		byte[]  key;

		chk = new byte[4];
		int success;
		
 
 
	  if (newPIN == null) 
	  	{
	  	success = -32; 
	  }
		else  
		{
			
			// The array length must be at least dp[24] + 1, that is the minimum PIN length plus
			// the length byte; a shorter array gives -32.
			if (newPIN.length >= dp[24] +1 ) 
			{  
				// The new key is written to newDvKey before the old-PIN checks, so it is filled
				// even when -5 is returned.
				key = deriveKeyBytes(newPIN,  dp,dv);

				System.arraycopy(key,0,newDvKey,0,16);
				// With an activated vector and an old PIN, the stored key is moved from the old
				// PIN's key to the new one; the result of vdsChangeDVKey is not checked.
				if ((dv[1] == 1) && (oldPIN != null))
				{
					this.vdsChangeDVKey(dv, deriveKeyBytes(oldPIN, dp, dv), newDvKey);
				}
				else if ((dv[1] == 0) && (oldPIN != null)) 
				{
					success = -5;
					return success;
				}

				// The check value is written to dv[50..53] and the counters reset only when
				// calcCheck returns 0; otherwise its -4 is passed back.
				success = calcCheck(newPIN, dp[23], chk);

				if (success == 0)
				{
					System.arraycopy(chk, 0,dv, 50, 4);
					
					dv[54]	= dp[26];
					dv[55]= dp[27];
				}
			}
			else 
			{
				success = -32;
			}
		}
		return success;
	}

	
	public static byte[] deriveBlock(String strToConvert, byte[] serialBytes, byte[] masterKey, boolean inBCD) 
	{
		// Returns 9 bytes: result[0] is 8 with the key bytes in positions 1 to 8 on success, or 0
		// with the rest zero.
		byte[] result = new byte[9]; 

		byte[] tempZone = new byte[8];
		result[0] = 0; 

		// The IV mixes the ten serial bytes: bytes 0 to 2 as they are, pairwise sums for positions
		// 3 to 5, and serial bytes 8 and 9 again for positions 6 and 7.
		byte[] iv = new byte[8]; 
		for (int i=0; i<3; i++)
			iv[i] = serialBytes[i]; 

		iv[3] = (byte) (serialBytes[3]+serialBytes[4]); 
		iv[4] = (byte) (serialBytes[5]+serialBytes[6]); 
		iv[5] = (byte) (serialBytes[7]+serialBytes[8]); 
		iv[6] = serialBytes[8]; 
		iv[7] = serialBytes[9]; 

		 
		 // Converts the 20-digit string into the 8-byte block with
		 // VDS_Utils.from_20DEC_2_To_8Bytes.
		 byte[] buffer = VDS_Utils.from_20DEC_2_To_8Bytes(strToConvert);
		 
		 byte[] bloc8 = null; 

		 // The encrypt branch forces odd parity on its output, so the check below always passes;
		 // the decrypt branch keeps its output unchanged.
		 if (inBCD) 
		 {
			 bloc8 = VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_T, masterKey, buffer, iv);
			 DESParameters.setOddParity(bloc8);
		 }
		 else 
		 {
			 bloc8 = VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_T, masterKey, buffer, iv);
		 }

		 System.arraycopy(bloc8, 0, tempZone, 0, 8);
		 // setOddParity adjusts the low bit of each byte so the byte has an odd number of set
		 // bits: 0x03 becomes 0x02 and 0x01 stays. Comparing with the unadjusted copy shows
		 // whether every byte was already odd.
		 DESParameters.setOddParity(tempZone); 

		 // the block is only accepted when it already has odd parity
		 if (java.util.Arrays.equals(tempZone, bloc8))
		 {
			 result[0] = 8;
			 System.arraycopy(bloc8, 0, result, 1,result[0]);
		 }
		 return result;
  }


	// Hashes the length-prefixed value in 'dvKey' with serial data from 'dp' and 'sv';
	// when sv[0] is 56 the key stored in 'sv' is re-encrypted with the result.
	public static byte[] deriveKeyBytes(byte[] dvKey, byte[] dp, byte[]sv)
	{
		int i;
		byte[]  derivedKey = new byte[16];
		byte val;
		byte[]  salt;
		

		 // The input is the PIN bytes dvKey[1..dvKey[0]], three serial bytes from dp[2..4], seven
		 // from sv[2..8], and then the 16 salt bytes.
		 byte[] dataIn = new byte[dvKey[0] + 10 + 16];
		 System.arraycopy(dvKey, 1, dataIn, 0, dvKey[0]);
		 System.arraycopy(dp, 2, dataIn, dvKey[0], 3);
		 System.arraycopy(sv, 2, dataIn, dvKey[0] + 3, 7);
		 // salt placeholder
		 salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		 System.arraycopy(salt, 0, dataIn, (dvKey[0] + 3 + 7), salt.length);
		 
		 	// Hashes (dp[29] & 0x0F) + 1 times with VDS_Crypto.VDS_bHash, each round hashing the
		 	// previous output, so 0x02 gives three rounds; the first 16 bytes form the key.
		 	val = dp[29];

		 for (i = 0; i < (val&0x0F) + 1; i++)
		 {
		 	dataIn = VDS_Crypto.VDS_bHash(dataIn, VDS_Crypto.SHA_256, 32);
		 }	   

		 System.arraycopy(dataIn, 0, derivedKey, 0, 16);

		 // When sv[0] is 56, the key stored in sv[10..25] is decrypted with a PIN-based key and
		 // re-encrypted under the newly derived key, and sv[0] is cleared so this happens only
		 // once.
		 if (sv[0] == 56)
		 {
		 	
		 	byte [] pinKey = new byte[16];
		 	String repeatedPin = new String(dvKey, 1, dvKey[0]);
		 	// Doubles the PIN until it is longer than 10 characters and keeps the first 10 bytes,
		 	// so "1234" becomes "1234123412"; bytes 10 to 15 come from sv[3..8].
		 	for (i = 1; i < 8; i++)
		 	{
		 		repeatedPin = repeatedPin + repeatedPin;
		 		if (repeatedPin.length() > 10)
		 			break;
		 	}
		 	System.arraycopy(repeatedPin.getBytes(), 0, pinKey, 0, 10);
		 	System.arraycopy(sv, 3, pinKey, 10, 6);
		 	
		 	byte[]iv = new byte[16];
		 	System.arraycopy(dp, 5, iv, 0, 16);

		 	
		 	// The PIN key is encrypted (dp[29] & 0x0F) + 1 times under dp bytes 5 to 20, the same
		 	// round count as the hash.
		 	for( i = 0; i <= (dp[29]&0x0F); i++)
		 {
		 	pinKey = VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_T,iv,pinKey,null);
		 }
		 	
		 	byte[]encryptedKey = new byte[16];
		 	System.arraycopy(sv, 10, encryptedKey, 0, 16);
		 	byte[] reencrypted = VDS_Crypto.vdsDESCipher(VDS_Crypto.ENCR_S,derivedKey,VDS_Crypto.vdsDESCipher(VDS_Crypto.DECR_S,pinKey,encryptedKey,null),null);
		 	System.arraycopy(reencrypted, 0, sv, 10, reencrypted.length);
		 	sv[0] = 0;
		 }

		 return (derivedKey);
	}

	/**
	 * Zeroes bytes 0 to 1, 10 to 25, 38 to 41 and 46 to the end. Bytes 2 to 9, 26 to 37 and 42 to
	 * 45 survive, which keeps the serial, the retry count in 9 and the counters at 34 to 37 and 42
	 * to 45, while the stored key, check value and PIN counters are wiped.
	 */
	public static void clearFields(byte[] dvKey) 
	{
		int k;

		k=0;
		while (k < 2)
		{
			dvKey[k] = 0; 
			k++;
		}

		k = 10;
		while (k < 26)
		{
			dvKey[k] = 0; 
			k++;
		}

		k = 38;
		while (k < 42)
		{
			dvKey[k] = 0; 
			k++;
		}

		k = 46;
		while (k < dvKey.length)
		{
			dvKey[k] = 0; 
			k++;
		}
	}

	// Counts the length-prefixed items following the count byte, up to data[0].
	public static int countItems(byte[] data)
	{
		
    	// Walks the length bytes and counts items until data[0] items are counted or a zero length
    	// appears: {2, 1,'A', 2,'B','C'} gives 2. A non-empty first item is counted even when
    	// data[0] is 0 or less, and walking past the end throws, which generateOutput reports as
    	// -199.
    	boolean flag = true;
    	int count = 0;
    	int offset = 0;
		byte len = 0;
    	
        while (flag == true)
          {
        	offset = offset + len + 1;
        	len = data[offset];
        	if (len > 0)
        		count = count + 1;
        	if ((len > 0) && (count < data[0]))
        		flag = true;
        	else
        		flag = false;
          }
        return count;
    }

	/**
	Permutes bytes 4 to 6 of the buffer using the permutation table.
	@param buffer Buffer to permute.
	@return Always 0.
	**/
	public static int scramble(byte[] buffer)
	    {
	    byte[] nibbles = null;
	    byte savedNibble= 0;

	    nibbles = new byte[2];
	
        // Runs six rounds over bytes 4 to 6: each byte is replaced through permTable, then the
        // three bytes rotate right by one nibble as a 24-bit value, so 0x12 0x34 0x56 becomes 0x61
        // 0x23 0x45.
        for (int j = 0; j < 6; j++)
        {
		    for (int k =0; k < 3; k ++)
	        {
		        nibbles[0] = (byte) ((buffer[k + 4]&0xF0)>>4);
		        nibbles[1] = (byte) (buffer[k + 4]&0x0F);
                buffer[k + 4] = (byte) permTable[(nibbles[0] << 4) + nibbles[1]]; 
            }
            
		    // The low nibble of byte 6 is saved because byte 6 is overwritten first; bytes 5 and 4
		    // are then rebuilt from their unchanged old values.
		    savedNibble = (byte) (buffer[6]&0x0F);
            buffer[6] = (byte) (((buffer[5] &0x0F) << 4) + ((buffer[6] &0xF0) >> 4)); 
            buffer[5] = (byte) (((buffer[4] &0x0F) << 4) + ((buffer[5] &0xF0) >> 4)); 
            buffer[4] = (byte) (( savedNibble << 4) + ((buffer[4] &0xF0) >> 4)); 
    	}
        return 0;
	    }
 
};
