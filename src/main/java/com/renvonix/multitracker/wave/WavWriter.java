/*
 * Writes a 16-bit PCM WAV file in three steps: open creates the file and writes a 44-byte header
 * with zero sizes, writeSamples and writeBytes append audio while counting its bytes, and close
 * seeks back and rewrites the header with the real sizes. Any IOException is printed and reported
 * as a false return.
 */
package com.renvonix.multitracker.wave;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class WavWriter
{
  byte[] header;
  private RandomAccessFile file;
  /**
   * Bytes of audio appended since open; close builds both header size fields from it.
   */
  int dataBytes = 0;

  private String path;
  private int sampleRate;
  private int channels;
  private byte[] sampleBuffer;
  public WavWriter(String path, int sampleRate, int channels) {
    this.path = path;
    this.sampleRate = sampleRate;
    this.channels = channels;
  }

  public final boolean open() {
    try {
      File wavFile = new File(this.path);
      boolean exists = wavFile.exists();
      wavFile.canWrite();
      wavFile.canRead();
      if (!exists)
        wavFile.createNewFile();
      wavFile.canWrite();
      wavFile.canRead();
      this.file = new RandomAccessFile(wavFile, "rw");
      // placeholder header, rewritten with the real sizes on close
      this.header = buildHeader(this.sampleRate, this.channels, 0, 0);
      this.file.write(this.header);
      return true;
    }
    catch (IOException e) {
    e.printStackTrace();
    return false;
    }
  }

  public final boolean close() {
      try {
      this.file.seek(0L);
      // The RIFF size excludes its own id and size field: 2000 data bytes give 44 + 2000 - 8 =
      // 2036.
      this.header = buildHeader(this.sampleRate, this.channels, 44 + this.dataBytes - 8, this.dataBytes);
      this.file.write(this.header);
      this.file.close();
      return true;
    }
    catch (IOException e) {
    e.printStackTrace();
    return false;
    }
  }

  public final boolean writeSamples(short[] samples, int count) {
    try {
      // Two bytes per short; count is in shorts, so interleaved stereo passes both channels in it.
      int byteCount = count * 2;
      this.sampleBuffer = new byte[byteCount];
      int i = 0;
      int byteIndex = 0;
      // 16-bit little-endian PCM
      while (i < count) {
        short sample = samples[i];
        // Low byte first; the arithmetic shift then yields the high byte with its sign.
        this.sampleBuffer[byteIndex] = (byte)(sample & 0xFF);
        this.sampleBuffer[byteIndex + 1] = (byte)(sample >> 8);
        byteIndex += 2;
        i += 1;
      }
      this.file.write(this.sampleBuffer, 0, byteCount);
      this.dataBytes += byteCount;
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }

  public final boolean writeBytes(byte[] bytes, int length) {
    try {
      this.file.write(bytes, 0, length);
      this.dataBytes += length;
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * The fmt chunk is 16 bytes long with format tag 1 and 16 bits per sample, matching what
   * writeSamples produces; each chunk id is packed by fourCC and written big-endian so its
   * characters land in the given order.
   */
  public static byte[] buildHeader(int sampleRate, int channels, int riffSize, int dataSize) {
      byte[] header = new byte[44];
      BigEndian.writeBigEndianInt(header, 0, (int)fourCC(82, 73, 70, 70));
      writeLittleEndian(header, 4, riffSize, 4);
      BigEndian.writeBigEndianInt(header, 8, (int)fourCC(87, 65, 86, 69));
      BigEndian.writeBigEndianInt(header, 12, (int)fourCC(102, 109, 116, 32));
      writeLittleEndian(header, 16, 16, 4);
      writeLittleEndian(header, 20, 1, 2);
      writeLittleEndian(header, 22, channels, 2);
      writeLittleEndian(header, 24, sampleRate, 4);
      // Stereo at 44100 Hz gives blockAlign 4 and byteRate 176400.
      int blockAlign = channels * 2;
      int byteRate = sampleRate * blockAlign;
      writeLittleEndian(header, 28, byteRate, 4);
      writeLittleEndian(header, 32, blockAlign, 2);
      writeLittleEndian(header, 34, 16, 2);
      BigEndian.writeBigEndianInt(header, 36, (int)fourCC(100, 97, 116, 97));
      writeLittleEndian(header, 40, dataSize, 4);
      return header;
  }

  /**
   * A size of 2 keeps the low two bytes; any other size writes all four.
   */
  private static void writeLittleEndian(byte[] buffer, int offset, int value, int size) {
    byte byte3 = (byte)(value >> 24 & 0xFF);
    byte byte2 = (byte)(value >> 16 & 0xFF);
    byte byte1 = (byte)(value >> 8 & 0xFF);
    byte byte0 = (byte)(value & 0xFF);
    if (size == 2)
    {
      buffer[offset] = byte0;
      buffer[offset + 1] = byte1;
      return;
    }
    buffer[offset] = byte0;
    buffer[offset + 1] = byte1;
    buffer[offset + 2] = byte2;
    buffer[offset + 3] = byte3;
  }

  /**
   * The first argument goes in the top byte; the masks keep only the low 8 bits of each.
   */
  private static long fourCC(int first, int second, int third, int fourth) {
    return ((first & 0xFFL) << 24) + ((second & 0xFFL) << 16) + ((third & 0xFFL) << 8) + (fourth & 0xFFL);
  }
}
