/*
 * Keeps a dense bit matrix over GF(2) and multiplies byte arrays by it. Column c of a row sits at
 * bit c % 64 of word c / 64, after the offset field is added to c. mul_array_by_matrix spreads
 * each byte over eight rows of a one-column matrix. _mzd_mul_va then XORs the vector rows picked
 * out by the matrix's 1 bits, and the result rows are packed back into bytes.
 */
package com.cyvevex.digipass.sdk.utils.utilities.wbc.matrix;

public class MzdMatrix
{
   public static final int mzd_paddingwidth = 3;
   public long[][] rows;
   public int nrows; 					   /* nrows */
   public int ncols;					   /* ncols */
   public int width; 					   /* width of one row in words: (width = ceil(ncols / 64)) */
   public int rowstride; 				   /* words per row including an optional padding word */
   public long high_bitmask; 			   /* a mask for the valid bits of the highest word */
   public long  low_bitmask;				   /* a mask for the valid bits of the lowest word */
   public byte flags;					   /* a few flags */
   public byte blockrows_log;
   public int row_offset;				   /* starting row of submatrix */
   public int offset_vector;

   public short offset;				      /* starting column of submatrix */

   public static final byte mzd_flag_nonzero_offset = 0x1;
   public static final byte mzd_flag_nonzero_excess = 0x2;

   public static final byte mzd_flag_windowed_zerooffset = 0x4;
   public static final byte mzd_flag_windowed_zeroexcess = 0x8;

   public static final byte mzd_flag_windowed_ownsblocks = 0x10;
   public static final byte mzd_flag_multiple_blocks = 0x20;

   /**
    * Example: c = 1 gives width 1, both masks 1 and the excess flag; c = 128 gives width 2 and a
    * high mask of lowBitsMask(0), which is all ones, so flags is 0; c = 130 gives width 3 and
    * rowstride 4.
    */
   public MzdMatrix(final int r, final int c)
   {
      this.nrows = r;
      this.ncols = c;

      int count;

      count = (c + 64 - 1) / 64;
      this.width = count;

      /* odd widths of three or more words get one padding word */
      if (count >= 3 && (count & 1) != 0)
         this.rowstride = count + 1;
      else
         this.rowstride = count;

      if (1 == count)
      {
         this.high_bitmask = LongBitOps.maskShifted(this.ncols, 0);
         this.low_bitmask = LongBitOps.maskShifted(this.ncols, 0);
      }
      else
      {
         this.high_bitmask = LongBitOps.lowBitsMask(this.ncols % 64);
         this.low_bitmask = LongBitOps.allOnes();
      }

      if (this.high_bitmask != LongBitOps.allOnes())
         this.flags = mzd_flag_nonzero_excess;
      else
         this.flags = 0;

      this.offset = 0;
      this.offset_vector = 0;
      this.row_offset = 0;
      this.rows = new long[this.nrows][this.ncols];
   }

   /**
    * Row i of this becomes the XOR of word 0 of each BB row j where AA has a 1 at (i, j), masked
    * to this matrix's low ncols % 64 bits. With one column the mask is 1, so each result bit is a
    * GF(2) dot product. clear > 0 zeroes this first; otherwise products add onto what is there. BB
    * needs at least AA.ncols rows.
    */
   public void _mzd_mul_va(MzdMatrix AA, MzdMatrix BB, int clear)
   {
      int i, j;

      if( clear > 0 )
         this.mzd_set_ui(0);
      int m = AA.nrows;
      int n = AA.ncols;
      for (i = 0; i < m; ++i)
      {
         for (j = 0; j < n; ++j)
         {
            if (AA.mzd_read_bit(i, j) > 0)
            {
               this.rows[i][0] ^= BB.rows[j][0] & LongBitOps.lowBitsMask(ncols % 64);
            }
         }
      }
   }

   public void byte2vector_offset(byte x, int rowOffset)
   {
      scalar2matrix_offset(x, 8, rowOffset, 0);
   }

