/*
 * Mixes up to five child tracks, added through setParent, into one 16-bit output. render has each
 * child fill one of five static scratch buffers, and mixInto then sums them sample by sample with
 * clipping. Children return a sample count or the negative codes -1 and -2, and the mixer folds
 * these into one result of the same kind. renderLegacy renders only the first four children and
 * uses its own result rule.
 */
package com.renvonix.multitracker.playback;

public final class Mixer extends Bus {
    protected static int channelCount = 5;
    /**
     * These arrays are static, so every Mixer renders into the same five, and count must not
     * exceed their length.
     */
    protected static short[][] buffers = new short[5][];
    public Track[] channels;
    private int lastResult = -1;

    public Mixer(AudioConfig cfg) {
        this.config = cfg;
        // Each new Mixer resizes the shared buffers to 128 samples.
        allocateBuffers(128);
    }

    public static void allocateBuffers(int size) {
        for (int i = 0; i < buffers.length; i++)
            buffers[i] = new short[size];
    }

    @Override
    public final void setParent(Track channel) {
        // Children are appended in call order, and render reads channels[4], so five must be added
        // before rendering.
        if ((this.channels != null) && (this.channels.length > 0)) {
            Track[] old = new Track[this.channels.length];
            System.arraycopy(this.channels, 0, old, 0, this.channels.length);
            this.channels = new Track[old.length + 1];
            System.arraycopy(old, 0, this.channels, 0, old.length);
            this.channels[(this.channels.length - 1)] = channel;
        } else {
            this.channels = new Track[1];
            this.channels[0] = channel;
        }
    }

    @Override
    public final int render(short[] out, int count) {
        this.lastResult = 0;
        // The fifth channel is left out of the mix while it is active
        int activeLimit = this.channels[4].isActive() ? 4 : 5;
        boolean allRemoved = true;
        boolean allNulls = true;

        for (int i = 0; activeLimit > i; i++) {
            int j = 0;

            // The whole buffer is zeroed because mixInto sums count samples from it whether or not
            // the child wrote them.
            while (buffers[i].length > j) {
                buffers[i][j] = 0;
                j++;
            }

            int result = this.channels[i].render(buffers[i], count);

            if (result != -2) {
                allNulls = false;
            }

            if (result != -1) {
                allRemoved = false;
            }

            if (result > this.lastResult) {
                this.lastResult = result;
            }
        }

        // The result is -1 only when every child returned -1; otherwise it is the largest positive
        // count, or count itself when none was positive, so a mix of -1 and -2 results still
        // produces count samples.
        int result = allRemoved ? -1 : (allNulls || this.lastResult == 0 ? count : this.lastResult);

        this.lastResult = result;

        if (result > 0) {
            mixInto(count, out);
        }

        return this.lastResult;
    }

    private void mixInto(int count, short[] out) {
        int i = 0;
        int activeLimit = this.channels[4].isActive() ? 4 : 5;

        while (count > i) {
            int mix = 0;
            int j = 0;

            while (activeLimit > j) {
                mix += buffers[j][i];
                j++;
            }

            // Sums are held in an int, so five full-scale samples cannot wrap, and are then
            // clipped to ±32767; for example 30000 + 10000 becomes 32767.
            int finalMix = mix > 32767 ? 32767 : (mix < -32767 ? -32767 : mix);

            out[i] = ((short) finalMix);
            i++;
        }
    }

    public final int renderChannel(short[] out, int count, int channelIndex) {
        return this.channels[channelIndex].render(out, count);
    }

    public final int renderLegacy(short[] out, int count) {
        this.lastResult = 0;
        boolean allRemoved = true;
        int j = 0;

        while (j < 4) {
            int i = 0;

            while (buffers[j].length > i) {
                buffers[j][i] = 0;
                i++;
            }

            int result = this.channels[j].render(buffers[j], count);

            // Here -2 counts as -1, so four children that all return -1 or -2 give -1.
            if (result == -2) {
                result = -1;
            }

            if (result != -1) {
                allRemoved = false;
            }

            if (result > this.lastResult) {
                this.lastResult = result;
            }
            j++;
        }

        // With no positive count, a mono config returns half of count (256 gives 128) and a stereo
        // one returns 0, which skips the mix below and leaves out unchanged.
        this.lastResult = (allRemoved ? -1
                : ((this.lastResult == 0) && (this.config.channelCount == 1) ? count / 2 : this.lastResult));

        int result = this.lastResult;

        if (result > 0) {
            mixInto(count, out);
        }

        return this.lastResult;
    }

    public static int renderFromQueue(short[] out, Track2 queue) {
        // This always asks for 128 samples, the size the constructor gives allocateBuffers.
        return queue.getLevelControl().render(out, 128);
    }

    /**
     * Readies the bus for a new run: no result yet and silent scratch buffers.
     */
    public final void prepare() {
        this.lastResult = -1;
        for (int i = 0; i < buffers.length; i++)
            java.util.Arrays.fill(buffers[i], (short) 0);
    }
}
