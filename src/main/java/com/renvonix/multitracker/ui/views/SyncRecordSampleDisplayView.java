/*
 * An ImageView that draws a reference waveform from tracks[0] and a recorded waveform from
 * tracks[1], and lets the user shift the recorded one sideways to set a sync offset. The offset
 * can be set by dragging, by step buttons, or by detectLatency, which looks for evenly spaced
 * transients and animates the shift. Each path converts between scrollPx in pixels and offset in
 * samples through pixelsPerSample, then refreshes offsetLabel and may write offset to the track's
 * engine position. init must run before detectLatency, touch or button input, because those read
 * session, timeline and tracks.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.metronome.MetronomeClicker;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.sync.FixSyncActivity;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Both waveform arrays are drawn one element per horizontal pixel, so array indices, centerOffset
 * and scrollPx share pixel units, while offset and lastOffset count audio samples.
 */
public class SyncRecordSampleDisplayView extends ImageView {

    public FixSyncActivity activity;
    public TextView offsetText;
    public Button forwardButton;
    public Button backButton;
    String offsetLabel;
    // * Offset data
    int offset;
    /**
     * Milliseconds equal to offset, truncated toward zero; updateOffsetText recomputes it wherever
     * offset changes.
     */
    private int offsetInMS;
    public int trackLength;
    /**
     * Also the limit clampScroll keeps scrollPx within, and the window findLatency expects between
     * the first and third transient.
     */
    private int centerOffset;    // pixels for one second
    // Offset at the last reset
    private int lastOffset;
    // Sample data
    private short[] trackSamples;
    /**
     * Analysed by detectLatency instead of recordSamples when paused is true.
     */
    private short[] syncSamples;
    private short[] recordSamples;

    private float originX;       // x origin of the reference waveform
    private float viewWidth;
    private float viewHeight;

    /**
     * Converts samples to pixels: offset = scrollPx / pixelsPerSample and scrollPx = offset *
     * pixelsPerSample.
     */
    public float pixelsPerSample;
    /**
     * Maps a full-scale short amplitude of 32767 to half the view height, so a peak reaches the
     * top and bottom edges.
     */
    private double scaleY;
    /**
     * Once true, later detectLatency calls keep the reference samples already read and reload only
     * the recorded ones.
     */
    private boolean loaded;
    private boolean dragging;
    private float touchStartX;
    /**
     * A value of 2 hides the recorded waveform in onDraw; any other value shows it.
     */
    private int state;

    private int selectedColor;
    private int recordedColor;
    private float density;
    private Paint paint = new Paint();

    /**
     * Divisor applied to centerOffset when syncSamples are searched for transients.
     */
    int decimation = 4;
    public long lastUpdate;
    public long lastTime;
    public int pendingCount;
    /**
     * X position of the red cursor line, drawn only when session.mode is 1 or 2.
     */
    public float cursorX;
    public AudioEngine session;
    public AudioConfig timeline;
    public Track2[] tracks;
    /**
     * Set instead of writing the engine position when session.mode is 1.
     */
    public boolean modified;
    public long maxOffset;
    /**
     * Horizontal shift of the recorded waveform in pixels, kept between -centerOffset and
     * +centerOffset by clampScroll.
     */
    float scrollPx;          // Visual scroll position
    boolean paused = false;

    public SyncRecordSampleDisplayView(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads the waveform colors and the display density used for insets in
     * onDraw.
     */
    public SyncRecordSampleDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        selectedColor = ContextCompat.getColor(context, R.color.waveform_selected);
        recordedColor = ContextCompat.getColor(context, R.color.waveform_recorded);
        density = context.getResources().getDisplayMetrics().density;
    }

    // ------------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------------

    public void setOffset(int offsetInMS) {
        // Resets offsetInMS, offset and lastOffset to zero, rebuilds the label and shows it.
        this.offsetInMS = 0;
        offset = 0;
        lastOffset = offset;
        updateOffsetText();
        if (offsetText != null) {
            offsetText.setText(offsetLabel);
        }
    }

