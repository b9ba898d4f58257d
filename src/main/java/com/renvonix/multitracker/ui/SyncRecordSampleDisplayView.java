/*
 * Shows a reference waveform from tracks[0] and a recorded waveform from tracks[1], and lets the
 * user shift the recording in time so the two line up. onSizeChanged stores the view size.
 * detectLatency then derives the pixel scale, loads the per-pixel peak arrays, and may schedule an
 * automatic shift. Dragging and the step helpers change scrollPx and sampleOffset, which are kept
 * in step through pxPerSample. The offset is written to tracks[1] unless recordMode is 1, where
 * offsetChanged is only flagged. tracks, settings, timing and activity must be assigned before
 * detectLatency, onDraw or touch handling run.
 */
package com.renvonix.multitracker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.audio.AudioSettings;
import com.renvonix.multitracker.audio.Track;
import com.renvonix.multitracker.audio.TrackMixer;
import com.renvonix.multitracker.sync.FixSyncActivity;

import java.math.BigDecimal;

public class SyncRecordSampleDisplayView extends ImageView {
    private short[] selectedPeaks;
    private Paint paint = new Paint();
    public Track[] tracks;
    private short[] recordedPeaks;
    private int selectedColor;
    /**
     * Horizontal pixel position of the record-position line, drawn only when recordMode is 1 or 2.
     */
    public float cursorX;
    /**
     * Derived in detectLatency from the view width and the sample count minus two seconds; it
     * converts between sample offsets and scroll pixels.
     */
    public float pxPerSample;
    private int recordedColor;
    /**
     * One second of audio in pixels; it bounds scrolling to plus or minus one second and sets the
     * left shift of both waveforms.
     */
    private int oneSecondPx;
    private double waveScale;
    private float viewWidth;
    private float viewHeight;
    private float density;
    private float scrollOffset;
    private boolean peaksLoaded;
    public long visibleSamples;
    public int sampleCount;
    public int paddingPx;
    /**
     * When set to 2, onDraw skips the recorded waveform.
     */
    private int stateFlag;
    public void setState(int state){
        stateFlag = state;

        postInvalidate();
    }
    public TrackMixer settings;
    public AudioSettings timing;
    public FixSyncActivity activity;
    private boolean touching;
    private float touchDownX;
    public long lastUpdateTime;
    public long lastSampleTime;
    public int position;
    String offsetText;
    private int lastOffset;       // Last changed offset
    /**
     * Pixel shift of the recorded waveform; it equals sampleOffset times pxPerSample after a
     * nudge.
     */
    float scrollPx;        // Used for scrolling the SampleDisplay
    int offsetInMs;
    /**
     * Shift of the recorded track in samples; nudgeOffset keeps it within plus or minus one second
     * (sampleRate).
     */
    int sampleOffset;
    public Button recordButton;
    public Button playButton;
    public boolean offsetChanged;
    public TextView offsetLabel;

    public SyncRecordSampleDisplayView(Context context)    {
        super(context);
        paddingPx = 20;
    }

