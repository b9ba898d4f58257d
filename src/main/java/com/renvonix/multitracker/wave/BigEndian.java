/*
 * Packs a 32-bit int into four bytes at offset, most significant byte first, for the WAV header's
 * chunk ids.
 */
package com.renvonix.multitracker.wave;

public final class BigEndian
{
  public static void writeBigEndianInt(byte[] buffer, int offset, int value) {
    buffer[offset] = (byte)(value >> 24 & 0xFF);
    buffer[offset + 1] = (byte)(value >> 16 & 0xFF);
    buffer[offset + 2] = (byte)(value >> 8 & 0xFF);
    buffer[offset + 3] = (byte)(value & 0xFF);
  }

}
