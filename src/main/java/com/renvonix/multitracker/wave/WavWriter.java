package com.renvonix.multitracker.wave;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes 16-bit PCM WAV: a 44-byte header, then raw sample bytes, with the size fields filled in
 * on close.
 */
public final class WavWriter
{
  byte[] header;
  private RandomAccessFile file;
  int dataBytes = 0;

  private String path;
  private int sampleRate;
  private int channels;
  private byte[] sampleBuffer;
  public WavWriter(String paramString, int paramInt1, int paramInt2) {
    this.path = paramString;
    this.sampleRate = paramInt1;
    this.channels = paramInt2;
  }

  public final boolean open() {
    try {
      File localFile = new File(this.path);
      boolean exists = localFile.exists();
      localFile.canWrite();
      localFile.canRead();
      if (!exists)
        localFile.createNewFile();
      localFile.canWrite();
      localFile.canRead();
      // "rw" mode does not truncate an existing file, so any bytes beyond what this writer
      // produces stay in place.
      this.file = new RandomAccessFile(localFile, "rw");
      // placeholder header, rewritten with the real sizes on close
      this.header = buildHeader(this.sampleRate, this.channels, 0, 0);
      this.file.write(this.header);
      return true;
    }
    catch (IOException localIOException) {
    localIOException.printStackTrace();
    return false;
    }
  }

  public final boolean close() {
      try {
      RandomAccessFile localRandomAccessFile1 = this.file;
      long l = 0L;
      // Rewinds so the final header overwrites the placeholder at offset 0 and leaves the sample
      // data after byte 44 as it is.
      localRandomAccessFile1.seek(l);
      int i = this.dataBytes;
      int j = this.dataBytes;
      // The RIFF size counts everything after its own 8-byte prefix, so 1000 data bytes give 44 +
      // 1000 - 8 = 1036.
      this.header = buildHeader(this.sampleRate, this.channels, 44 + j - 8, i);
      RandomAccessFile localRandomAccessFile2 = this.file;
      byte[] arrayOfByte = this.header;
      localRandomAccessFile2.write(arrayOfByte);
      this.file.close();
      return true;
    }
    catch (IOException localIOException) {
    localIOException.printStackTrace();
    return false;
    }
  }

  /**
   * Writes the first count samples, two bytes each, and adds them to dataBytes. Count must not
   * exceed the array length.
   */
  public final boolean writeSamples(short[] paramArrayOfShort, int paramInt) {
    try {
      int i2 = paramInt * 2;
      this.sampleBuffer = new byte[i2];
      int i = 0;
      int j = 0;
      // 16-bit little-endian PCM
      while (i < paramInt) {
        short s = paramArrayOfShort[i];
        byte[] arrayOfByte = this.sampleBuffer;
        int k = j + 1;
        byte m = (byte)(s & 0xFF);
        arrayOfByte[j] = m;
        byte[] arrayOfByte2 = this.sampleBuffer;
        j = k + 1;
        byte n = (byte)(s >> 8);
        arrayOfByte2[k] = n;
        i += 1;
      }
      RandomAccessFile localRandomAccessFile = this.file;
      byte[] arrayOfByte1 = this.sampleBuffer;
      localRandomAccessFile.write(arrayOfByte1, 0, i2);
      this.dataBytes += i2;
      return true;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    return false;
  }

  /**
   * Bytes go in unchanged and count toward the data size, so they must already be 16-bit
   * little-endian frames for the header's channel count.
   */
  public final boolean writeBytes(byte[] paramArrayOfByte, int paramInt) {
    try {
      this.file.write(paramArrayOfByte, 0, paramInt);
      this.dataBytes += paramInt;
      return true;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    return false;
  }

  /**
   * Arguments are sample rate, channels, RIFF size and data size. Bits per sample is always 16.
   */
  public static byte[] buildHeader(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
      byte[] arrayOfByte = new byte[44];
      // fourCC puts its first argument in the top byte, so the big-endian write stores the four
      // characters in argument order.
      BigEndian.writeBigEndianInt(arrayOfByte, 0, (int)fourCC(82, 73, 70, 70));
      writeLittleEndian(arrayOfByte, 4, paramInt3, 4);
      BigEndian.writeBigEndianInt(arrayOfByte, 8, (int)fourCC(87, 65, 86, 69));
      BigEndian.writeBigEndianInt(arrayOfByte, 12, (int)fourCC(102, 109, 116, 32));
      writeLittleEndian(arrayOfByte, 16, 16, 4);
      writeLittleEndian(arrayOfByte, 20, 1, 2);
      writeLittleEndian(arrayOfByte, 22, paramInt2, 2);
      writeLittleEndian(arrayOfByte, 24, paramInt1, 4);
      // Block align is channels * 2 bytes and byte rate is rate * align; 44100 Hz stereo gives 4
      // and 176400.
      int i = paramInt2 * 2;
      int j = paramInt1 * i;
      writeLittleEndian(arrayOfByte, 28, j, 4);
      writeLittleEndian(arrayOfByte, 32, i, 2);
      writeLittleEndian(arrayOfByte, 34, 16, 2);
      BigEndian.writeBigEndianInt(arrayOfByte, 36, (int)fourCC(100, 97, 116, 97));
      writeLittleEndian(arrayOfByte, 40, paramInt4, 4);
      return arrayOfByte;
  }

  /**
   * Size 2 writes only the low two bytes and drops the higher bits; any other size writes four.
   */
  private static void writeLittleEndian(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
    byte i = (byte)(paramInt2 >> 24 & 0xFF);
    byte j = (byte)(paramInt2 >> 16 & 0xFF);
    byte k = (byte)(paramInt2 >> 8 & 0xFF);
    byte m = (byte)(paramInt2 & 0xFF);
    if (paramInt3 == 2)
    {
      paramArrayOfByte[paramInt1] = m;
      paramArrayOfByte[(paramInt1 + 1)] = k;
      return;
    }
    paramArrayOfByte[paramInt1] = m;
    int n = paramInt1 + 1;
    paramArrayOfByte[n] = k;
    int i1 = n + 1;
    paramArrayOfByte[i1] = j;
    paramArrayOfByte[(i1 + 1)] = i;
  }

  private static long fourCC(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    return ((paramInt1 & 0xFFL) << 24) + ((paramInt2 & 0xFFL) << 16) + ((paramInt3 & 0xFFL) << 8) + (paramInt4 & 0xFFL);
  }
}
