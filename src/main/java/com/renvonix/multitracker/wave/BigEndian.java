package com.renvonix.multitracker.wave;

public final class BigEndian
{
  /**
   * Stores the int as four bytes, most significant first, at offset through offset+3, so the array
   * needs room for all four.
   */
  public static void writeBigEndianInt(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    int j = paramInt1 + 1;
    paramArrayOfByte[paramInt1] = ((byte)(paramInt2 >> 24 & 0xFF));
    int k = j + 1;
    paramArrayOfByte[j] = ((byte)(paramInt2 >> 16 & 0xFF));
    paramArrayOfByte[k] = ((byte)(paramInt2 >> 8 & 0xFF));
    paramArrayOfByte[(k + 1)] = ((byte)(paramInt2 & 0xFF));
  }

}
