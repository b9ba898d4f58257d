package com.renvonix.multitracker.undo;

/**
 * Sample type conversion
 * 
 * <ul>
 * <li> stereo 2 mono
 * <li> mono 2 stereo
 * <li> bytes 2 short(s)
 * </ul>
 */
public final class SampleConverter {
    
    /** 16-bit -> IEEE float. */
    public static float[] shortToFloat(short[] shorts, float[] floats, int sz) {
        // The divisor is 32767, so -32768 maps slightly below -1.0 (about -1.00003).
        for (int i = 0; i < sz; i++)
            floats[i] = (float) shorts[i] / 32767.0f;
        return floats;
    }

    /** IEEE float -> 16-bit. */
    public static short[] floatToShort(float[] floats, short[] shorts, int sz) {
        for (int i = 0; i < sz; i++) {
            float f = floats[i];
            // Input must lie in [-1, 1]. Values outside that range are not clamped before the
            // cast.
            shorts[i] = (short) (f * 32767);
        }
        return shorts;
    }
    
    /**
     * Convert an array of 16-bit samples to little-endian ordered bytes.
     */
    public static byte[] shortToBytes(short[] data, int sz) {
        // Two bytes per sample, e.g. sz = 3 gives 6 bytes.
        return shortToBytesLoop(data, new byte[sz * 2], sz);
    }
    
    
    /**
     * Loop version. Assume mono.
     */
    public static byte[] shortToBytesLoop(short[] data, byte[] shortBytes, int sz) {
        int count = 0;
        for (int x = 0; x < sz; x++) { // for N 16bit-values -> N*2 bytes
            int data1 = data[x];
            try {
                shortBytes[count++] = (byte) (data1 & 0x00FF); // LSB (masked!)
                shortBytes[count++] = (byte) (data1 >> 8);     // MSB
            } catch (Exception err) {err.printStackTrace();}
        }
        
        return shortBytes;
    }
    
    /**
     * Loop version for the samples from start up to (excluding) range.
     */
    public static byte[] shortToBytesRange(short[] input_data, byte[] shortBytes, int start, int range) {
        // Output starts at index 0 even when start > 0. shortBytes must hold (range - start) * 2
        // bytes.
        int count = 0;
        for (int x = start; x < range; x++) {
            int data1 = input_data[x];
            try {
                shortBytes[count++] = (byte) (data1 & 0x00FF); // LSB (masked!)
                shortBytes[count++] = (byte) (data1 >> 8);     // MSB
            } catch (Exception err) {err.printStackTrace();}
        }
        
        return shortBytes;
    }
    
    /**
     * Loop version. Writes each sample to both stereo channels.
     */
    public static byte[] shortToBytesStereo(short[] data, int sz) {
        int count = 0;    // store actual position in buffer
        short data1;
        byte [] shortBytes = new byte [sz*4]; // for N 16bit-samples -> N*2 bytes (left channel) + N*2 bytes (right channel)
        
        // Each sample is written twice as identical left and right frames, 4 bytes per input
        // sample.
        for (int x = 0; x < sz; x++) {
            data1 = data[x];
            try {
                shortBytes[count++] = (byte) (data1 & 0x00FF); // LSB (masked!)
                shortBytes[count++] = (byte) (data1 >> 8);       // MSB
                shortBytes[count++] = (byte) (data1 & 0x00FF); // LSB (masked!)
                shortBytes[count++] = (byte) (data1 >> 8);       // MSB
            } catch (Exception err) {err.printStackTrace();}
        }
        
        return shortBytes;
    }

    // scratchpad for stereo conversion
    static byte[] scratchBytes = null;
    static int scratchOffset = 0;
    static int scratchLength = 0;
    
    // mix interleaved stereo shorts to mono, returned as little-endian bytes
    public static byte[] mixToMono(short[] shorts, int sz) {
        
        int mixInt;
        int count = 0;
        
        // Reallocated only when sz changes. sz interleaved shorts become sz/2 mono samples of 2
        // bytes, i.e. sz bytes. Example: 4 shorts give 4 bytes.
        if ((scratchBytes == null) || (scratchBytes.length != sz)) scratchBytes = new byte[sz];
                
        // sz must be even because shorts[x+1] is read.
        for (int x = 0; x < sz; x += 2) {
            // cheap average
            mixInt = (int)(shorts[x]/2 + (int)(shorts[x+1]/2));
            // no overflow limiting needed because of the /2 in the previous step
            
            scratchBytes[count++] = (byte) (mixInt & 0x00FF); // LSB
            scratchBytes[count++] = (byte) (mixInt >> 8);       // MSB
        }
        return scratchBytes;
    }

    /**
     * Keeps every other 16-bit sample and writes sz/2 bytes. Example: sz = 8 keeps samples 0 and 2
     * as 4 bytes.
     */
    public static byte[] decimateBytes(byte[] bytes, byte[] bytes_resampled, int sz) {
        for (int x = 0; x < (sz/2); x += 2) {
            bytes_resampled[x] = bytes[2*x];
            bytes_resampled[x+1] = bytes[(2*x)+1];
        }
        return bytes_resampled;
    }
    
    /**
     * Each 16-bit sample is written twice, so bytes_resampled needs 2 * sz bytes.
     */
    public static byte[] duplicateBytes(byte[] bytes, byte[] bytes_resampled, int sz) {
        for (int x = 0; x < sz; x += 2) {
            try {
                bytes_resampled[2*x] = bytes[x];
                bytes_resampled[(2*x)+1] = bytes[x+1];
                bytes_resampled[(2*x)+2] = bytes[x];
                bytes_resampled[(2*x)+3] = bytes[x+1];
            } catch (Exception err) { err.printStackTrace();
                bytes_resampled[(2*x)] = bytes[x];
            }
        }
        return bytes_resampled;
    }
    
