package com.renvonix.multitracker.effects;

import com.renvonix.multitracker.playback.Track;

/**
 * Input window and state of the WSOLA time-stretch (waveform-similarity overlap-add) that
 * PitchShifter runs before resampling. Each frame reads readEnd samples from input, of which the
 * last getSpan() are kept for the next frame; the best-matching offset within pos samples is
 * cross-faded over start samples with the previous frame's tail, and getAvailable() samples come
 * out. Lengths are in samples: start = overlap, end = sequence, pos = seek window.
 */
public final class SampleWindow {
    /** Input has run out: no further frame is produced. */
    boolean ready;
    /** The next read fills the whole window from scratch. */
    boolean done;
    Track input;
    float[] window;
    /** Where the kept tail of the window starts, and its length. */
    int index;
    int count;
    short[] samples;
    float[] chunk;
    int start;
    int end;
    int pos;
    /** Tempo: input advance per output frame, relative to the output length. */
    double rate;
    /** Previous frame's tail, and the same weighted for the correlation search. */
    float[] leftBuf;
    float[] rightBuf;
    /** The frame produced. */
    float[] mixBuf;
    /** A tuning to apply before the next frame, or null. */
    Tuning source;
    /** Input consumed per frame, and input needed per frame. */
    int readStart;
    int readEnd;
    /** Fresh input read per frame. */
    int volume;
    int frames;
    int limit;

    /** Samples kept from one input window for the next. */
    final int getSpan() {
        return readEnd - readStart;
    }

    /** Samples produced per frame. */
    final int getAvailable() {
        return end - start;
    }

    /**
     * Time-stretch parameters: gainA is the tempo, gainB the sample rate, and the three delays the
     * overlap (minDelay), seek window (midDelay) and sequence (maxDelay) lengths in ms.
     */
    public static final class Tuning {
        // Sequence and seek lengths follow the tempo between these limits (SoundTouch's automatic
        // settings).
        private static final double TEMPO_LOW = 0.5;
        private static final double TEMPO_TOP = 2.0;
        private static final double SEQUENCE_AT_LOW = 125.0;
        private static final double SEQUENCE_AT_TOP = 50.0;
        private static final double SEEK_AT_LOW = 25.0;
        private static final double SEEK_AT_TOP = 15.0;
        private static final double OVERLAP_MS = 12.0;

        double gainA;
        double gainB;
        double minDelay;
        double midDelay;
        double maxDelay;

        public static Tuning create(double tempo, double sampleRate) {
            Tuning tuning = new Tuning();
            tuning.gainA = tempo;
            tuning.gainB = sampleRate;
            tuning.minDelay = OVERLAP_MS;
            tuning.maxDelay = follow(tempo, SEQUENCE_AT_LOW, SEQUENCE_AT_TOP);
            tuning.midDelay = follow(tempo, SEEK_AT_LOW, SEEK_AT_TOP);
            return tuning;
        }

        private static double follow(double tempo, double atLow, double atTop) {
            double value = atLow + (atTop - atLow) * (tempo - TEMPO_LOW) / (TEMPO_TOP - TEMPO_LOW);
            return Math.max(Math.min(atLow, atTop), Math.min(Math.max(atLow, atTop), value));
        }
    }
}
