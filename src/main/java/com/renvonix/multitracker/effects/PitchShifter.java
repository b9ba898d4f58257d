/*
 * Shifts pitch by running the parent's audio through a SampleWindow and then resampling each built
 * frame by pitchRatio. render pulls input through the window's input field, set in setParent. For
 * each frame it finds the best-matching offset, cross-fades into it, resamples the frame into
 * overlapBuffer, and hands that buffer out over as many calls as it lasts, tracking pendingSamples
 * and readOffset. Fader changes recompute pitchRatio in applyDetune and call configure, which
 * rebuilds the window and resets those counters. State round-trips through serialize and loadState
 * as an underscore-separated string.
 */
package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Fader;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.resample.SampleStream;
import com.renvonix.multitracker.resample.Resampler;
import com.renvonix.multitracker.undo.SampleConverter;

import java.nio.FloatBuffer;

public final class PitchShifter extends Track implements Fader.FaderListener {

    /**
     * Shared by render and configure; it must exist before any fader change reaches configure.
     */
    PitchShiftState channelState;
    /**
     * Passed as configure's active flag: when false the window is tuned for factor 1.0, while
     * resampling still uses pitchRatio.
     */
    boolean formantPreserve;
    private boolean reverseDirection;
    /**
     * Resampling factor 2^(−cents/1200) computed in applyDetune.
     */
    double pitchRatio;

    /**
     * Three controls: 0 the amount in semitones (0 to 12 over the fader), 1 the direction (up when
     * 1) and 2 formant (time-stretch) on or off. The resampler takes factors from 0.25 to 4, which
     * covers the octave each way.
     */
    public PitchShifter(AudioConfig config, AudioEngine engine, int level) {
        this.engine = engine;
        this.level = level;
        this.config = config;
        this.deviceLabel = "PITCHSHIFTER";
        this.slot = 5;
        this.faderCount = 3;
        this.faders = new Fader[3];
        for (int i = 0; i < this.faders.length; ++i) {
            this.faders[i] = new Fader(this);
        }
        // channelState and its window are built before onReset, since fader changes call configure
        // on them.
        this.channelState = new PitchShiftState();
        this.channelState.grains = new SampleWindow();
        // render throws IllegalArgumentException for any factor outside the range given here.
        this.channelState.stretcher = new Resampler(config.highQuality, 0.25D, 4.0D);
        this.onReset();
        this.enable();
    }

    /** The time-stretch window pulls its input from the parent. */
    @Override
    public final void setParent(Track parent) {
        // The window reads its input straight from the parent, so this link has to follow every
        // change of parent.
        super.setParent(parent);
        this.channelState.grains.input = parent;
    }

    @Override
    public final String serialize(String delimiter) {
        // Produces PSH_, then the on or off token, the isActive flag and the three control values,
        // joined by delimiter; controls 1 and 2 are written as their 0/1 flags.
        String serialized = "PSH_";
        if (this.isEnabled()) {
            serialized = serialized + onToken;
        } else {
            serialized = serialized + this.offToken;
        }

        serialized = serialized + delimiter + this.isActive();

        for (int i = 0; i < this.faderCount; ++i) {
            serialized = serialized + delimiter + this.getValue(i);
        }

        return serialized;
    }