   public byte vector2byte_offset(int rowOffset)
   {
      return (byte) matrix2scalar_offset(8, rowOffset, 0);
   }

   /**
    * Bits are read row by row from (rowOffset, colOffset), and each row restarts at colOffset. The
    * first bit read lands at position bits - 1, so in a one-column matrix the rows 1,0,1,0,0,1,0,1
    * give 0xA5. Running out of rows leaves the low bits 0.
    */
   public int matrix2scalar_offset(int bits, int rowOffset, int colOffset)
   {
      int i, j;
      int res = 0;

      int rem_rows = nrows;
      int rem_cols = ncols;

      /* Read the bits most significant first */
      for (i = rowOffset; i < rem_rows && bits > 0; i++)
      {
         for (j = colOffset; j < rem_cols && bits > 0; j++)
         {
            --bits;
            res |= (mzd_read_bit(i, j) & 1) << bits;
         }
      }

      return res;
   }

   /**
    * Uses the same order of bits; only the low bits bits of scalar are read, so a sign-extended
    * byte argument writes the same bits as its unsigned value.
    */
   public void scalar2matrix_offset(int scalar, int bits, int rowOffset, int colOffset)
   {
      int i, j;

      int rem_rows = nrows;
      int rem_cols = ncols;

      /* Write the bits most significant first */
      for (i = rowOffset; i < rem_rows && bits > 0; i++)
      {
         for (j = colOffset; j < rem_cols && bits > 0; j++)
         {
            --bits;
            mzd_write_bit(i, j, (scalar >>> bits) & 1);
         }
      }
   }

   /**
    * For nrows / 8 bytes, byte i of x fills vector rows 8i to 8i + 7, most significant bit first.
    * Rows beyond a multiple of 8 are neither filled nor read back. ncols must not exceed nrows,
    * because the vector has nrows rows.
    */
   public byte[] mul_array_by_matrix(byte[] x)
   {
      int i;
      int nbytes = this.nrows / 8;
      MzdMatrix vec = new MzdMatrix(this.nrows, 1);
      for (i = 0; i < nbytes; i++) vec.byte2vector_offset(x[i], 8 * i);

      MzdMatrix prod = new MzdMatrix(this.nrows, vec.ncols);
      prod.mzd_mul_naive(this, vec);

      byte[] res = new byte[nbytes];
      for (i = 0; i < nbytes; i++) res[i] = prod.vector2byte_offset(8 * i);

      return res;
   }

   public byte[] mul_array_by_matrix_128x128(byte[] x)
   {
      return this.mul_array_by_matrix(x);
   }

   public void mzd_mul_naive(MzdMatrix A, MzdMatrix B)
   {
      this._mzd_mul_va(A, B, 1);
   }

   /* read bits from a word in truncating the result to the n-rightmost bits */

   /**
    *
    * @param[in] rowOffset Starting Rows
    * @param[in] colOffset Starting Column
    * @param[in] bits Number of bits
    *
    * @return A[rowOffset, colOffset] .. A[rowOffset, colOffset+bits-1] as an uint64_t
    */
   public long mzd_read_bits(int rowOffset, int colOffset, int bits)
   {
      int startblock;

      startblock = (colOffset+offset)/64;

      // right is how far the field runs past the word. Spot 4 with bits 8 gives -52, so the word
      // is shifted left 52 and then right 56. Spot 60 with bits 8 gives 4, putting this word's top
      // 4 bits in result bits 0-3 and the next word's low 4 bits in bits 4-7.
      int spot = (colOffset+offset)%64;
      int right = spot+bits-64;

      if (right <= 0)/* read bits is in one word */
      {
         return (rows[rowOffset][startblock]<<-right)>>>(64-bits);
      }
      else/* read bits cross word border */
      {
         return (rows[rowOffset][startblock+1]<<(64-right) | rows[rowOffset][startblock]>>>right) >>> (64-bits);
      }
   }