    /**
     * Just sample duplication by "2". 8-bit-samples are not supported.
     * 
     * @param bytes source array of 16-bit samples
     * @param sz number of source bytes
     * @return byte resampled array
     */
    public static byte[] upsampleBytes(byte[] bytes, int sz) {
        // sz must be even. Example: 4 bytes in (two samples) give 8 bytes out.
        byte[] bytes_resampled = new byte[sz*2];
        int counter = 0;
        for (int x = 0; x < sz; x += 2) {
            bytes_resampled[counter++] = bytes[x];
            bytes_resampled[counter++] = bytes[x+1];
            bytes_resampled[counter++] = bytes[x];
            bytes_resampled[counter++] = bytes[x+1];
        }
        return bytes_resampled;
    }

    /**
     * Convert an array of little-endian ordered 16-bit bytes to a short.
     */
    public static short[] bytesToShort(byte[] bytes, short[] shorts, int sz) {
        sz /= 4; // 4 bytes === 1 stereo-short!
        int i = 0;
        int k = 0;
        while (i < sz) {    
            shorts[i++] = (short)((bytes[k++] & 0x000000FF) + (bytes[k++] << 8));
            k += 2;
        }
        return shorts;
    }
    
    /**
     * Convert an array of little-endian ordered 16-bit bytes to a short. Mix stereo data to mono.
     */
    public static short[] bytesToShortMix(byte[] bytes, short[] shorts, int sz) 
    {
        // 4 bytes, one little-endian stereo frame, produce one short.
        sz /= 4; // 4 stereo bytes -> 1 mixed short
        int i = 0;
        int k = 0;
        
        int temp1 = 0;
        int temp2 = 0;
        
        while (i < sz) {
            // channel 1
            temp1 = ((int)(bytes[k++] & 0x000000FF) + (int)(bytes[k++] << 8));
            // channel 2
            temp2 = ((int)(bytes[k++] & 0x000000FF) + (int)(bytes[k++] << 8));
            // If one channel is 0 the other is used as is. Otherwise the result is the mean of the
            // magnitudes, e.g. 100 and -300 give 200.
            if (temp1 == 0) shorts[i++] = (short) temp2;
            else if (temp2 == 0) shorts[i++] = (short) temp1;
            else shorts[i++] = (short) ((Math.abs(temp1)+Math.abs(temp2))/2);
        }
        return shorts;
    }
    
    /**
     * Convert an array of little-endian ordered 16-bit bytes to a short.
     * 
     * @param bytes array to convert
     * @param shorts target array
     * @return converted short values
     */
    public static short[] bytesToShortAll(byte[] bytes, short[] shorts) {
        // Converts the whole array, so shorts must hold bytes.length / 2 values.
        shorts = bytesToShortLoop(bytes, shorts, bytes.length);
        return shorts;
    }
    
    /**
     * Loop version (for mono only).
     */
    public static short[] bytesToShortLoop(byte[] bytes, short[] shorts, int sz) {
        int i = 0;
        int k = 0;
        // A trailing odd byte is ignored, e.g. sz = 5 gives 2 shorts.
        while (i < sz/2) {
            shorts[i+0] = (short)((bytes[k++] & 0x000000FF) + (bytes[k++] << 8));
            i++;
        }
        return shorts;
    }
    
    /**
     * Convert an array of little-endian ordered 16-bit bytes to a short.
     */
    public static short[] bytesToShortNew(byte[] bytes, int sz) {
        // A non-positive size gives an empty array rather than null.
        if (sz <= 0) return new short[0];
        short[] shorts = new short[sz/2];
        shorts = bytesToShortLoop(bytes, shorts, sz);
        return shorts;
    }
    
    // scale the samples in place, clipped to the 16-bit range
    public static short[] scaleShort(short[] shorts, int sz, float factor) {
        float fSample;
        int samp;
        for (int q = 0; q < sz; q++) {
            fSample = shorts[q];
            samp = (int) (fSample * factor);    
            
            // The clamp is symmetric at ±32767, so -32768 is never produced. Example: 20000 * 2
            // becomes 32767.
            if (samp > Short.MAX_VALUE)
                samp = Short.MAX_VALUE;
            else if (samp < -Short.MAX_VALUE)
                samp = -Short.MAX_VALUE;        
            
            shorts[q] = (short)samp;
        }
        return shorts;  
    }
    
    // scale little-endian 16-bit samples in a byte array in place
    public static byte[] scaleBytes(byte[] bytes, int sz, float factor) {
        int samp;
        int count = 0;
        // sz must be even. Samples are rewritten in place.
        while (count < sz) {
            samp = ((int)(bytes[count++] & 0x000000FF) + (int)(bytes[count++] << 8));
            // Compound assignment truncates back to int, e.g. 3 * 0.5 gives 1.
            samp *= factor; 
            if (samp > Short.MAX_VALUE) samp = Short.MAX_VALUE;
            else if (samp < -Short.MAX_VALUE) samp = -Short.MAX_VALUE;       
            // write back to byte-array
            bytes[count-2] = (byte) (samp & 0xFF);
            // Written back little-endian: low byte first, then high byte.
            bytes[count-1] = (byte) ((samp >>> 8) & 0xFF);
        }
        return bytes;   
    }

    // split interleaved stereo into 2 channels
    public static void splitStereo(short[] shorts, short[] shorts_1, short[] shorts_2, int sz) {
        // sz counts interleaved shorts. Each output array receives sz/2 values.
        int q = 0;
        int p = 0;
        while (q < sz) {
            shorts_1[p] = shorts[q];
            shorts_2[p] = shorts[q+1];
            q += 2;
            p++;
        }
    }

}
