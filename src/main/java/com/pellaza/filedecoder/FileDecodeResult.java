/*
 * Mutable holder that is passed to and returned by FileDecoder's native methods.
 */
package com.pellaza.filedecoder;

public class FileDecodeResult {
    public long durationMs;
    public int errorCode;
    public long fileSize;
    public String mimeType;
    public int nrOfChannels;
    public int sampleRate;
}