    public int getOffsetInMS() {
        return offsetInMS;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stored so detectLatency can derive its scales; until both are positive it keeps
        // retrying.
        viewWidth = w;
        viewHeight = h;
    }

    // Loads the waveforms and tries to detect the recording latency
    public final void detectLatency() {
        session.setTrackCounters(2);

        // Reposts itself every 100 ms until layout has given the view a size, since every scale
        // below divides by or multiplies the view size.
        if (viewWidth <= 0 || viewHeight <= 0) {
            // Size not set yet, retry.
            final Runnable tmpL = new Runnable() {
                public void run() {
                    detectLatency();
                }
            };
            postDelayed(tmpL, 100);
            return;
        }

        // The visible width spans the track minus two seconds. Example: width 1080, sampleRate
        // 44100, trackLength 176400 gives 1080 / 88200 ≈ 0.01224 px per sample, so centerOffset =
        // 540, which is half the width.
        pixelsPerSample = viewWidth / (trackLength - (session.settings.sampleRate * 2));
        centerOffset = (int) (session.settings.sampleRate * pixelsPerSample);
        scaleY = (viewHeight / 2) / 32767f;

        // The reference waveform is read once, but the recorded waveform is re-read on every call
        // so a new take is picked up.
        if (!loaded) {
            trackSamples = tracks[0].engine3.getSamples(trackLength, centerOffset);
        }
        recordSamples = tracks[1].engine3.readSamples(centerOffset);

        loaded = true;
        scrollPx = 0.f;
        originX = 0.f;
        // Left at zero so the recorded waveform starts aligned with the reference.
        maxOffset = trackLength - session.settings.sampleRate * 2;
        postInvalidate();

        if (!paused) {
            if (recordSamples != null) {
                long sum = 0;
                short max = 0;
                // Finds the largest absolute amplitude and the mean absolute amplitude, which
                // together set the transient threshold.
                for (int i = 0; i < recordSamples.length; i++) {
                    if (Math.abs(recordSamples[i]) > max) {
                        max = (short) Math.abs(recordSamples[i]);
                    }
                    sum = sum + Math.abs(recordSamples[i]);
                }
                long avg = sum / recordSamples.length;

                MetronomeClicker clicker = session.metronome.clicker;
                int delta = (int) (max - avg);
                // The compound assignment truncates back to int. Example: max 20000 and avg 1000
                // give delta 13300, so limit = 6700, that is avg plus about 30% of the gap to max.
                delta *= .7;
                int limit = max - delta;
                String t = "";

                ArrayList<SampleRun> runs = new ArrayList<SampleRun>();
                SampleRun prev = null;
                // Groups consecutive indices at or above limit into SampleRun objects. Example:
                // hits at 10, 11, 12 and 50 give a run starting at 10 with three values, then a
                // run starting at 50.
                for (int i = 0; i < recordSamples.length; i++) {
                    if (Math.abs(recordSamples[i]) >= limit) {
                        t += " i:" + i;
                        if (prev == null) {
                            prev = new SampleRun(i, recordSamples[i]);
                        }
                        else {
                            // True only when i is the index right after the last one in the
                            // current run.
                            if (i == prev.start + prev.values.size() - 1 + 1) {
                                // This match follows last match - add to list of values
                                prev.values.add((int) recordSamples[i]);
                            } else {
                                runs.add(prev);

                                prev = new SampleRun(i, recordSamples[i]);
                            }
                        }
                    }
                }
                if (prev != null) {
                    runs.add(prev);
                }
                int matchPos = -1;
                // Fewer than three runs cannot form the three-transient pattern findLatency
                // checks, and twenty or more are treated as too noisy to try.
                if (runs.size() >= 3 && runs.size() < 20) {
                    matchPos = findLatency(runs, centerOffset);
                }

                if (matchPos >= 0) {
                    activity.setStepText("Detecting latency ...");
                    // The matching transient is expected at 1.5 × centerOffset. Example:
                    // centerOffset 540 expects 810, so a match at 830 gives a correction of 20 px.
                    int correction = matchPos - (int) (centerOffset * 1.5f);
                    if (Math.abs(correction) <= 1000) {
                        // Because indices and scrollPx are both pixels, the correction moves
                        // scrollPx directly. Example: 0 - 20 gives a target of -20, which moves
                        // the recorded wave left.
                        int finalNewOffset = (int) (scrollPx - correction);
                        // The first tick runs after 500 ms. Later ticks run every 40 ms until the
                        // target is reached, and then the offset is committed.
                        animateScroll(finalNewOffset, 500);
                        activity.hasUnsavedChanges = true;
                    }
                    else
                        activity.setStepText(getContext().getString(R.string.dialog_fixsync_recdone_text6));
                }
                else
                    activity.setStepText(getContext().getString(R.string.dialog_fixsync_recdone_text6));
            }
            return;
        }
        else {
            if (syncSamples != null) {
                long sum = 0;
                short max = 0;
                for (int i = 0; i < syncSamples.length; i++) {
                    if (Math.abs(syncSamples[i]) > max) {
                        max = (short) Math.abs(syncSamples[i]);
                    }
                    sum = sum + Math.abs(syncSamples[i]);
                }
                long avg = sum / syncSamples.length;

                MetronomeClicker clicker = session.metronome.clicker;
                int delta = (int) (max - avg);
                delta *= .7;
                int limit = max - delta;
                String t = "";
                // Counts samples at or above the threshold. Fifty or more is treated as too noisy
                // to search.
                int peakCount = 0;
                for (int i = 0; i < syncSamples.length; i++) {
                    if (Math.abs(syncSamples[i]) >= limit) {
                        t += " i:" + i;
                        ++peakCount;
                    }
                }
                // Search for a strong transient with next transient at expected spot
                boolean foundMatch = false;
                int firstIndex = 0;
                if (peakCount < 50) {
                    // Example: centerOffset 540 with decimation 4 gives 135 elements between
                    // transients, and the middle check falls at 67.
                    int expectedDelta = centerOffset / decimation;    // Distance to next peak
                    for (int i = 0; i < syncSamples.length; i++) {
                        if (Math.abs(syncSamples[i]) >= limit) {
                            // Stops once fewer than decimation × 300 = 1200 elements remain after
                            // i.
                            if (i + decimation * 300 >= syncSamples.length) {
                                break;    // Sample too close to end
                            }
                            // A candidate is accepted only if samples at i, at i + expectedDelta/2
                            // and at i + expectedDelta all reach limit.
                            boolean confirmNoddly = Math.abs(syncSamples[i + (expectedDelta / 2)]) >= limit;    // Confirm a transient at half the expected distance
                            boolean confirmDelta = confirmNoddly && Math.abs(syncSamples[i + (expectedDelta)]) >= limit;    // Confirm next transient is at expectedDelta
                            if (confirmNoddly && confirmDelta) {
                                // Found it!
                                firstIndex = i;
                                foundMatch = true;
                                break;
                            }
                        }
                    }
                }
                if (foundMatch) {
                    activity.setStepText("Detecting latency ...");
                    // The cast binds before the division. Example: centerOffset 540 gives
                    // (int)(810.0) / 4 = 202, so firstIndex 210 yields a correction of 8.
                    int correction = firstIndex - (int) (centerOffset * 1.5f) / decimation;
                    if (Math.abs(correction) <= 1000) {
                        int finalNewOffset = (int) (scrollPx - correction);
                        animateScroll(finalNewOffset, 500);
                        activity.hasUnsavedChanges = true;
                    }
                    else
                        activity.setStepText(getContext().getString(R.string.dialog_fixsync_recdone_text6));
                }
                else
                    activity.setStepText(getContext().getString(R.string.dialog_fixsync_recdone_text6));
            }
            return;
        }
    }