    @Override
    public final void loadState(String state) {
        // enabled is cleared directly first; a null state enables, restores defaults and then
        // marks the track not enabled.
        this.enabled = false;
        if (state == null) {
            this.enable();
            this.onReset();
            this.setEnabled(false);
        } else {
            try {
                // Always splits on '_', so only text written with that delimiter parses; parts[0]
                // is the prefix and parts[1] the token.
                String[] parts = state.split("_");
                int index = 1;
                // With the on token, parts[2] holds the active flag and the values start at
                // parts[3].
                if (parts[index].equals(onToken)) {
                    ++index;
                    this.setEnabled(true);
                    boolean active = Boolean.parseBoolean(parts[index]);
                    if (active) {
                        this.enable();
                    } else {
                        this.disable();
                    }
                } else if (parts[index].equals(this.offToken)) {
                    ++index;
                    this.setEnabled(false);
                }

                // fader values follow the token and the active flag
                int first = index + 1;
                int faderIndex = 0;

                for (int i = first; i < this.faderCount + first; ++i) {
                    // A missing part leaves its control unchanged; a number that fails to parse is
                    // printed and skipped without stopping the others.
                    if (i < parts.length) {
                        try {
                            this.setValue(faderIndex, Integer.parseInt(parts[i]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ++faderIndex;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public final void onReset() {
        for (int i = 0; i < PitchShifter.this.faders.length; ++i) {
            PitchShifter.this.setValue(i, this.getSavedValue(i));
        }

    }

    @Override
    public final int render(short[] buffer, int length) {
        // Selected mode, and any active, checked or armed-root case, pass the parent's samples
        // through untouched.
        if (this.selected) {
            return this.parent.render(buffer, length);
        } else if (!this.isActive() && !this.checked) {
            if (this.isArmedRoot()) {
                return this.parent.render(buffer, length);
            } else {
                PitchShiftState channelState = this.channelState;
                // -1 marks input that ended on an earlier call; later calls return -1 without
                // touching buffer until configure resets the count.
                if (channelState.pendingSamples == -1) {
                    return -1;
                } else {
                    // A fresh zeroed staging array each call holds the floats before conversion
                    // into buffer.
                    channelState.outputBuffer = new float[buffer.length];
                    // A new frame is built only when the leftovers cannot fill the request.
                    // Example with a 1024-sample overlapBuffer and length 512: 100 pending at
                    // offset 924 are copied, a new frame refills overlapBuffer, 412 more follow,
                    // and pending becomes 612 at offset 412. The next call takes the else branch
                    // and leaves 100 at offset 924.
                    if (channelState.pendingSamples < length) {
                        if (channelState.pendingSamples > 0) {
                            System.arraycopy(channelState.overlapBuffer, channelState.readOffset, channelState.outputBuffer, 0, channelState.pendingSamples);
                        }

                        // read the next time-stretched frame from the sample window
                        SampleWindow grains = channelState.grains;
                        float[] frame;
                        readFrame:
                        {
                            // Once ready is set no further frame is made; the null frame ends the
                            // stream below.
                            if (!grains.ready) {
                                // First frame after configure: the whole window is filled from the
                                // input, and no data at all ends the stream at once.
                                if (grains.done) {
                                    grains.done = false;
                                    short[] firstSamples = new short[grains.window.length];
                                    int read = grains.input.render(firstSamples, firstSamples.length);
                                    if (read <= 0) {
                                        grains.ready = true;
                                        frame = null;
                                        break readFrame;
                                    }
                                    SampleConverter.shortToFloat(firstSamples, grains.window, read);
                                } else {
                                    // Later frames move the window's last count samples to the
                                    // front and read fresh input behind them.
                                    System.arraycopy(grains.window, grains.index, grains.window, 0, grains.count);
                                    int read = grains.input.render(grains.samples, grains.samples.length);
                                    if (read > 0) {
                                        // A short read marks the input as exhausted; this frame is
                                        // still built, and the next call finds ready set.
                                        if (read < grains.samples.length) {
                                            grains.ready = true;
                                        }
                                        grains.chunk = new float[read];
                                        SampleConverter.shortToFloat(grains.samples, grains.chunk, grains.chunk.length);
                                        System.arraycopy(grains.chunk, 0, grains.window, grains.getSpan(), read);
                                        if (read < grains.samples.length) {
                                            grains.ready = true;
                                            for (int n = grains.window.length - grains.getSpan() + read; n < grains.window.length; n++) {
                                                grains.window[n] = 0.0F;
                                            }
                                        }
                                    } else {
                                        // With no input left, the fresh area is zeroed so the
                                        // frame still completes with silence.
                                        for (int n = grains.window.length - grains.getSpan(); n < grains.window.length; n++) {
                                            grains.window[n] = 0.0F;
                                        }
                                        grains.ready = true;
                                    }
                                }

                                float[] windowSamples = grains.window;
                                // Weights the saved overlap with the parabola (start−n)·n, zero at
                                // both ends and largest mid-way; with start 100, n = 50 gets
                                // weight 2500.
                                for (int n = 0; n < grains.start; n++) {
                                    float weight = (grains.start - n) * n;
                                    grains.rightBuf[n] = grains.leftBuf[n] * weight;
                                }

                                // search the offset whose samples best match the previous overlap
                                double bestScore = -10.0;
                                int bestOffset = 0;
                                // Tries each offset below pos, scoring the weighted overlap
                                // against the window at that offset.
                                for (int offset = 0; offset < grains.pos; offset++) {
                                    float[] weighted = grains.rightBuf;
                                    double correlation = 0.0;
                                    double energy = 0.0;
                                    for (int n = 1; n < grains.start; n++) {
                                        correlation += (double) (weighted[n] * windowSamples[n + offset]);
                                        energy += (double) (weighted[n] * weighted[n]);
                                    }
                                    // The correlation is divided by the square root of the
                                    // overlap's own energy; energy below 1e-8 is replaced by 1 so
                                    // a silent overlap does not divide by almost zero.
                                    double normalized = correlation / Math.pow(energy < 1e-08 ? 1.0 : energy, 0.5);
                                    double distance = (double) (offset * 2 - grains.pos) / grains.pos;
                                    // Offsets far from the middle lose up to a quarter of their
                                    // score: offset 0 gives distance −1 and factor 0.75, while
                                    // offset pos/2 gives factor 1.
                                    double score = (normalized + 0.1) * (1.0 - 0.25 * distance * distance);
                                    if (score > bestScore) {
                                        bestOffset = offset;
                                        bestScore = score;
                                    }
                                }

                                // cross-fade the previous overlap into the best matching samples
                                float[] mix = grains.mixBuf;
                                float[] source = grains.window;
                                // Linear cross-fade over start samples from the saved overlap into
                                // the window at bestOffset: n = 0 is all old overlap, and n =
                                // start/2 is half of each.
                                for (int n = 0; n < grains.start; n++) {
                                    int remaining = grains.start - n;
                                    mix[n] = (source[n + bestOffset] * n + grains.leftBuf[n] * remaining) / grains.start;
                                }
                                // The body between the two overlaps, end − 2·start samples, is
                                // copied unchanged after the fade.
                                int copyLength = grains.end - grains.start * 2;
                                System.arraycopy(grains.window, grains.start + bestOffset, grains.mixBuf, grains.start, copyLength);
                                // The samples right after the body become the overlap that the
                                // next frame fades from.
                                System.arraycopy(grains.window, bestOffset + copyLength + grains.start, grains.leftBuf, 0, grains.start);

                                // apply a pending tuning change
                                if (grains.source != null) {
                                    // A tuning waiting in source is applied only after this frame
                                    // is built, so the frame keeps the old sizes; old mixBuf
                                    // contents carry over as far as both lengths allow.
                                    SampleWindow.Tuning tuning = grains.source;
                                    int previousStart = grains.start;
                                    grains.start = (int) (tuning.gainB * tuning.minDelay / 1000.0);
                                    grains.end = (int) (tuning.gainB * tuning.maxDelay / 1000.0);
                                    grains.pos = (int) (tuning.gainB * tuning.midDelay / 1000.0);
                                    grains.rate = tuning.gainA;
                                    if (grains.start > previousStart * 8 && grains.leftBuf == null) {
                                        grains.leftBuf = new float[grains.start * 8];
                                        grains.rightBuf = new float[grains.start * 8];
                                    }
                                    grains.readStart = (int) (grains.rate * (grains.end - grains.start) + 0.5);
                                    grains.readEnd = Math.max(grains.readStart + grains.start, grains.end) + grains.pos;
                                    float[] previousMix = grains.mixBuf;
                                    grains.mixBuf = new float[grains.getAvailable()];
                                    if (previousMix != null) {
                                        for (int n = 0; n < previousMix.length && n < grains.mixBuf.length; n++) {
                                            grains.mixBuf[n] = previousMix[n];
                                        }
                                    }
                                    grains.window = new float[grains.readEnd];
                                    grains.source = null;
                                    grains.volume = grains.window.length - grains.getSpan();
                                    grains.samples = new short[(int) grains.volume];
                                }
                                frame = grains.mixBuf;
                            } else {
                                frame = null;
                            }
                        }

                        if (frame == null) {
                            // A null overlapBuffer is the end-of-stream signal tested below.
                            channelState.overlapBuffer = null;
                        } else {
                            Resampler resampler = channelState.stretcher;
                            double factor = channelState.factor;
                            int frameLength = frame.length;
                            float[] target = channelState.overlapBuffer;
                            int targetLength = channelState.overlapBuffer.length;
                            // Wrapping lets the resampler consume the frame and fill overlapBuffer
                            // through buffer positions; overlapBuffer receives at most its own
                            // length.
                            final FloatBuffer frameBuffer = FloatBuffer.wrap(frame, 0, frameLength);
                            final FloatBuffer targetBuffer = FloatBuffer.wrap(target, 0, targetLength);
                            SampleStream buffers = new SampleStream() {
                                @Override
                                public int inputRemaining() {
                                    return frameBuffer.remaining();
                                }

                                @Override
                                public int outputRemaining() {
                                    return targetBuffer.remaining();
                                }

                                @Override
                                public void read(float[] array, int offset, int count) {
                                    frameBuffer.get(array, offset, count);
                                }

                                @Override
                                public void write(float[] array, int count) {
                                    targetBuffer.put(array, 0, count);
                                }
                            };
                            // A factor outside the resampler's range throws out of render.
                            if (factor < resampler.minFactor || factor > resampler.maxFactor) {
                                throw new IllegalArgumentException("factor " + factor + " is not between minFactor=" + resampler.minFactor
                                        + " and maxFactor=" + resampler.maxFactor);
                            }
                            int outputLength = buffers.outputRemaining();
                            int inputLength = buffers.inputRemaining();
                            float[] impulse = resampler.kernel;
                            float scale = resampler.gain;
                            int wing = resampler.filterLength;
                            int written;
                            // first hand out output left over from the previous call
                            if (resampler.bufferLength != 0 && outputLength > 0) {
                                // Output left in the resampler's buffer from an earlier frame goes
                                // out first, and the remainder is shifted to the front.
                                int count = Math.min(outputLength, resampler.bufferLength);
                                buffers.write(resampler.buffer, count);
                                written = count;
                                for (int n = 0; n < resampler.bufferLength - count; n++) {
                                    resampler.buffer[n] = resampler.buffer[n + count];
                                }
                                resampler.bufferLength -= count;
                            } else {
                                written = 0;
                            }
                            // New input is filtered only after that leftover output has been fully
                            // written.
                            if (resampler.bufferLength == 0) {
                                // For factors below 1 the filter gain is scaled down by the factor
                                // too.
                                if (factor < 1.0) {
                                    scale = (float) (scale * factor);
                                }
                                int consumed = 0;
                                do {
                                    // Tops history up from the frame, limited by free history
                                    // space and by the input left.
                                    int toRead = resampler.historyLength - resampler.historyIndex;
                                    int left = inputLength - consumed;
                                    if (toRead >= left) {
                                        toRead = left;
                                    }
                                    buffers.read(resampler.history, resampler.historyIndex, toRead);
                                    consumed += toRead;
                                    resampler.historyIndex += toRead;
                                    // historyOffset samples of context are needed on each side, so
                                    // only historyIndex − 2·historyOffset samples can be filtered;
                                    // zero or less means the frame is used up.
                                    int processable = resampler.historyIndex - resampler.historyOffset * 2;
                                    if (processable <= 0) {
                                        break;
                                    }
                                    // Factors of 1 and above use resampleFixed, and smaller
                                    // factors use resample, with the same history, kernel and
                                    // scale.
                                    int produced = factor >= 1.0
                                            ? resampler.resampleFixed(resampler.history, resampler.buffer, factor, processable, wing, scale, impulse)
                                            : resampler.resample(resampler.history, resampler.buffer, factor, processable, wing, scale, impulse);
                                    // position is moved back by the samples processed; any
                                    // whole-sample excess over historyOffset shifts into
                                    // inputPosition.
                                    resampler.position -= (double) processable;
                                    resampler.inputPosition += processable;
                                    int drift = (int) resampler.position - resampler.historyOffset;
                                    if (drift != 0) {
                                        resampler.position -= (double) drift;
                                        resampler.inputPosition += drift;
                                    }
                                    // keep the unprocessed input at the start of the buffer
                                    int keep = resampler.historyIndex - (resampler.inputPosition - resampler.historyOffset);
                                    // Unprocessed input, context included, moves to the front so
                                    // the next pass continues where this one stopped.
                                    for (int n = 0; n < keep; n++) {
                                        resampler.history[n] = resampler.history[resampler.inputPosition - resampler.historyOffset + n];
                                    }
                                    resampler.historyIndex = keep;
                                    resampler.inputPosition = resampler.historyOffset;
                                    resampler.bufferLength = produced;
                                    if (resampler.bufferLength != 0) {
                                        // Output is written while overlapBuffer has room; what
                                        // does not fit stays in the resampler's buffer, ends the
                                        // loop, and goes out first on the next frame.
                                        int space = outputLength - written;
                                        if (space > 0) {
                                            int count = Math.min(space, resampler.bufferLength);
                                            buffers.write(resampler.buffer, count);
                                            written += count;
                                            for (int n = 0; n < resampler.bufferLength - count; n++) {
                                                resampler.buffer[n] = resampler.buffer[n + count];
                                            }
                                            resampler.bufferLength -= count;
                                        }
                                    }
                                } while (resampler.bufferLength == 0);
                            }
                            new Resampler.Span(frameBuffer.position(), targetBuffer.position());
                        }
                        // At end of input only the pending samples are converted into buffer, the
                        // -1 marker is set, and -1 is returned.
                        if (channelState.overlapBuffer == null) {
                            SampleConverter.floatToShort(channelState.outputBuffer, buffer, channelState.pendingSamples);
                            channelState.pendingSamples = -1;
                            return -1;
                        } else {
                            // Fills the rest of the request from the start of the new frame; the
                            // new pending count assumes overlapBuffer was filled to its full
                            // length.
                            System.arraycopy(channelState.overlapBuffer, 0, channelState.outputBuffer, channelState.pendingSamples, length - channelState.pendingSamples);
                            channelState.readOffset = length - channelState.pendingSamples;
                            channelState.pendingSamples = channelState.overlapBuffer.length - (length - channelState.pendingSamples);
                            SampleConverter.floatToShort(channelState.outputBuffer, buffer, length);
                            channelState.processedSamples += length;
                            return length;
                        }
                    } else {
                        // Enough samples are pending, so they are served from readOffset without
                        // building a frame.
                        System.arraycopy(channelState.overlapBuffer, channelState.readOffset, channelState.outputBuffer, 0, length);
                        channelState.pendingSamples -= length;
                        channelState.readOffset += length;
                        SampleConverter.floatToShort(channelState.outputBuffer, buffer, length);
                        channelState.processedSamples += length;
                        return length;
                    }
                }
            }
        } else {
            return this.parent.render(buffer, length);
        }
    }

    /**
     * index must lie within 0..2.
     */
    @Override
    public final void setValue(int index, int value) {
        this.faders[index].setValue(value);
    }

    @Override
    public final int getValue(int index) {
        // Controls 1 and 2 report the stored flags rather than fader values; indices past the
        // faders return 0.
        if (index == 1) {
            return this.reverseDirection ? 1 : 0;
        } else if (index == 2) {
            return this.formantPreserve ? 1 : 0;
        } else if (index < this.faders.length) {
            return this.faders[index].value;
        } else {
            return 0;
        }
    }

    @Override
    public final void onValueChanged(Fader fader) {
        // Finds the changed fader by identity; an unknown fader counts as index 0.
        int index = 0;

        for (int i = 0; i < this.faders.length; ++i) {
            if (this.faders[i] == fader) {
                index = i;
                break;
            }
        }

        float value = fader.value;
        switch (index) {
            case 0:
                this.applyDetune((int) value);
                return;
            case 1:
                // The direction flips the sign of the cents, so the ratio is recomputed before
                // channelState is configured again.
                this.reverseDirection = value == 1.0F;
                this.applyDetune(this.faders[0].value);
                if (this.channelState != null) {
                    this.channelState.configure(this.formantPreserve, this.pitchRatio, this.config.sampleRate);
                }
                return;
            case 2:
                // The formant switch is passed to configure as its active flag.
                this.formantPreserve = value == 1.0F;
                if (this.channelState != null) {
                    this.channelState.configure(this.formantPreserve, this.pitchRatio, this.config.sampleRate);
                }
                break;
            default:
                break;
        }
    }

    private void applyDetune(int amount) {
        // fader position maps to whole semitones, expressed in cents
        double cents = (double) ((int) ((float) amount / 100.0F * 12.0F) * 100);
        // reverseDirection keeps the cents positive; otherwise they are negated.
        double signedCents = this.reverseDirection ? cents : -cents;
        double logTwo = Math.log(2.0D);
        // Since ln e is 1, this equals 2^(−signedCents/1200): 600 cents gives 0.7071 and −600
        // cents gives 1.4142.
        this.pitchRatio = 1.0D / Math.pow(2.718281828459045D, signedCents * logTwo / 1200.0D / Math.log(2.718281828459045D));
        if (this.channelState != null) {
            this.channelState.configure(this.formantPreserve, this.pitchRatio, this.config.sampleRate);
        }

    }

    @Override
    public final int getSavedValue(int index) {
        switch (index) {
            case 0:
                return 50;
            case 1:
                return 1;
            case 2:
                return 1;
            default:
                return 0;
        }
    }
}
