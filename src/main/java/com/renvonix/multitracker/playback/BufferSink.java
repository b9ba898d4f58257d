/*
 * Interface for a consumer that takes blocks of 16-bit samples with a count, plus a flush call.
 */
package com.renvonix.multitracker.playback;

public abstract interface BufferSink {
    public abstract void write(int count, short[] samples);

    public abstract void flush();
}