    // ------------------------------------------------------------------------
    // Touch handling
    // ------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();

        // A press starts a drag and records where the finger was. Later moves are measured from
        // that point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = true;
            touchStartX = x;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                // Truncated to whole pixels before it is compared with the threshold.
                float dx = (int) (x - touchStartX);
                // Pixels covering 10 ms of audio. Example: 441 samples × 0.01224 ≈ 5 px, so
                // smaller finger movements are ignored.
                int min1Sample = (int) (pixelsPerSample * (timeline.sampleRate * 0.01f));
                if (Math.abs(dx) > min1Sample) {
                    touchStartX = x;

                    // The scroll advances in steps. touchStartX resets only when a step is taken,
                    // so slow drags add up until they pass the threshold.
                    scrollPx += dx;
                    clampScroll();
                    offset = (int) (scrollPx / pixelsPerSample);
                    offsetInMS = (int) (offset / (float) timeline.sampleRate * 1000.f);

                    updateOffsetText();
                    if (offsetText != null) offsetText.setText(offsetLabel);
                    invalidate();
                }
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (dragging) {
                // Outside mode 1, releasing a drag writes the sample offset to the record track's
                // engine position, but only when that track has content. In mode 1 it only sets
                // modified.
                if (session.mode != 1) {
                    // Apply offset to record track
                    if (tracks[1].engine3.getLength() > 0) {
                        activity.hasUnsavedChanges = true;

                        offset = (int) (scrollPx / pixelsPerSample);
                        offsetInMS = (int) (offset / (float) timeline.sampleRate * 1000.f);
                        tracks[1].setEnginePosition(offset);
                    }
                } else {
                    modified = true;
                }
            }
            updateOffsetText();
            if (offsetText != null) offsetText.setText(offsetLabel);
            invalidate();
            dragging = false;
        }
        // Consuming every event keeps the move and up events coming to this view after the press.
        return true;
    }

    // ------------------------------------------------------------------------
    // Scrolling
    // ------------------------------------------------------------------------
    final void scrollBy(int direction) {
        int sampleRate = timeline.sampleRate;
        // Moves 5 ms of samples per direction unit, and the compound assignment truncates toward
        // zero. Example at 44100: 0 becomes 220, then 440; in the other direction 0 becomes -220.
        offset += (direction * 0.005f) * sampleRate;
        // Keeps offset within one second of samples either way.
        if (offset > sampleRate) {
            offset = sampleRate;
        } else if (offset < -sampleRate) {
            offset = -sampleRate;
        }
        // Only the label string is rebuilt here, and callers must still copy offsetLabel into
        // offsetText.
        scrollPx = offset * pixelsPerSample;
        updateOffsetText();
        postInvalidate();
    }

    private void clampScroll() {
        // Limits the drag to one second either way, since centerOffset is one second in pixels.
        if (scrollPx < -centerOffset) scrollPx = -centerOffset;
        if (scrollPx > centerOffset) scrollPx = centerOffset;
    }

    public final void applyOffset() {
        commitOffset();
        postInvalidate();
    }

    private void commitOffset() {
        // Marks unsaved changes whenever the record track has content, but writes the engine
        // position only when offset is below lastOffset. lastOffset is zero after setOffset.
        if (tracks[1].engine3.getLength() > 0) {
            activity.hasUnsavedChanges = true;

            if (offset - lastOffset < 0)
                tracks[1].setEnginePosition(offset);
        }
    }

    /**
     * A run of consecutive threshold-reaching elements: start is the first index, and values holds
     * each element's amplitude in order.
     */
    final class SampleRun {
        int start;
        ArrayList<Integer> values;
        SampleRun(int start, int firstValue) {
            this.start = start;
            values = new ArrayList<Integer>();
            values.add(firstValue);
        }
    }

    /**
     * probes2 drops the first run and probes3 the first two, so a run can only be confirmed by
     * runs after the earliest ones. The result is the start index of the first run with partners
     * at window/2 and at window, or -1 if none.
     */
    private static int findLatency(ArrayList<SampleRun> probes, int window) {
        // We suppose that the recorded samples might have shifted a little bit
        // For each probe, look for other probes half a window and a full window later, plus minus the deviation (shift)
        // If found - great! We found the first valid probe - its offset is the final latency

        ArrayList<SampleRun> probes2 = new ArrayList<SampleRun>();
        probes2.addAll(probes);
        probes2.remove(0);
        ArrayList<SampleRun> probes3 = new ArrayList<SampleRun>();
        probes3.addAll(probes);
        probes3.remove(0);
        probes3.remove(0);

        for (SampleRun probe : probes) {
            if (hasMatch(probe, probes2, window / 2) && hasMatch(probe, probes3, window)) {
                return probe.start;
            }
        }

        return -1;
    }

    private static boolean hasMatch(SampleRun targetRun, ArrayList<SampleRun> probes, int window) {
        // Allows up to 6 elements of drift. Example: a run at 100 with window 540 matches a run
        // starting anywhere from 634 to 646.
        int delta = 6;
        for (SampleRun probe : probes) {
            if (targetRun.start + window >= probe.start - delta && targetRun.start + window <= probe.start + delta) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves scrollPx 5 px per tick, the first tick after interval and the rest every 40 ms, and
     * snaps once within 4 px. Example: from 0 to -39 it takes seven steps to -35, then snaps. Only
     * the final tick clamps, recomputes offset and commits.
     */
    private void animateScroll(final int targetPosition, int interval) {
        // Each tick posts at most one successor, so one call drives a single chain of 40 ms steps.
        final Runnable tmpKey = new Runnable() {
            public void run() {
                boolean finished = true;

                if (scrollPx < targetPosition - 4) {
                    scrollPx += 5;
                    invalidate();
                    finished = false;
                    animateScroll(targetPosition, 40);
                }
                else if (scrollPx > targetPosition + 4) {
                    scrollPx -= 5;
                    invalidate();
                    finished = false;
                    animateScroll(targetPosition, 40);
                }
                else
                    scrollPx = targetPosition;

                // Runs only on the tick that snapped to the target, so the offset is recomputed
                // and committed once per animation.
                if (finished) {
                    clampScroll();
                    offset = (int) (scrollPx / pixelsPerSample);
                    offsetInMS = (int) (offset / (float) timeline.sampleRate * 1000.f);
                    updateOffsetText();
                    commitOffset();
                    invalidate();

                    final Runnable tmpKey99 = new Runnable() {
                        public void run() {
                            activity.setStepText(getContext().getString(R.string.dialog_fixsync_recdone_text3new));
                        }
                    };
                    // Shows the next step text 200 ms after the animation settles.
                    postDelayed(tmpKey99, 200);
                }
            }
        };
        postDelayed(tmpKey, interval);
    }

    // ------------------------------------------------------------------------
    // Offset text
    // ------------------------------------------------------------------------
    final void updateOffsetText() {
        // The label shows the negated offset in seconds. BigDecimal.toPlainString avoids the
        // exponent form Float.toString uses for magnitudes below 0.001.
        String result = "" + new BigDecimal(Float.toString((float) -offset / (float) session.settings.sampleRate)).toPlainString();
        String offsetText = "" + result;
        try {
            int index = offsetText.indexOf('.');
            int endIndex = index + 3; // 0.xx
            // Cuts the text to two decimals and pads when only one exists. Example: 0.5 becomes
            // "0.50"; zero offset gives "-0.0", which BigDecimal turns into "0.0" and then "0.00".
            if (index == -1) {
                endIndex = offsetText.length();
            } else if (endIndex > offsetText.length()) {
                offsetText = offsetText + "0";
            }
            offsetText = offsetText.substring(0, endIndex);
        } catch (Exception e) {
            e.printStackTrace();
            offsetText = offsetText.substring(offsetText.length() - 2, offsetText.length());
        }
        // Keeps offsetInMS in step with offset for callers that only refresh the label.
        offsetInMS = (int) (offset / (float) timeline.sampleRate * 1000.f);
        this.offsetLabel = offsetText + "s";
    }

    // ------------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------------
    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn before init has supplied the tracks.
        if (tracks == null) return;

        float left;

        paint.setColor(0xff888888);
        paint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        paint.setAntiAlias(true);

        canvas.save();

        // Baseline
        float cy = viewHeight / 2;
        float cx = viewWidth;
        // The baseline runs 30 dp past the right edge.
        canvas.drawLine(0, cy, cx + 30 * getResources().getDisplayMetrics().density, cy, paint);

        // Reference track waveform
        paint.setColor(selectedColor);
        // Index centerOffset of the reference lands at x = 0, so a transient at 1.5 × centerOffset
        // appears half of centerOffset into the view.
        float x = originX - centerOffset;
        double scaleY = this.scaleY;


        if (this.trackSamples != null) {
            for (int i = 0; i < trackSamples.length; i++) {
                left = x + i;
                // Each element is drawn as a vertical line centered on the baseline, with
                // half-height equal to amplitude × scaleY.
                canvas.drawLine(left, (float) ((viewHeight / 2) - (trackSamples[i] * this.scaleY)),
                        left, (float) ((viewHeight / 2) + (trackSamples[i] * this.scaleY)), paint);
            }
        }

        // Record track
        if (state != 2) {
            // Drawn semi-transparent over the reference and clipped 10 dp from top and bottom. The
            // save and restore around all drawing undo the clip for the next frame.
            paint.setColor(recordedColor);
            paint.setAlpha(180);
            canvas.clipRect(0, 10 * density, viewWidth, viewHeight - 10 * density);
            // Starts from the same -centerOffset origin as the reference, so scrollPx alone gives
            // the visible misalignment.
            x = scrollPx - centerOffset;
            if (this.recordSamples != null) {
                for (int i = 0; i < recordSamples.length; i++) {
                    left = x + i;
                    canvas.drawLine(left, (float) ((viewHeight / 2) - (recordSamples[i] * scaleY)),
                            left, (float) ((viewHeight / 2) + (recordSamples[i] * scaleY)), paint);
                }
            }
        }
        // The cursor line is drawn last, so it sits on top of both waveforms.
        if (session.mode == 1 || session.mode == 2) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            paint.setColor(0xffff0000);
            paint.setAlpha(255);
            canvas.drawLine(cursorX, 1 * density, cursorX, viewHeight - 1 * density, paint);
        }

        canvas.restore();
    }

    /**
     * postInvalidate lets this be called from any thread.
     */
    public void setState(int state) {
        this.state = state;
        postInvalidate();
    }

    /** Set by nothing yet; FixSyncActivity clears it when the cursor returns to the start. */
    public boolean cursorLocked;

    /**
     * Joins the view to the sync screen: the engine's settings and tracks, the offset label, and
     * the step buttons (up steps forward, down steps back, a long press repeats).
     */
    public final void init(FixSyncActivity activity, AudioEngine engine, TextView offsetText, Button upButton, Button downButton, int maxDuration, int stereoOffset) {
        this.activity = activity;
        this.session = engine;
        this.timeline = engine.settings;
        this.tracks = engine.trackArray;
        this.offsetText = offsetText;
        this.forwardButton = upButton;
        this.backButton = downButton;
        this.forwardButton.setOnClickListener(new ForwardClickListener(this));
        this.forwardButton.setOnLongClickListener(new ForwardLongClickListener(this));
        this.backButton.setOnClickListener(new BackClickListener(this));
        this.backButton.setOnLongClickListener(new BackLongClickListener(this));
        // detectLatency derives pixelsPerSample from this length, so it must be set before latency
        // detection runs.
        this.trackLength = maxDuration;
        // Passes the given offset to setOffset, which resets every offset field to zero.
        setOffset(stereoOffset);
    }

    /**
     * Steps the recorded waveform back by 5 ms. In mode 1 it repeats scrollBy's arithmetic and
     * sets modified; in other modes it scrolls and commits to the engine.
     */
    public static final class BackClickListener implements View.OnClickListener {

        final SyncRecordSampleDisplayView view;

        public BackClickListener(SyncRecordSampleDisplayView view) {
            this.view = view;
        }

        @Override
        public final void onClick(View v) {
            if (view.session.mode == 1) {
                int sampleRate = view.timeline.sampleRate;
                view.offset += (-1 * 0.005f) * sampleRate;
                if (view.offset > sampleRate) {
                    view.offset = sampleRate;
                } else if (view.offset < -sampleRate) {
                    view.offset = -sampleRate;
                }
                view.scrollPx = view.offset * view.pixelsPerSample;
                view.updateOffsetText();
                view.postInvalidate();
                view.modified = true;
            } else {
                view.scrollBy(-1);
                // applyOffset writes the engine position only when offset dropped below
                // lastOffset.
                view.applyOffset();
            }
            // The label is refreshed after either branch, because scrollBy only rebuilds
            // offsetLabel.
            view.updateOffsetText();
            if (view.offsetText != null)
                view.offsetText.setText(view.offsetLabel);
        }
    }

    public static final class BackLongClickListener implements View.OnLongClickListener {

        final SyncRecordSampleDisplayView view;

        public boolean onLongClick(View v) {
            // Starts a repeating thread. Returning false leaves the long press unconsumed, so the
            // click listener also runs on release, stepping once more and refreshing the label.
            new ScrollRepeatThread(view, view.backButton, -1).start();
            return false;
        }

        public BackLongClickListener(SyncRecordSampleDisplayView view) {
            this.view = view;
        }
    }

    public static final class ForwardClickListener implements View.OnClickListener {

        final SyncRecordSampleDisplayView view;

        public ForwardClickListener(SyncRecordSampleDisplayView view) {
            this.view = view;
        }

        @Override
        public final void onClick(View v) {
            if (view.session.mode == 1) {
                int sampleRate = view.timeline.sampleRate;
                view.offset += (1 * 0.005f) * sampleRate;
                if (view.offset > sampleRate) {
                    view.offset = sampleRate;
                } else if (view.offset < -sampleRate) {
                    view.offset = -sampleRate;
                }
                view.scrollPx = view.offset * view.pixelsPerSample;
                view.updateOffsetText();
                view.postInvalidate();
                view.modified = true;
            } else {
                view.scrollBy(1);
                view.applyOffset();
            }
            view.updateOffsetText();
            if (view.offsetText != null)
                view.offsetText.setText(view.offsetLabel);
        }
    }

    public static final class ForwardLongClickListener implements View.OnLongClickListener {

        final SyncRecordSampleDisplayView view;

        public ForwardLongClickListener(SyncRecordSampleDisplayView view) {
            this.view = view;
        }

        @Override
        public final boolean onLongClick(View v) {
            // Same as the back button, with a step of +1.
            new ScrollRepeatThread(view, view.forwardButton, 1).start();
            return false;
        }
    }

    /**
     * Repeats scrollBy on a background thread for as long as its button stays pressed.
     */
    static final class ScrollRepeatThread extends Thread {

        final SyncRecordSampleDisplayView view;
        final Button button;
        final int step;

        ScrollRepeatThread(SyncRecordSampleDisplayView view, Button button, int step) {
            this.view = view;
            this.button = button;
            this.step = step;
        }

        @Override
        public final void run() {
            long nextScroll = 0L;
            // Busy-polls the button's pressed state with no sleep.
            for (; button.isPressed(); ) {
                long now = System.currentTimeMillis();
                // nextScroll starts at zero, so the first step happens at once and later ones at
                // most every 11 ms. At 5 ms per step, that is roughly 0.45 s of offset per second
                // held.
                if (now > nextScroll + 10L) {
                    nextScroll = System.currentTimeMillis();
                    view.scrollBy(step);
                }
            }
            // After release, outside mode 1 the final offset goes to the engine. In mode 1 it only
            // sets modified.
            if (view.session.mode != 1)
                view.applyOffset();
            else
                view.modified = true;
        }
    }
}
