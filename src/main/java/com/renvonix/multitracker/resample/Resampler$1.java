package com.renvonix.multitracker.resample;

import java.nio.FloatBuffer;

/**
 * Adapts two FloatBuffers to SampleStream. Reads and writes advance the buffer positions, and
 * asking for more than remaining() throws a buffer underflow or overflow exception.
 */
public final class  Resampler$1 implements SampleStream
        {
final Resampler this$0;
final FloatBuffer input;
final FloatBuffer val$output;

public  Resampler$1(Resampler resampler, FloatBuffer floatbuffer, FloatBuffer floatbuffer1)
        {
        this$0 = resampler;
        input = floatbuffer;
        val$output = floatbuffer1;
        }

@Override
public final int inputRemaining()
        {
        return input.remaining();
        }

@Override
public final int outputRemaining()
        {
        return val$output.remaining();
        }

@Override
public final void read(float afloat[], int i, int j)
        {
        input.get(afloat, i, j);
        }

@Override
public final void write(float afloat[], int i)
        {
        val$output.put(afloat, 0, i);
        }
        }