   public int mzd_read_bit(int row, int col)
   {
      int blockoffset = (col+offset)/64;

      return LongBitOps.extractBit(rows[row][blockoffset], (col+offset)%64);
   }

   /**
    *
    * @param[in] rowOffset Starting Row
    * @param[in] colOffset Starting Column
    * @param[in] bits Number of bits starting at colOffset to clear
    */
   public void mzd_clear_bits(int rowOffset, int colOffset, int bits)
   {
      // mask holds the low bits bits; at bit offset 60 with 8 bits, bits 60-63 are cleared here
      // and the next word's low 4 bits are cleared below.
      long mask = LongBitOps.allOnes()>>>(64-bits);

      int blockoffset = (colOffset + offset)/64;
      int bitoffset = (colOffset+offset)%64;

      rows[rowOffset][blockoffset] &= ~(mask << bitoffset);

      int spot = 64 - bitoffset;

      if (bits - spot > 0)
      {
         // remaining bits in the next word
         rows[rowOffset][blockoffset+1] = (~(mask>>>spot)) & rows[rowOffset][blockoffset+1];
      }
   }

   /**
    *
    * @param[in] rowOffset Starting Row
    * @param[in] colOffset Starting Column
    * @param[in] bits Number of bits
    * @param[in] values uint64_t with data
    */
   public void mzd_xor_bits(int rowOffset, int colOffset, int bits, long values)
   {
      /* values are not masked here */
      int blockoffset = (colOffset + offset)/64;
      int bitoffset = (colOffset + offset)%64;
      // values must be zero above its low bits bits, because any extra bit shifted in would flip a
      // neighbouring column.
      rows[rowOffset][blockoffset] = rows[rowOffset][blockoffset] ^ (values<<bitoffset);

      int spot = 64 - bitoffset;

      if (bits - spot > 0)
        rows[rowOffset][blockoffset+1] = rows[rowOffset][blockoffset+1] ^ (values>>>spot);
   }

   /**
   * Nonzero if the matrix has the nonzero-offset or windowed-zero-offset flag set.
   */
   public int mzd_is_windowed()
   {
      // Returns 0 for a matrix whose flags came only from the constructor, since it sets at most
      // the excess flag.
      return (flags & (mzd_flag_windowed_zerooffset|mzd_flag_nonzero_offset));
   }

   public void mzd_set_ui(int v)
   {
      long mask_begin, mask_end;

      // With offset 0, mask_begin is highBitsMask(64), which is all ones, so word 0 is cleared
      // fully. mask_end covers only the used bits of the last word, or all of it when ncols is a
      // multiple of 64.
      mask_begin = LongBitOps.highBitsMask(64 - offset);
      mask_end = LongBitOps.lowBitsMask((ncols + offset) % 64);

      /* the matrix is cleared whatever v is */
      if (width == 1)
      {
         for (int i = 0 ; i < nrows ; ++i)
            for(int j = 0 ; j < ncols ; ++j)
               mzd_write_bit(i, j, 0);
      }
      else
      {
         for (int i = 0 ; i < nrows ; ++i)
         {
            rows[i][0] = rows[i][0] & ~mask_begin;
            for (int j = 1 ; j < this.width-1 ; ++j)
               rows[i][j] = 0;
            rows[i][this.width-1] = rows[i][width-1] & ~mask_end;
         }
      }
   }

   /**
    *  void #mzd_write_bit(mzd_t *M, rci_t x, rci_t y, int const value)
    *
    * Write the value at (x,y) of M with value.
    *
    * @param[in] x Row
    * @param[in] y Column
    * @param[in] value
    */
   public void mzd_write_bit(int x, int y, int value)
   {
      // Negating 0 or 1 gives 0 or all ones, so value must be 0 or 1.
      long mask = -LongBitOps.toLong(value);
      int blockoffset = (y + this.offset)/64;

      this.rows[x][blockoffset] = (rows[x][blockoffset] & ~(LongBitOps.one()<<(offset+y)%64)) | (mask & (LongBitOps.one() << (y+this.offset)%64));
   }
}
