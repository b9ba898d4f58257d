/*
 * Writes metronome click audio into 16-bit sample buffers that the caller supplies. fillBuffer and
 * fillBlock both add each call's frames to elapsed. Once elapsed reaches period, they restart the
 * click at the exact frame in the buffer where the beat lands. They then copy click samples from
 * WaveTables over as many calls as the click needs. Which table is used depends on the Metronome's
 * configured sample rate and, in fillBuffer, on where beatIndex falls in the bar. setPeriod sets
 * period and elapsed, and seek sets elapsed and the beat position; the fill methods then advance
 * these values and read and change flags on the shared Metronome.
 */
package com.renvonix.multitracker.metronome;

public final class MetronomeClicker {
    /**
     * Frame count compared with framesPlayed in fillBuffer, either to stop a muted metronome or to
     * clear its suspended flag.
     */
    float loopEnd;
    /**
     * Frames produced since the last seek, which resets it to 0; fillBlock uses it to stop after
     * two seconds.
     */
    int framesPlayed;
    int callCount;
    /**
     * Beat counter advanced by fillBuffer; when clickEnabled, indices divisible by beatsPerBar get
     * table 1 or 3.
     */
    int beatIndex = 0;
    /**
     * Frames between beats.
     */
    public float period;
    public short[] samples;
    /**
     * Read position in samples for the click in progress; it carries across calls, so a click can
     * span several buffers.
     */
    private float samplePos;
    public int sampleOffset;
    /**
     * Frames since the last beat; a beat starts when this reaches period.
     */
    float elapsed;
    int sampleCount;
    private int bufferPos = 0;
    Metronome metronome;
    /**
     * When set, the next beat restarts beatIndex instead of incrementing it.
     */
    boolean pendingStart;
    public boolean playing;
    /**
     * Frame in the current buffer where copying starts; it is 0 unless a beat lands inside this
     * buffer.
     */
    private int startOffset;
    /**
     * True while no click is sounding; the fill methods then return -2 without writing to the
     * buffer.
     */
    private boolean finished;
    boolean skipSilence = true;
    public Metronome.Listener listener;

    public MetronomeClicker(Metronome metronome) {
        this.metronome = metronome;
        if (this.metronome.config.sampleRate < 44100) {
            this.samples = selectSamples(0);
        } else {
            this.samples = selectSamples(2);
        }
        if (this.samples != null) {
            this.sampleCount = this.samples.length;
        }
        // Starts silent, so nothing is copied until elapsed first reaches period.
        this.finished = true;
        this.samplePos = 0.0f;
    }

    public static short[] selectSamples(int table) {
        if (table == 0) {
            return WaveTables.sineTable;
        }
        if (table == 1) {
            return WaveTables.clipTable;
        }
        if (table == 2) {
            return WaveTables.windowTable;
        }
        return WaveTables.decayTable;
    }

    public final void setPeriod(float period) {
        this.period = period;
        // With elapsed equal to period, the next fill call starts a beat with startOffset 0,
        // because period - ((period + frames) - frames) is 0.
        this.elapsed = this.period;
    }

    /**
     * Returns frames when a click sounds in this buffer, or -2 when it is silent.
     */
    public final int fillBuffer(short[] buffer, int frames) {
        ++this.callCount;
        this.framesPlayed += frames;
        this.startOffset = 0;
        this.elapsed += frames;
        if (!this.metronome.stopping && this.metronome.playing && this.metronome.muted) {
            // framesPlayed already includes this buffer, so adding frames again checks whether the
            // next buffer would reach loopEnd.
            if (this.framesPlayed + frames >= this.loopEnd) {
                this.finished = true;
                this.metronome.stop();
            }
        } else if (!this.metronome.stopping && this.metronome.playing && this.metronome.suspended && this.framesPlayed >= this.loopEnd) {
            this.metronome.suspended = false;
        }
        if (this.elapsed >= this.period) {
            this.finished = false;
            this.samplePos = 0.0f;
            // This is the frame within the buffer where the beat falls. With period 22050, elapsed
            // 22512 and frames 512, it is 22050 - 22000 = 50. elapsed then restarts at
            // min(length - 50, 462).
            this.startOffset = (int)(this.period - (this.elapsed - frames));
            // The frames after the beat in this buffer count towards the next period.
            this.elapsed = Math.min(buffer.length - this.startOffset, frames - this.startOffset);
            if (this.pendingStart) {
                this.pendingStart = false;
                // On a restart, beatIndex becomes 0 if the previous click used table 0 or 2, and 1
                // otherwise.
                if (this.samples != selectSamples(0) && this.samples != selectSamples(2)) {
                    this.beatIndex = 1;
                }
                else {
                    this.beatIndex = 0;
                }
            }
            else {
                ++this.beatIndex;
            }
            if (this.metronome.clickEnabled) {
                // With beatsPerBar 4 this holds for beats 0, 4, 8 and so on, which get table 1 or
                // 3; the other beats get table 0 or 2.
                if (this.beatIndex % this.metronome.beatsPerBar == 0) {
                    if (this.metronome.config.sampleRate < 44100) {
                        this.samples = selectSamples(1);
                    }
                    else {
                        this.samples = selectSamples(3);
                    }
                }
                else if (this.metronome.config.sampleRate < 44100) {
                    this.samples = selectSamples(0);
                }
                else {
                    this.samples = selectSamples(2);
                }
                if (this.samples != null) {
                    this.sampleCount = this.samples.length;
                }
                if (this.samples != null) {
                    this.sampleCount = this.samples.length;
                }
            }
            else if (this.metronome.config.sampleRate < 44100) {
                this.samples = selectSamples(0);
            }
            else {
                this.samples = selectSamples(2);
            }
            if (this.samples != null) {
                this.sampleCount = this.samples.length;
            }
        }
        if (this.finished) {
            return -2;
        }
        // These are the samples left in the click. If fewer than frames remain, the click ends in
        // this buffer.
        float toCopy = this.sampleCount - this.samplePos;
        // With sampleCount 1000, frames 512 and a beat at startOffset 50, the first call copies
        // 462 samples and the next copies 512 (samplePos 974). The third finds only 26 left,
        // copies them and sets finished.
        if (toCopy < frames - this.startOffset) {
            this.finished = true;
        }
        else {
            toCopy = frames - this.startOffset;
        }
        // If the click ends partway through, the buffer frames after its end keep whatever the
        // caller left there.
        this.bufferPos = 0;
        int clickStart = (int)this.samplePos;
        for (int i = this.startOffset; i < this.startOffset + toCopy; ++i) {
            try {
                buffer[i] = this.samples[this.bufferPos + clickStart];
                ++this.bufferPos;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                ++this.bufferPos;
            }
        }
        this.samplePos += toCopy;
        // Returns frames even when the click ended partway through this buffer.
        return frames;
    }

