package com.renvonix.multitracker.resample;

/**
 * Single-precision floating point PCM sample stream.
 */
public interface SampleStream
{
    /**
     * Returns the number of samples left to read.
     *
     * @return the remaining input in the stream
     */
    public int inputRemaining();

    /**
     * Returns the space left for writing samples.
     *
     * @return the remaining output capacity of the stream
     */
    public int outputRemaining();

    /**
     * Reads samples from the stream into an array.
     *
     * @param buffer the array to read samples into
     * @param offset the first index in the array to fill
     * @param count the number of samples to read
     * @see #inputRemaining()
     */
    public void read(float[] buffer, int offset, int count);

    /**
     * Writes the first samples of an array to the stream.
     *
     * @param buffer the array to take samples from
     * @param count the number of samples to write
     * @see #outputRemaining()
     */
    public void write(float[] buffer, int count);
}
