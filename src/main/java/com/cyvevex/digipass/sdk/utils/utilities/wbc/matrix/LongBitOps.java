/*
 * Static helpers on 64-bit words that build bit masks and read single bits for the matrix code.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix;

public class LongBitOps
{ 
	/** 
	* @return a word with all 64 bits set 
	*/ 
	public static long allOnes()
	{
		return ~0L;
	}
	
	public static long maskShifted(
    int bits,
    int shift
)
{
    return LongBitOps.lowBitsMask(bits)<<shift;
}
	
	public static int toInt(long i) {
		return (int) i;
	}
	
	public static long toLong(int i)
   {
      return i;
   }

	// Returns bit i of word as 0 or 1
	public static int extractBit(long word, int i)
	{
	  return toInt((word >>> i) & 1L);
	}
	
	public static long lowBitsMask(int bits)
   {
       // The shift is (64 - bits) % 64 because % binds tighter than >>>, so bits = 8 gives 0xFF
       // and bits = 0 or 64 gives all ones.
       return allOnes() >>> (64 - bits) % 64;
   }
	
	public static long highBitsMask(int bits)
   {
       return allOnes() << (64 - bits) % 64;
   }
	

	public static long one()
	{
      return 1L;
	}
	
	
}