    /**
     * Fixed 128-frame version that always plays table 1 or 3 and never touches beatIndex.
     */
    public final int fillBlock(short[] buffer) {
        ++this.callCount;
        this.framesPlayed += 128;
        this.startOffset = 0;
        this.elapsed += 128.0f;
        // Stops after two seconds of audio. At 44100 Hz, framesPlayed first exceeds 88200 on the
        // 690th block, at 690 × 128 = 88320.
        if (this.framesPlayed > this.metronome.config.sampleRate * 2) {
            this.finished = true;
            this.metronome.stop();
        }
        if (this.elapsed >= this.period) {
            this.finished = false;
            this.samplePos = 0.0f;
            this.startOffset = (int)(this.period - (this.elapsed - 128.0f));
            this.elapsed = Math.min(buffer.length - this.startOffset, 128 - this.startOffset);
        }
        if (this.finished) {
            return -2;
        }
        // With skipSilence on, beats that fall in the first half second produce no samples.
        if (this.skipSilence && this.framesPlayed < this.metronome.config.sampleRate / 2) {
            return -2;
        }
        if (this.metronome.config.sampleRate < 44100) {
            this.samples = selectSamples(1);
        }
        else {
            this.samples = selectSamples(3);
        }
        if (this.samples != null) {
            this.sampleCount = this.samples.length;
        }
        float toCopy = this.sampleCount - this.samplePos;
        if (toCopy < 128.0f - this.startOffset) {
            this.finished = true;
        }
        else {
            toCopy = 128.0f - this.startOffset;
        }
        this.bufferPos = 0;
        int clickStart = (int)this.samplePos;
        for (int i = this.startOffset; i < this.startOffset + toCopy; ++i) {
            try {
                buffer[i] = this.samples[this.bufferPos + clickStart];
                ++this.bufferPos;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                ++this.bufferPos;
            }
        }
        this.samplePos += toCopy;
        return 128;
    }

    private void selectAccentSamples() {
        if (this.metronome.config.sampleRate < 44100) {
            this.samples = selectSamples(1);
        }
        else {
            this.samples = selectSamples(3);
        }
    }

    private void selectNormalSamples() {
        if (this.metronome.config.sampleRate < 44100) {
            this.samples = selectSamples(0);
        }
        else {
            this.samples = selectSamples(2);
        }
    }

    /**
     * Positions the clicker at the given frame: elapsed is the offset into the beat and beatIndex
     * is the beat number. With period 22050, frame 50000 gives elapsed 5900 and beat 2.
     */
    public final void seek(int frame) {
        try {
            this.elapsed = frame % this.period;
            this.beatIndex = (int)(frame / this.period);
        }
        catch (ArithmeticException ex) {
            ex.printStackTrace();
            this.elapsed = 0.0f;
            this.beatIndex = 0;
        }
        // With the click disabled, every position counts as beat 0 of the bar.
        if (this.metronome.clickEnabled) {
            this.beatIndex %= this.metronome.beatsPerBar;
        }
        else {
            this.beatIndex = 0;
        }
        this.finished = false;
        try {
            // On beat 0, table 1 or 3 is chosen while elapsed is still within that table's length,
            // that is, while the click would still be sounding; otherwise table 0 or 2 is used.
            if (this.beatIndex == 0) {
                if (this.metronome.config.sampleRate < 44100 && this.elapsed < selectSamples(1).length) {
                    this.selectAccentSamples();
                }
                else if (this.metronome.config.sampleRate >= 44100 && this.elapsed < selectSamples(3).length) {
                    this.selectAccentSamples();
                }
                else {
                    this.selectNormalSamples();
                }
            }
            else if (this.beatIndex == this.metronome.beatsPerBar - 1) {
                if (this.metronome.config.sampleRate < 44100 && this.elapsed > selectSamples(0).length) {
                    this.selectAccentSamples();
                }
                else if (this.metronome.config.sampleRate >= 44100 && this.elapsed < selectSamples(2).length) {
                    this.selectAccentSamples();
                }
                else {
                    this.selectNormalSamples();
                }
            }
            else {
                this.selectNormalSamples();
            }
            this.pendingStart = false;
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        this.samplePos = 0.0f;
        if (this.samples != null) {
            this.sampleCount = this.samples.length;
        }
        this.callCount = 0;
        this.framesPlayed = 0;
        // A seek into the middle of a beat stays silent until the next beat. A seek exactly on a
        // beat, such as frame 44100 with period 22050, gives elapsed 0 and leaves finished false,
        // so the next fill plays the click from its start.
        if (this.elapsed != 0.0f) {
            this.finished = true;
        }
    }
}