    public SyncRecordSampleDisplayView(Context context, AttributeSet attrs)    {
        super(context, attrs);
        paint = new Paint();
        paddingPx = 20;
        this.selectedColor = context.getResources().getColor(R.color.waveform_selected);
        this.recordedColor = context.getResources().getColor(R.color.waveform_recorded);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Each step moves the offset by 5 ms of samples, so at 44100 Hz, 2 steps add 441 samples. The
     * result is clamped to one second either way, and the pixel scroll and label text are
     * re-derived.
     */
    final void nudgeOffset(int steps) {
        int rate = this.timing.sampleRate;
        this.sampleOffset = ((int)(this.sampleOffset + steps * 0.005F * rate));
        if (this.sampleOffset > rate) {
            this.sampleOffset = rate;
        } else if (this.sampleOffset < -rate) {
            this.sampleOffset = (-rate);
        }
        this.scrollPx = (this.sampleOffset * this.pxPerSample);
        updateOffsetText();
        postInvalidate();
    }

    /**
     * Posts a NudgeRunnable for the given step count after delayMs on the view's UI queue.
     */
    final void scheduleNudge(int steps, int delayMs)  {
        postDelayed(new NudgeRunnable(this, steps), delayMs);
    }

    // While recording, only mark the offset as changed; otherwise apply it to the track right away
    static void stepOffset(SyncRecordSampleDisplayView view, int steps) {
        if (view.settings.recordMode == 1) {
            view.nudgeOffset(steps);
            view.offsetChanged = true;
        } else {
            view.nudgeOffset(steps);
            view.applyOffset();
        }
    }

    /**
     * Starts a RepeatThread for the button with the given step count.
     */
    static void startRepeat(SyncRecordSampleDisplayView view, Button button, int steps) {
        new RepeatThread(view, button, steps).start();
    }

    /**
     * Keeps the recorded waveform within one second of scroll in either direction, matching the
     * sample clamp in nudgeOffset.
     */
    final void clampScroll()  {
        if (this.scrollPx < -this.oneSecondPx) {
            this.scrollPx = (-this.oneSecondPx);
        }
        if (this.scrollPx > this.oneSecondPx) {
            this.scrollPx = this.oneSecondPx;
        }
    }

    static void scheduleStep(SyncRecordSampleDisplayView view, int steps) {
        view.scheduleNudge(steps, 40);
    }

    /**
     * Writes the offset to the recorded track and marks it applied, but only once the track holds
     * recorded samples.
     */
    final void commitOffset() {
        if (tracks[1].recordedLength > 0L) {
            this.activity.offsetApplied = true;
            this.tracks[1].setSampleOffset(this.sampleOffset);
        }
    }

    /**
     * The label shows the negated offset in seconds with two decimals. For example, sampleOffset
     * -441 at 44100 Hz gives "0.01", and "0.1" is padded to "0.10". If parsing throws, the label
     * falls back to the last two characters.
     */
    final void updateOffsetText() {
        // BigDecimal.toPlainString avoids the exponent form that Float.toString can produce for
        // small values.
        String str = "" + new BigDecimal(Float.toString((float)-this.sampleOffset / this.settings.audioSettings.sampleRate)).toPlainString();
        try {
            int dot = str.indexOf('.');
            int end = dot + 3; // with only 2 digits
            if (dot == -1) {
                end = str.length();
            }
            else if (end > str.length()) {
                // if less than 2 digits are present
                str = str + "0";
            }
            str = str.substring(0, end);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            str = str.substring(str.length() - 2, str.length());
        }
        // Unlike the label, the millisecond value keeps the offset's own sign.
        this.offsetInMs = (int)((float)this.sampleOffset / this.timing.sampleRate*1000);
        this.offsetText = (str + "s");
    }

    static boolean markOffsetChanged(SyncRecordSampleDisplayView view) {
        view.offsetChanged = true;
        return true;
    }

    /**
     * Shifts the recorded waveform by 5 pixels without touching sampleOffset.
     */
    static float increaseScroll(SyncRecordSampleDisplayView view) {
        return view.scrollPx += 5.0F;
    }

    static float decreaseScroll(SyncRecordSampleDisplayView view) {
        return view.scrollPx -= 5.0F;
    }

    /**
     * Needs a measured size, so it re-posts itself via LatencyRetryRunnable every 100 ms until
     * onSizeChanged has run.
     */
    public final void detectLatency() {
        if ((this.viewWidth <= 0) || (this.viewHeight <= 0)) {
            postDelayed(new LatencyRetryRunnable(this), 100L);
        } else {
            // Compute how many pixels there are per sample, leaving two seconds of samples out of the width
            this.pxPerSample = (this.viewWidth / (this.sampleCount - this.settings.audioSettings.sampleRate * 2));
            // Compute how many pixels represent 1 second of audio
            this.oneSecondPx = ((int)(this.settings.audioSettings.sampleRate * this.pxPerSample));
            // Compute the vertical scale used to render waveforms
            this.waveScale = (this.viewHeight / 2.0F / 32767.0F);
            // The reference peaks are loaded only the first time; the recorded peaks are reloaded
            // on each call.
            if (!this.peaksLoaded) {
                this.selectedPeaks = tracks[0].loadPeaks(this.sampleCount, this, this.oneSecondPx);
            }
            this.recordedPeaks = tracks[1].loadPeaks(this.sampleCount, this, this.oneSecondPx);
            this.peaksLoaded = true;
            // Scroll is reset to zero here, so the automatic shift below starts from an unshifted
            // view.
            this.scrollPx = 0;
            this.scrollOffset = 0;
            this.visibleSamples = this.sampleCount - this.settings.audioSettings.sampleRate * 2;
            postInvalidate();
            if (this.recordedPeaks != null) {
                int max = 0;
                long avg = 0L;
                for (int pos = 0; pos < this.recordedPeaks.length; pos++) {
                    if (Math.abs(this.recordedPeaks[pos]) > max) {
                        max = (short) Math.abs(this.recordedPeaks[pos]);
                    }
                    avg += Math.abs(this.recordedPeaks[pos]);
                }
                avg = avg / this.recordedPeaks.length;
                if (activity.debugLogging) Log.d("J4T", "max:" + max + " avg:" + avg + " buffer.length:" + this.recordedPeaks.length + " halfsecnd:22100 onesecondinpx:" + this.oneSecondPx);
                // The limit sits 30% of the way from the average up to the maximum. With max 10000
                // and avg 1000, the limit is 3700.
                int limit = max - (int) ((int)(max - avg) * 0.7);
                int i = 0;
                String info = "";
                // Count the values that are above the limit
                for (int pos = 0; pos < this.recordedPeaks.length; pos++) {
                    if (Math.abs(this.recordedPeaks[pos]) >= limit) {
                        info += " i:" + (pos);
                        i++;
                    }
                }
                if (activity.debugLogging) Log.d("J4T", "limit:" + limit + " nrabovelimit:" + i + " positipns:" + info);

                // Only search for a start when fewer than 50 values are above the limit
                boolean found = false;
                int foundpos = 0;
                // Fifty or more loud entries are treated as too noisy to pick a start, so no
                // automatic shift is tried.
                if (i < 50) {
                    for (int pos = 0; pos < this.recordedPeaks.length; pos++) {
                        if (Math.abs(this.recordedPeaks[pos]) >= limit) {
                            // A candidate also needs room for the checks at half a second and one
                            // second ahead, so the scan stops within max(300, oneSecondPx) entries
                            // of the end.
                            if (pos + Math.max(300, this.oneSecondPx) >= this.recordedPeaks.length) // Ignore signals in the last 300 samples or last second
                                break;

                            // Found a sample that is larger than limit.  Now check if the later values are also higher than the limit
                            if (activity.debugLogging) Log.d("J4T", " checkPeaksFromPos at:" + pos);

                            boolean result = false;
                            if (Math.abs(this.recordedPeaks[(this.oneSecondPx/2) + pos]) >= limit) // signal is high after 1/2 second
                                result = Math.abs(this.recordedPeaks[this.oneSecondPx + pos]) >= limit;

                            if (!result) Math.abs(this.recordedPeaks[pos + 150]);

                            found = result;
                            foundpos = pos;

                            // If the signal is still above the limit after half a second and after one second, it is assumed to be the audio signal
                            if (found)
                                break;
                        }
                    }
                }
                else found = false;
                if (found) { // foundpos is a position in the currently shown samples, so relative to scrollPx
                    activity.showStatus("Detecting latency ...");
                    if (activity.debugLogging) Log.d("J4T", " found start at:" + foundpos);
                    // The distance is measured from the point 1.5 seconds into the peaks, taken as
                    // where the signal should start.
                    i = foundpos - (int)(this.oneSecondPx*1.5f);
                    // Only corrections of at most 100 pixels are applied; larger ones count as not
                    // found. Example: oneSecondPx 200 at 44100 Hz and foundpos 310 give i = 10.
                    // That is 2205 samples, or 10 steps of 220.5, so -10 steps are scheduled after
                    // 500 ms.
                    if (Math.abs(i) <= 100.0f) {
                        scheduleNudge(Math.round((-i+this.scrollPx) / this.pxPerSample / (0.005F * this.timing.sampleRate)), 500);

                        activity.offsetApplied = true;
                    }
                    else found = false;
                }
                if (!found) // display status only if no automatic adjustment should be called.
                    activity.showStatus(getContext().getString(R.string.dialog_fixsync_recdone_text6));
            }
        }
    }

    /**
     * Commits the current sampleOffset to the recorded track and redraws.
     */
    public final void applyOffset() {
        commitOffset();
        postInvalidate();
    }

    public int getOffsetInMS()  {
        return this.offsetInMs;
    }

    @Override
    public void onDraw(Canvas canvas)  {
        // Nothing is drawn until tracks are assigned.
        if (this.tracks == null) return;

        this.paint.setColor(-7829368);
        this.paint.setStrokeWidth(1.0F * getResources().getDisplayMetrics().density);
        this.paint.setAntiAlias(true);
        canvas.save();
        float centerY = this.viewHeight/2;
        float width = this.viewWidth;
        canvas.drawLine(0.0F, centerY, width+30*getResources().getDisplayMetrics().density, centerY, this.paint);
        // Render selected waveform
        this.paint.setColor(this.selectedColor);
        // Each peak entry is one pixel column, and the waveform starts one second left of the view
        // edge, offset by scrollOffset.
        float centerOffset = this.scrollOffset - this.oneSecondPx;
        double scale = this.waveScale;
        if (this.selectedPeaks != null) {
            for (int i = 0; i < this.selectedPeaks.length; i++)
                canvas.drawLine(centerOffset + i, (float)(this.viewHeight / 2.0F - this.selectedPeaks[i] * scale), centerOffset + i, (float)(this.viewHeight / 2.0F + this.selectedPeaks[i] * scale), this.paint);
        }

        // Render recorded part of waveform
        if (this.stateFlag != 2) {
            this.paint.setColor(this.recordedColor);
            this.paint.setAlpha(180);
            // The clip keeps the recorded waveform 10 dp away from the top and bottom edges.
            // canvas.restore below removes the clip before the next frame.
            canvas.clipRect(0.0F, 10 * this.density, this.viewWidth, this.viewHeight - 10 * this.density);
            // The recorded waveform uses scrollPx, so dragging moves only this waveform against
            // the fixed reference.
            centerOffset = this.scrollPx -  this.oneSecondPx;
            if (this.recordedPeaks != null) {
                for (int i = 0; i < this.recordedPeaks.length; i++)
                    canvas.drawLine(centerOffset + i, (float)(centerY - this.recordedPeaks[i] * scale), centerOffset + i, (float)(centerY + this.recordedPeaks[i] * scale), this.paint);
            }
        }

        // Render the current record position
        if ((this.settings.recordMode == 1) || (this.settings.recordMode == 2)) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(2.0F * getResources().getDisplayMetrics().density);
            this.paint.setColor(-65536);
            this.paint.setAlpha(255);
            canvas.drawLine(this.cursorX, 1.0F * this.density, this.cursorX, this.viewHeight - 1.0F * this.density, this.paint);
        }
        canvas.restore();
    }

