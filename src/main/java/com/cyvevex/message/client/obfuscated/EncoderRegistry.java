/*
 * Keeps a fixed map of five text encoders under keys 0 to 4, plus a replaceable list that maps the
 * two-bit font-table number in a message to one of those keys. getTableIndex converts a number by
 * its position in the list. getEncoder returns only encoders whose key is in the list, and
 * setTableIndexes replaces the list after checking it. The list is static, so a change applies to
 * every later lookup in the process.
 */
package com.cyvevex.message.client.obfuscated;

import com.cyvevex.message.exception.SecureMessagingSDKException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class EncoderRegistry {

	public final static SortedMap<Integer, TextEncoder> encoders;

	static {

		encoders = new TreeMap<Integer, TextEncoder>();
		int counter = 0;

		/** Index 0 */
		encoders.put(counter++, new LegacyEncoder());
		
		/** Index 1 */
		encoders.put(counter++, new StandardEncoder());

		/** Index 2 */
		encoders.put(counter++, new Latin9Encoder());

		/** Index 3 */
		encoders.put(counter++, new CyrillicEncoder());

		/** Index 4 */
		encoders.put(counter++, new ExtendedEncoder());
 

		// Last index
		lastIndex = encoders.size() - 1; // assume that index starts at 0
	}

	/**
	 * By default key 4 is not active; position in the list is the font-table number, so there are
	 * at most four entries.
	 */
	public static List<Integer> activeIndexes = Arrays.asList(0, 1, 2, 3);

	/**
	 * Set once in the static block to 4, the highest key, and used as the upper bound for new
	 * indexes.
	 */
	final public static int lastIndex;



	/**
	 * The first active entry, used for challenge text.
	 */
	public static int defaultTableIndex() {
		return activeIndexes.get(0);
	}

	public static TextEncoder getEncoder(int index)
			throws SecureMessagingSDKException {
		if (activeIndexes.contains(index)) {
			return encoders.get(index);
		} else {
			throw new SecureMessagingSDKException(
					-4820);
		}
	}

	/**
	 * Sets the active font table indexes; -1 marks an unused trailing slot.
	 *
	 * @param index1
	 * @param index2
	 * @param index3
	 * @param index4
	 * @throws SecureMessagingSDKException
	 */
	public static void setTableIndexes(int index1, int index2, int index3,
			int index4) throws SecureMessagingSDKException {
		boolean indexFound = false;
		int[] indices = { index1, index2, index3, index4 };

		// Walks from the last slot back, so a -1 that follows a real index is a gap: (1,-1,2,-1)
		// fails with -4866 at slot 1.
		for (int i = indices.length - 1; i >= 0; i--) {
			int current = indices[i];
			boolean isEmpty = (current == -1 );
			if (indexFound && isEmpty)
					throw new SecureMessagingSDKException(
							-4866);
			if (isOutOfRange(current, -1, lastIndex)) {
				throw new SecureMessagingSDKException(
						-4820);
			}
			if (!isEmpty)
				indexFound = true;
		}

		// All four slots set to -1 is rejected.
		if (!indexFound)
			throw new SecureMessagingSDKException(
					-4867);

		List<Integer> newActiveIndexes = new LinkedList<Integer>();
		// Copies slots up to the first -1 and accepts duplicates: (4,0,-1,-1) gives [4,0], after
		// which numbers 2 and 3 fail in getTableIndex.
		for (int index : indices) {
			if (index != -1)
				newActiveIndexes.add(index);
			else
				break;
		}

		activeIndexes = newActiveIndexes;

	}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean isOutOfRange(int index, int lower, int upper) {
		return (index < lower || index > upper);
	}

	public static int getTableIndex(int guiIndex)
			throws SecureMessagingSDKException {
		if (isOutOfRange(guiIndex, 0, activeIndexes.size() - 1) ) {
			throw new SecureMessagingSDKException(
					-4820);
		} else {
			return activeIndexes.get(guiIndex);
		}
	}


}
