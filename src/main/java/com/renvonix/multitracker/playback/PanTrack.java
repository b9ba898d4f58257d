/*
 * Pulls samples from its parent track and, for stereo configs, spreads or pans them across
 * interleaved left and right pairs using gains set by its single fader. The fader callback turns a
 * 0 to 100 position into two gains, and render applies them unless the track is active, in which
 * case output passes through unpanned. For mono configs it only forwards the parent's output,
 * averaging stereo pairs down when the parent chain is not mono. monoOutput, refreshed by
 * updateMonoFlag, decides whether the parent is asked for half the sample count or the full count.
 */
package com.renvonix.multitracker.playback;

public final class PanTrack
        extends Track
        implements Fader.FaderListener {
    public boolean mono;
    private double leftGain;
    private double rightGain;
    boolean mixDown;
    private boolean monoOutput;

    public PanTrack(AudioConfig cfg) {
        this.leftGain = 0.5D;
        this.rightGain = 0.5D;
        this.mixDown = false;
        this.slot = 16;
        this.config = cfg;
        this.monoOutput = true;
        this.faderCount = 1;
        this.faders = new Fader[1];
        this.faders[0] = new Fader(this);
        // Going through the fader fires onValueChanged, so both gains are already 1.0 at the
        // centre position before the first render.
        setValue(0, 50);
    }

    public PanTrack(AudioConfig config, AudioEngine engine, int level) {
        this.leftGain = 0.5D;
        this.rightGain = 0.5D;
        this.mixDown = false;
        this.slot = 16;
        this.engine = engine;
        this.level = level;
        this.config = config;
        this.monoOutput = true;
        this.faderCount = 1;
        this.faders = new Fader[1];
        this.faders[0] = new Fader(this);
        setValue(0, 50);
    }

    @Override
    public final int render(short[] buffer, int samples) {
        if (this.config.channelCount == 1) {
            int bufferSample = samples / 2;
            // A mono parent is asked for samples / 2, and a stereo parent for the full count,
            // which the loop below halves.
            int n = this.parent.render(buffer, this.monoOutput ? bufferSample : samples);

            if (n == -1)
                return -1;
            if (n == -2) {
                return -2;
            }

            if (!this.monoOutput) {
                int i = 0;
                int o = 0;

                while (i < n) {
                    // Each interleaved pair is averaged into the next output slot; o is always i /
                    // 2, so input that has not been read yet is never overwritten.
                    int sum = (buffer[i] + buffer[(i + 1)]) / 2;

                    sum = sum > 32767 ? 32767 : (sum < -32767 ? -32767 : sum);

                    buffer[(o++)] = ((short) sum);
                    i += 2;
                }
            }

            // Half the requested count is returned even when the parent produced fewer samples.
            return bufferSample;
        }

        int bufferSample = samples / 2;
        int n = this.parent.render(buffer, this.monoOutput ? bufferSample : samples);

        if (n == -1)
            return -1;
        if (n == -2) {
            return -2;
        }

        // While the track is active the gains are bypassed, and a mono signal is only copied into
        // both sides.
        if (isRunning()) {
            if (this.monoOutput) {
                int o = bufferSample - 1;

                // Expansion runs from the end because output index i is always at least twice o,
                // so each mono sample is read before its slot is overwritten; with samples 256,
                // buffer[127] fills slots 254 and 255 first.
                for (int i = samples - 2; i >= 0; i -= 2) {
                    buffer[i] = (buffer[(i + 1)] = buffer[(o--)]);
                }
            }

            return samples;
        }

        if (this.monoOutput) {
            int o = bufferSample - 1;

            for (int i = samples - 2; i >= 0; i -= 2) {
                double sample = buffer[(o--)];

                buffer[i] = ((short) (int) (sample * this.leftGain));
                buffer[(i + 1)] = ((short) (int) (sample * this.rightGain));
            }
        } else if (this.mixDown) {
            int i = 0;

            while (i < samples) {
                double sample = (buffer[i] + buffer[(i + 1)]) / 2.0D;

                buffer[i] = ((short) (int) (sample * this.leftGain));
                buffer[(i + 1)] = ((short) (int) (sample * this.rightGain));

                i += 2;
            }
        } else {
            int i = 0;

            while (i < samples) {
                buffer[i] = ((short) (int) (buffer[i] * this.leftGain));
                buffer[(i + 1)] = ((short) (int) (buffer[(i + 1)] * this.rightGain));

                i += 2;
            }
        }

        return samples;
    }

    @Override
    public final void refresh() {
        super.refresh();
        updateMonoFlag();
    }

    public final void updateMonoFlag() {
        // A root id below 2 makes the parent be asked for mono samples; parent must be set before
        // this runs.
        this.monoOutput = (this.parent.getRootId() < 2);
    }

    @Override
    public final int getValue(int control) {
        // The control index is ignored because there is only one fader.
        return this.faders[0].value;
    }

    @Override
    public final void setValue(int control, int value) {
        this.faders[0].setValue(value);
    }

    public final void setVolume(int vol) {
        // The change listener hears the new value before the fader updates the gains.
        if (this.listener != null)
            this.listener.onValueChanged(vol);
        this.faders[0].setValue(vol);
    }

    @Override
    public final void onValueChanged(Fader fader) {
        double p = fader.value;
        // Each side stays at full volume from the centre toward its own end and falls linearly to
        // 0 toward the far end: 50 gives 1.0 and 1.0, 25 gives left 1.0 and right 0.5, and 0 gives
        // left 1.0 and right 0.
        this.leftGain = ((100.0D - p) / 100.0D);
        this.rightGain = (p / 100.0D);

        if (this.leftGain >= 0.5D)
            this.leftGain = 1.0D;
        else {
            this.leftGain *= 2.0D;
        }

        if (this.rightGain >= 0.5D)
            this.rightGain = 1.0D;
        else
            this.rightGain *= 2.0D;
    }

    /** The pan gains apply again (see render). */
    public final void start() {
        setActive(false);
    }

    /** Passes the parent's output through unpanned. */
    public final void stop() {
        setActive(true);
    }
}