    /**
     * Stores the size that detectLatency waits for before computing the scale.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        // Recording the down position starts a drag; each accepted move resets it, so deltas are
        // measured per step.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            this.touching = true;
            this.touchDownX = x;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (this.touching)
            {
                int delta = (int)(x - this.touchDownX);
                // A move counts only past 10 ms of audio in pixels. With pxPerSample 200/44100,
                // that is 441 samples, or 2 pixels.
                int limit = (int)(this.pxPerSample * (0.01F * this.timing.sampleRate));
                if (Math.abs(delta) > limit)
                {
                    this.touchDownX = x;
                    this.scrollPx = (delta + this.scrollPx);
                    // sampleOffset is derived from the drag position here; during recording it is
                    // not written to the track.
                    this.sampleOffset = (int)(this.scrollPx / this.pxPerSample);
                    this.offsetInMs = (int)((float)this.sampleOffset / this.timing.sampleRate*1000);
                    clampScroll();
                    updateOffsetText();
                    if (this.offsetLabel != null) this.offsetLabel.setText(this.offsetText);
                    invalidate();
                    return true;
                }
            }
        }
        else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
        {
            // Releasing a drag in recordMode 1 only flags offsetChanged. In any other mode the
            // offset is written to tracks[1] once it has recorded samples.
            if (this.touching)
                if (this.settings.recordMode != 1) {
                    if (this.tracks[1].recordedLength > 0L) {
                        this.activity.offsetApplied = true;
                        this.sampleOffset = (int)(this.scrollPx / this.pxPerSample);
                        this.offsetInMs = (int)((float)this.sampleOffset / this.timing.sampleRate * 1000);
                        this.tracks[1].setSampleOffset(this.sampleOffset);
                    }
                }
                else {
                    this.offsetChanged = true;
                }

            // The label is refreshed on every up or cancel, even without a preceding drag.
            updateOffsetText();
            if (this.offsetLabel != null) this.offsetLabel.setText(this.offsetText);
            invalidate();
            this.touching = false;
        }
        // Returning true for every event keeps the move and up events of the gesture coming to
        // this view.
        return true;
    }

    /**
     * The argument is not read; the offsets are zeroed and the label text is refreshed.
     */
    public void setOffset(int offset)   {
        this.offsetInMs = 0;
        this.sampleOffset = 0;
        lastOffset = sampleOffset;
        updateOffsetText();
        if (this.offsetLabel != null) this.offsetLabel.setText(this.offsetText);
    }
}
