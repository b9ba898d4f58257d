/*
 * Shows an audio track for editing: it draws the waveform, selection markers, playhead, loop
 * region and time and beat rulers, and turns touches into marker drags, scrubbing and grid-snapped
 * seeks. Horizontal position is held in scrollPosition, in view pixels; dividing it by
 * samplesPerPixel gives the frame passed to EditWindow, and multiplying a time by samplesPerPixel
 * turns it back into pixels. onSizeChanged must run first: it lays out the helpers, allocates the
 * waveform bitmaps and only then calls resumeEditing. Each touch goes down, move, then up or
 * cancel. Touch-down picks one drag target. Each move feeds that target or scrolls the view.
 * Touch-up snaps the result to the beat grid or time code, commits it and clears every drag flag.
 */
package com.renvonix.multitracker.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.Track2;

public class EditView extends ImageView {
    private float lastTouchX;
    protected EditWindow editWindow;
    protected Paint paint;
    protected float viewWidth;
    protected float viewHeight;
    protected float handleRadius;
    double pixelScale;
    float scrollPosition;
    float lastDrawPos = -1.0f;
    PlayheadHandle leftMarker;
    DragHandle rightMarker;
    RegionMarker playhead;
    TimeCursor sliderHandle;
    LoopRegion rangeHandle;
    TimeRuler timeCodeRuler;
    public float scrollOffset;
    public float trailingOffset;
    protected int borderColor;
    /**
     * Default colours hold only until initialize replaces all four with the track1..track4
     * resource colours.
     */
    protected int[] trackColors = new int[]{Color.argb(255, 0, 174, 124), Color.argb(255, 0, 109, 198), Color.argb(255, 80, 33, 209), Color.argb(255, 0, 174, 124)};
    protected int[] scratchColors = new int[4];
    WaveformRenderer waveformRenderer;
    protected BeatRuler timeRuler;
    protected int topOffset;
    protected int bottomOffset;
    protected BeatGrid gridLayout;
    /**
     * slopDp is scaled by density into slopPx on each touch-down. For a marker or slider touch,
     * slopPx is capped at maxSlopPx.
     */
    int slopDp = 5;
    int slopPx;
    /**
     * A second touch-down within this many milliseconds of the last recorded one counts as a tap
     * and goes to handleTap, provided the zoom is sufficient.
     */
    int longPressMs = 300;
    long lastTapTime;
    boolean wasHandleScrolling;
    float density;
    /**
     * Minimum gap between invalidate calls while a finger moves, so redraws come at most once per
     * 50 ms.
     */
    protected int invalidateIntervalMs = 50;
    long lastInvalidateTime;
    float maxSlopPx;
    private int pasteBase;
    private int pasteAnchor;
    float nudgeStep;
    float samplesPerPixel;
    private int pasteOffset;

    /**
     * Builds the view without any helpers. onSizeChanged and onDraw do nothing until setEditWindow
     * supplies an EditWindow and runs initialize.
     */
    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditView(Context context, EditWindow editWindow) {
        super(context);
        initialize(context, editWindow);
    }

    public void setEditWindow(EditWindow mw) {
        this.editWindow = mw;
        initialize(getContext(), mw);
    }

    /**
     * Creates every helper around the same view and EditWindow, so it must run before any layout,
     * drawing or touch handling.
     */
    private void initialize(Context context, EditWindow mw) {
        this.editWindow = mw;
        setBackgroundColor(ContextCompat.getColor(context, R.color.black));
        this.density = getResources().getDisplayMetrics().density;
        this.leftMarker = new PlayheadHandle(ContextCompat.getDrawable(getContext(), R.drawable.marker_left), this, this.editWindow);
        this.rightMarker = new DragHandle(ContextCompat.getDrawable(getContext(), R.drawable.marker_right), this, this.editWindow);
        // The two selection markers point at each other as partners.
        this.leftMarker.partner = this.rightMarker;
        this.rightMarker.partner = this.leftMarker;
        this.playhead = new RegionMarker(this, this.editWindow);
        this.sliderHandle = new TimeCursor(ContextCompat.getDrawable(getContext(), R.drawable.marker_left), this, this.editWindow);
        this.rangeHandle = new LoopRegion(this, this.editWindow);
        this.timeCodeRuler = new TimeRuler(this, this.editWindow);
        // Construction order matters: the beat grid takes the time-code ruler, the beat ruler
        // takes the grid, and the waveform renderer takes all three.
        this.gridLayout = new BeatGrid(this, this.editWindow, this.timeCodeRuler);
        this.timeRuler = new BeatRuler(this, this.editWindow, this.gridLayout);
        this.waveformRenderer = new WaveformRenderer(this, this.editWindow, this.gridLayout, this.timeRuler, this.timeCodeRuler);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        setKeepScreenOn(true);
        this.touchScroller = new TimeDisplay(this);
        int[] colorIds = new int[]{R.color.track1, R.color.track2, R.color.track3, R.color.track4};
        for (int i = 0; i < this.trackColors.length; i++) {
            this.trackColors[i] = ContextCompat.getColor(context, colorIds[i]);
        }
    }

    @Override
    public void onSizeChanged(int width, int height, int w, int h) {
        super.onSizeChanged(width, height, w, h);
        if (this.editWindow != null) {
            this.viewWidth = (float) width;
            this.viewHeight = (float) height;
            // markerRadius is half of 28 dp and sets the height of the top and bottom bands.
            // Example at density 2: radius 28 px. With a 400 px view, pixelScale = (400 - (4 +
            // 56)) / 2 / 32767 ≈ 0.0052.
            this.markerRadius = (this.density * 28.0f) / 2.0f;
            // Scale that maps a 16-bit sample amplitude to half of the waveform area
            this.pixelScale = (this.viewHeight - (this.density * 2.0f + this.markerRadius * 2.0f)) / 2.0f / 32767.0f;
            this.leftMarker.layout(this.markerRadius);
            this.rightMarker.layout(this.markerRadius);
            this.playhead.layout(0.0f);
            this.rangeHandle.layout(0.0f);
            this.sliderHandle.layout(0.0f);
            TimeRuler ruler = this.timeCodeRuler;
            // The time-code ruler's text sits in the top band. Its baseline is raised by half the
            // measured text height (integer division) from the band's bottom edge. The + 0.5f
            // rounds the scaled text size and stroke width to the nearest pixel.
            float bandHeight = ruler.textY = this.markerRadius;
            ruler.textPaint.setTextSize(ruler.view.getResources().getDisplayMetrics().density * 11.0f + 0.5f);
            int textHeight = ViewUtils.measureTextHeight("TIME", ruler.textPaint);
            ruler.clipLeft = ViewUtils.measureTextWidth("TIME", ruler.textPaint);
            ruler.baseY = bandHeight - textHeight / 2;
            // The ruler's tickCount is the view width plus the width of a "00:00" label, truncated
            // to int.
            ruler.tickCount = (int) (ruler.view.getWidth() + ruler.textPaint.measureText("00:00"));
            ruler.linePaint.setStrokeWidth(ruler.view.getResources().getDisplayMetrics().density * 2.0f + 0.5f);
            this.timeRuler.updateScroll(this.markerRadius);
            this.gridLayout.gridHeight = (int) (this.viewHeight - this.gridLayout.view.markerRadius);
            this.borderColor = ContextCompat.getColor(getContext(), R.color.edit_borders);
            this.accentColor = ContextCompat.getColor(getContext(), R.color.computergreen);
            // onDraw paints the top and bottom bands with edgeColor, which starts out equal to the
            // border colour.
            this.edgeColor = this.borderColor;
            // Bitmaps are allocated before resumeEditing so that editing restarts with a canvas
            // matching the new size.
            setCanvasSize(this.viewWidth, this.viewHeight);
            this.editWindow.resumeEditing();
        }
    }

    /**
     * fixedEnd is half the width, the x at which the slider stops and the content starts to
     * scroll. It turns autoScroll back on. It then allocates three view-sized RGB_565 bitmaps (2
     * bytes per pixel, no alpha), each with its own Canvas; at 1080 x 400 that is 864,000 bytes
     * apiece.
     */
    public void setCanvasSize(float w, float h) {
        int i = (int) w;
        this.editWindow.fixedEnd = i / 2;
        this.editWindow.autoScroll = true;
        WaveformRenderer wr = this.waveformRenderer;
        int h2 = (int) h;
        wr.waveBitmap = Bitmap.createBitmap(i, h2, Bitmap.Config.RGB_565);
        wr.scrollBitmap = Bitmap.createBitmap(i, h2, Bitmap.Config.RGB_565);
        wr.spareBitmap = Bitmap.createBitmap(i, h2, Bitmap.Config.RGB_565);
        wr.scrollCanvas = new Canvas(wr.waveBitmap);
        wr.screenCanvas = new Canvas(wr.scrollBitmap);
        wr.backCanvas = new Canvas(wr.spareBitmap);
    }

    /**
     * Example with viewHeight 400 and markerRadius 28: markerSpace 84, h 316, topOffset 200 - 158
     * = 42, bottomOffset 79. handleRadius is fixed at 3 dp.
     */
    public final void layoutSizes() {
        int markerSpace = (int) (this.markerRadius * 3.0f);
        int h = (int) (this.viewHeight - 0.0f - markerSpace);
        this.topOffset = (int) (this.viewHeight / 2.0f - h / 2);
        this.bottomOffset = h / 4;
        this.handleRadius = this.density * 3.0f;
    }

    /**
     * Recomputes grid spacing first, then measures the glyph "4" so that beat labels can be
     * centred. labelOffset is half the glyph width corrected by its left bearing; charWidth is
     * half the width, truncated.
     */
    public final void resetMarkers() {
        this.gridLayout.computeSpacing();
        BeatRuler beatRuler = this.timeRuler;
        beatRuler.labelBuffer = new char[12];
        Rect bounds = new Rect();
        beatRuler.paint.getTextBounds("4", 0, 1, bounds);
        beatRuler.labelOffset = bounds.width() / 2.0f - bounds.left;
        beatRuler.charWidth = bounds.width() / 2;
        beatRuler.paint.setTextAlign(Paint.Align.LEFT);
        this.leftMarker.update();
        this.rightMarker.update();
    }

    int edgeColor;
    int accentColor;
    public TimeDisplay touchScroller;
    private boolean touchMoved;
    float startPosition;
    float markerRadius;
    float startMarkerPos;

    /**
     * This has a side effect: the converted x is also stored in scrollPosition, so calling it
     * moves the view's current position.
     */
    public float timeToX(long time) {
        this.scrollPosition = ((float) time) * this.samplesPerPixel;
        return this.scrollPosition;
    }

    /**
     * Codes 1 and -1 move the left marker by one nudgeStep, 2 and -2 the right marker, 10 jogs the
     * playhead forward and 11 back. Any other value does nothing.
     */
    public final void nudgeSelection(int deltaDirection) {
        if (deltaDirection == 1) {
            this.leftMarker.snapScroll(this.nudgeStep);
        } else if (deltaDirection == -1) {
            this.leftMarker.snapScroll(-this.nudgeStep);
        } else if (deltaDirection == 2) {
            this.rightMarker.snapScroll(this.nudgeStep);
        } else if (deltaDirection == -2) {
            this.rightMarker.snapScroll(-this.nudgeStep);
        } else if (deltaDirection == 10) {
            // The jog step starts as one grid step converted to pixels. In edit mode 0 it is
            // instead a time-code step: tickMs times nudgeStep when pasting is possible, otherwise
            // the smallest label step times nudgeStep.
            double jogStep = getGridBarDisplayLenInSamples() * this.samplesPerPixel;
            if (this.editWindow.getEditMode() == 0) {
                if (this.editWindow.canPaste()) {
                    jogStep = getTimeCodeIntervalInMs() * this.nudgeStep;
                } else {
                    jogStep = getTimeCodeSmallestStep() * this.nudgeStep;
                }
            } else if (!this.editWindow.canPaste()) {
                // A beat-grid step wider than a quarter of the view is cut to 1/32. Example: on a
                // 1000 px view a 400 px step becomes 12.5 px.
                if (jogStep > ((double) this.viewWidth) / 4.0d) {
                    jogStep /= 32.0d;
                }
            }
            this.playhead.scrollBy((float) jogStep);
            // After the move, the playhead snaps forward and scrollPosition follows it. The beat
            // is recomputed and the renderer is marked for reset so that the next frame redraws
            // the waveform unshifted.
            this.playhead.snapEnd(this.editWindow.canPaste());
            this.scrollPosition = this.playhead.position;
            this.editWindow.computePlayheadBeat();
            this.waveformRenderer.reset = true;
        } else if (deltaDirection == 11) {
            // Mirrors code 10 with the same step rules, but moves backward and snaps to the start.
            double delta = getGridBarDisplayLenInSamples() * this.samplesPerPixel;
            if (this.editWindow.getEditMode() == 0) {
                if (this.editWindow.canPaste()) {
                    delta = getTimeCodeIntervalInMs() * this.nudgeStep;
                } else {
                    delta = getTimeCodeSmallestStep() * this.nudgeStep;
                }
            } else if (!this.editWindow.canPaste()) {
                if (delta > ((double) this.viewWidth) / 4.0d) {
                    delta /= 32.0d;
                }
            }
            this.playhead.scrollBy((float) (-delta));
            this.playhead.snapStart(this.editWindow.canPaste());
            this.scrollPosition = this.playhead.position;
            this.editWindow.computePlayheadBeat();
            this.waveformRenderer.reset = true;
        }
    }

    /**
     * In autoScroll mode the content scrolls by however far the position is past fixedEnd; a
     * position short of fixedEnd shifts the content right instead. Example with fixedEnd 540:
     * position 700 gives scrollOffset 160 and trailingOffset 0, while position 300 gives
     * scrollOffset 0 and trailingOffset 240.
     */
    protected final void updateScrollOffsets() {
        float sliderPosition = this.scrollPosition;
        this.scrollOffset = sliderPosition > ((float) this.editWindow.fixedEnd) ? sliderPosition - ((float) this.editWindow.fixedEnd) : 0.0f;
        this.trailingOffset = this.scrollOffset == 0.0f ? ((float) this.editWindow.fixedEnd) - sliderPosition : 0.0f;
        // Without autoScroll there is no right shift. The slider handle itself travels up to
        // fixedEnd, and only the excess beyond it scrolls the content.
        if (!this.editWindow.autoScroll) {
            this.trailingOffset = 0.0f;
            if (sliderPosition < ((float) this.editWindow.fixedEnd)) {
                this.sliderHandle.position = sliderPosition;
                this.scrollOffset = 0.0f;
            } else {
                this.sliderHandle.position = (float) this.editWindow.fixedEnd;
                this.scrollOffset = sliderPosition - ((float) this.editWindow.fixedEnd);
            }
        }
        // Truncating to a whole pixel keeps the renderer's position and its per-frame shift in
        // whole-pixel steps.
        this.scrollOffset = (float) ((int) this.scrollOffset);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.editWindow != null) {
            // Bands of height markerRadius are filled at the top and bottom, and the labels are
            // drawn over them before any clipping.
            this.paint.setColor(this.edgeColor);
            canvas.drawRect(0.0f, 0.0f, this.viewWidth, this.markerRadius, this.paint);
            canvas.drawRect(0.0f, this.viewHeight - this.markerRadius, this.viewWidth, this.viewHeight, this.paint);
            this.timeRuler.drawLabel(canvas);
            this.timeCodeRuler.drawTitle(canvas);
            updateScrollOffsets();
            this.lastDrawPos = this.scrollOffset;
            canvas.save();
            // The waveform and markers are clipped to the area between the two bands.
            canvas.clipRect(0.0f, this.markerRadius, this.viewWidth, this.viewHeight - this.markerRadius);
            try {
                canvas.save();
                canvas.translate(this.trailingOffset, 0.0f);
                WaveformRenderer wr = this.waveformRenderer;
                float position;
                short[] peaks;
                float sampleScale;
                float sampleShift;
                if (wr.ready) {
                    // With no peak data the waveform step is skipped, but the markers are still
                    // drawn.
                    peaks = wr.track.track.peakBuffer;
                    if (peaks == null) {
                        wr.scrolling = false;
                    } else {
                        // scrollX keeps the offset from the previous frame and scrollY takes the
                        // current one, so position - scrollX is the scroll since the last draw.
                        wr.scrollX = wr.scrollY;
                        wr.scrollY = wr.view.scrollOffset;
                        position = wr.view.scrollOffset;
                        // For a nonzero width this reduces to 1 / maxSlopPx.
                        sampleScale = (((float) wr.view.getWidth()) / wr.view.maxSlopPx) / ((float) wr.view.getWidth());
                        if (!wr.scrolling) {
                            wr.scrolling = true;
                            if (!wr.active) {
                                wr.pendingRedraw = true;
                                wr.active = true;
                                wr.reset = true;
                                wr.selectedPaint.setDither(true);
                                wr.selectedPaint.setStrokeWidth((1.0f * wr.view.density) + 0.5f);
                                // On first activation lastPosition is put a full width behind, so
                                // the movement check below sees at least a pixel of change and
                                // starts a render.
                                wr.lastPosition = position - ((float) wr.view.getWidth());
                                wr.scrollX = wr.lastPosition;
                            }
                            // Re-render the waveform in the background when the view moved or playback runs
                            if (Math.abs(position - wr.lastPosition) >= 1.0f || wr.track.isTrackPlaying() || wr.reset) {
                                if (!wr.track.isTrackPlaying()) {
                                    wr.pendingRedraw = true;
                                }
                                wr.new WaveformTask(position, sampleScale, peaks).execute();
                            }
                            // The cached spareBitmap is shifted left by the scroll since the last
                            // frame and clipped so the shifted copy ends that many pixels before
                            // the right edge. Example: a 12 px shift on 1080 px draws at x = -12,
                            // clipped to 0..1068. After a reset it is drawn unshifted.
                            sampleShift = position - wr.scrollX;
                            if (wr.reset) {
                                canvas.drawBitmap(wr.spareBitmap, 0.0f, 0.0f, null);
                            } else {
                                canvas.save();
                                canvas.clipRect(0.0f, 0.0f, ((float) wr.waveBitmap.getWidth()) - sampleShift, (float) wr.waveBitmap.getHeight());
                                canvas.drawBitmap(wr.spareBitmap, -sampleShift, 0.0f, null);
                                canvas.restore();
                                canvas.save();
                                canvas.restore();
                            }
                            wr.scrolling = false;
                        } else {
                            // When a pass is already marked as scrolling, no task is started; the
                            // cached bitmap is just shifted the same way and pendingRedraw is set.
                            sampleShift = position - wr.scrollX;
                            wr.pendingRedraw = true;
                            if (wr.reset) {
                                canvas.drawBitmap(wr.spareBitmap, 0.0f, 0.0f, null);
                            } else {
                                canvas.save();
                                canvas.clipRect(0.0f, 0.0f, ((float) wr.waveBitmap.getWidth()) - sampleShift, (float) wr.waveBitmap.getHeight());
                                canvas.drawBitmap(wr.spareBitmap, -sampleShift, 0.0f, null);
                                canvas.restore();
                                canvas.save();
                                canvas.restore();
                            }
                        }
                        canvas.save();
                        // The rightmost margin pixels are painted opaque black; the mask constant
                        // equals 0xFF000000.
                        canvas.clipRect(wr.waveBitmap.getWidth() - wr.margin, 0, wr.waveBitmap.getWidth(), wr.waveBitmap.getHeight());
                        canvas.drawColor(ViewCompat.MEASURED_STATE_MASK);
                        canvas.restore();
                    }
                }
                // Markers are prepared before drawing. The playhead appears only during playback,
                // and the loop region is drawn beneath both selection markers.
                this.leftMarker.prepare();
                this.rightMarker.prepare();
                this.rangeHandle.resetToLoop();
                if (this.editWindow.isTrackPlaying()) {
                    this.playhead.draw(canvas);
                }
                this.rangeHandle.draw(canvas);
                this.leftMarker.draw(canvas);
                this.rightMarker.draw(canvas);
                // This restore removes the translation, so the slider handle is drawn untranslated
                // but still clipped. The next restore removes the clip so that the ruler ticks can
                // reach into the bands while shifted by trailingOffset.
                canvas.restore();
                this.sliderHandle.draw(canvas);
                canvas.restore();
                canvas.save();
                canvas.translate(this.trailingOffset, 0.0f);
                this.timeRuler.drawTicks(canvas);
                this.timeCodeRuler.drawTicks(canvas);
                canvas.restore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        // Action values 0, 2, 1 and 3 are MotionEvent's down, move, up and cancel.
        if (action == 0) {
            // The parent is kept from taking the gesture, so a scrolling container cannot steal
            // horizontal drags.
            getParent().requestDisallowInterceptTouchEvent(true);
            this.touchMoved = false;
            this.rangeHandle.longPressPending = false;
            this.rangeHandle.loopOffset = this.editWindow.getLoopLength();
            if (System.currentTimeMillis() - this.lastTapTime >= ((long) this.longPressMs) || !this.editWindow.isZoomSufficient()) {
                this.lastTapTime = System.currentTimeMillis();
            } else {
                handleTap();
                invalidate();
                return false;
            }
            this.sliderHandle.dragging = false;
            this.slopPx = (int) (((float) this.slopDp) * this.density);
            // Each gesture records where it started, so touch-up can tell whether the position
            // changed. A touch in the middle third of the height arms the playhead or the loop
            // region.
            this.editWindow.computeMaxPosition();
            this.startPosition = this.scrollPosition;
            this.startMarkerPos = this.leftMarker.position;
            int gutterHeight = (int) (this.viewHeight / 3.0f);
            startDragAt(x, y, (float) gutterHeight);
            if (this.playhead.longPressPending) {
                setHandleLongPress(this.playhead);
            } else if (this.rangeHandle.longPressPending) {
                setHandleLongPress(this.rangeHandle);
            }
            // The slider can be grabbed only when autoScroll is off and the position has not
            // passed fixedEnd.
            boolean onSlider = (this.editWindow.autoScroll || this.scrollPosition > ((float) this.editWindow.fixedEnd)) ? false : this.sliderHandle.hitTest(x, y);
            // Touch targets are checked in priority order: slider, left marker, right marker, then
            // scrubbing. Grabbing a marker or the slider cancels any pending long press.
            if (onSlider) {
                this.slopPx = (int) (((float) this.slopDp) * this.density);
                if (((float) this.slopPx) > this.maxSlopPx) {
                    this.slopPx = (int) this.maxSlopPx;
                }
                this.playhead.longPressPending = false;
                this.rangeHandle.longPressPending = false;
            } else if (isOverLeftMarker(x, y)) {
                this.slopPx = (int) (((float) this.slopDp) * this.density);
                if (((float) this.slopPx) > this.maxSlopPx) {
                    this.slopPx = (int) this.maxSlopPx;
                }
                this.playhead.longPressPending = false;
                this.rangeHandle.longPressPending = false;
                this.sliderHandle.dragging = false;
                this.startMarkerPos = this.leftMarker.position;
            } else if (isOverRightMarker(x, y)) {
                this.slopPx = (int) (((float) this.slopDp) * this.density);
                if (((float) this.slopPx) > this.maxSlopPx) {
                    this.slopPx = (int) this.maxSlopPx;
                }
                this.playhead.longPressPending = false;
                this.rangeHandle.longPressPending = false;
                this.sliderHandle.dragging = false;
            } else if (!this.editWindow.autoScroll && !this.sliderHandle.dragging) {
                this.editWindow.requestStop();
                EditWindow editWindow = this.editWindow;
                editWindow.syncMode = editWindow.maxPosition > 0 && this.sliderHandle.position >= ((float) (editWindow.fixedEnd - 3));
            } else if (y > ((float) gutterHeight) && y < this.viewHeight - ((float) gutterHeight)) {
                this.editWindow.requestStop();
                this.editWindow.syncMode = this.editWindow.maxPosition > 0;
                this.pasteBase = this.editWindow.transport.playbackPosition;
                this.pasteAnchor = this.pasteBase;
                this.pasteOffset = (int) (this.scrollPosition / this.samplesPerPixel);
            }
            this.lastTouchX = x;
        } else if (event.getAction() == 2) {
            // touchMoved becomes true once the finger strays more than slopPx from lastTouchX; it
            // also cancels the long-press thread.
            if (Math.abs(x - this.lastTouchX) > ((float) this.slopPx)) {
                this.touchMoved = true;
            }
            // Only one target receives the move, in the order playhead, left marker, right marker,
            // slider, loop region, then scrubbing.
            if (this.playhead.dragging) {
                this.playhead.onDrag(x, (float) this.slopPx);
                this.waveformRenderer.reset = true;
            } else if (this.leftMarker.dragging) {
                this.leftMarker.onDrag(event.getX(), (float) this.slopPx);
            } else if (this.rightMarker.dragging) {
                this.rightMarker.onDrag(event.getX(), (float) this.slopPx);
            } else if (this.sliderHandle.dragging) {
                this.sliderHandle.onDrag(x, (float) this.slopPx);
                this.scrollPosition = this.sliderHandle.position;
            } else if (this.rangeHandle.dragging) {
                this.rangeHandle.onDrag(x, (float) this.slopPx);
            } else if (this.editWindow.syncMode) {
                // lastTouchX is updated only after a jump larger than slopPx, so scrubbing
                // advances in steps of more than slopPx.
                float dx = x - this.lastTouchX;
                if (Math.abs(dx) > ((float) this.slopPx)) {
                    if (this.wasHandleScrolling) {
                        this.slopPx = (int) (((float) this.slopDp) * this.density);
                    }
                    this.wasHandleScrolling = false;
                    this.lastTouchX = x;
                    int newFramePos;
                    // The content moves opposite to the finger: scrollPosition 500 with dx 30
                    // becomes 470. The result is capped at maxPosition, floored at 0 with
                    // autoScroll, and floored at the slider position without it.
                    if (this.scrollPosition - dx > ((float) this.editWindow.maxPosition)) {
                        this.scrollPosition = (float) this.editWindow.maxPosition;
                        if (this.scrollPosition - dx < 0.0f) {
                            this.scrollPosition = 0.0f;
                        }
                    } else if (this.editWindow.autoScroll && this.scrollPosition - dx < 0.0f) {
                        this.scrollPosition = 0.0f;
                    } else if (!this.editWindow.autoScroll && this.scrollPosition - dx < this.sliderHandle.position) {
                        this.scrollPosition = this.sliderHandle.position;
                    } else {
                        this.scrollPosition -= dx;
                    }
                    int framePos = (int) (this.scrollPosition / this.samplesPerPixel);
                    // With a pending clipboard the seek is relative to where the drag began.
                    // Example: pasteBase 10000, pasteOffset 2000 and framePos 2500 give an anchor
                    // of 10500, and a negative difference is clamped to 0.
                    if (this.editWindow.hasPendingClipboard()) {
                        newFramePos = framePos - this.pasteOffset;
                        if (newFramePos < 0) {
                            newFramePos = 0;
                        }
                        this.pasteAnchor = this.pasteBase + newFramePos;
                        this.editWindow.seekEdit(this.pasteAnchor);
                    } else {
                        this.editWindow.seekEdit(framePos);
                    }
                }
            }
            // Redraws are throttled to one per invalidateIntervalMs; the snap on touch-up sets
            // reset for the next frame.
            if (System.currentTimeMillis() > this.lastInvalidateTime + ((long) this.invalidateIntervalMs)) {
                this.lastInvalidateTime = System.currentTimeMillis();
                invalidate();
            }
        } else if (event.getAction() == 1 || event.getAction() == 3) {
            // Any change from the down position marks the edit window as changed.
            if (this.scrollPosition != this.startPosition) {
                this.editWindow.changed = true;
            }
            this.playhead.longPressPending = false;
            this.rangeHandle.longPressPending = false;
            // Snapping reads the dragging flags, so it must run before they are all cleared below.
            if (this.leftMarker.dragging) {
                snapLeftMarker();
            } else if (this.rightMarker.dragging) {
                snapRightMarker();
            } else if (this.playhead.dragging) {
                this.waveformRenderer.reset = true;
                this.playhead.snapToGrid(this.editWindow.canPaste(), this.startPosition);
                this.editWindow.flushPending();
                this.scrollPosition = this.playhead.position;
                this.editWindow.computePlayheadBeat();
                this.waveformRenderer.reset = true;
            } else if (this.rangeHandle.dragging) {
                this.rangeHandle.snapToGrid(this.editWindow.canPaste(), this.startPosition);
                if (this.editWindow.hasPendingClipboard()) {
                    if (this.leftMarker.position > this.scrollPosition) {
                        this.editWindow.rewind();
                    }
                } else {
                    this.editWindow.computePlayheadBeat();
                }
            } else if (this.sliderHandle.dragging) {
                snapToGrid(this.editWindow.canPaste());
                this.editWindow.computePlayheadBeat();
            }
            this.editWindow.commitEdit();
            this.editWindow.refreshSelection();
            if (this.editWindow.syncMode) {
                snapToGrid(this.editWindow.canPaste());
                this.editWindow.redrawIfPending();
            }
            this.playhead.longPressPending = false;
            this.playhead.dragging = false;
            this.rangeHandle.longPressPending = false;
            this.rangeHandle.dragging = false;
            this.sliderHandle.dragging = false;
            this.wasHandleScrolling = false;
            this.rightMarker.dragging = false;
            this.leftMarker.dragging = false;
            this.editWindow.syncMode = false;
            this.editWindow.pendingRedraw = false;
            this.leftMarker.armed = false;
            this.playhead.armed = false;
            this.rangeHandle.armed = false;
            this.rightMarker.armed = false;
        }
        return true;
    }

    /**
     * The track position is read before snapping. With a pending clipboard, a right marker left of
     * the current position calls forward; otherwise the seek goes to the old position minus the
     * current one.
     */
    protected void snapRightMarker() {
        int oldPos = this.editWindow.track.getPosition();
        this.rightMarker.snapToGrid(this.editWindow.canPaste());
        if (this.editWindow.hasPendingClipboard()) {
            int framePos;
            if (this.rightMarker.position < this.scrollPosition) {
                this.editWindow.forward();
                return;
            }
            framePos = oldPos - this.editWindow.getCurrentPosition();
            this.editWindow.seekTo(framePos);
            return;
        }
        this.editWindow.computePlayheadBeat();
    }

    /**
     * Mirror of snapRightMarker for the left marker: rewind is called when the marker lies right
     * of the current position.
     */
    protected void snapLeftMarker() {
        int oldPos = this.editWindow.track.getPosition();
        this.leftMarker.snapPlayhead(this.editWindow.canPaste());
        if (this.editWindow.hasPendingClipboard()) {
            int framePos;
            if (this.leftMarker.position > this.scrollPosition) {
                this.editWindow.rewind();
                return;
            }
            framePos = oldPos - this.editWindow.getCurrentPosition();
            this.editWindow.seekTo(framePos);
            return;
        }
        this.editWindow.computePlayheadBeat();
    }

    public int getSnapInterval() {
        return this.gridLayout.stepMultiplier;
    }

    /**
     * Snaps scrollPosition to a sample position and seeks there. The end limit is the longest
     * track while a selection is active, otherwise this track's length. Edit mode 0 snaps to time
     * code; every other mode snaps to the beat grid.
     */
    private void snapToGrid(boolean forPasteCursor) {
        int originalPos = this.editWindow.transport.playbackPosition;
        int totalSamples = (int) (this.editWindow.isSelectionActive() ? Track2.getLongestLength() : this.editWindow.track.engine3.getLength());
        int pos;
        if (this.editWindow.getEditMode() != 0) {
            float snapStep = getGridBarDisplayLenInSamples();
            // With snapping on, a paste cursor keeps the full grid step. Otherwise the step is 1/8
            // at zoom of at least scrollStep and 1/32 below it. With snapping off, only zoom below
            // scrollStep cuts it to 1/32.
            if (this.editWindow.snapEnabled) {
                if (forPasteCursor || this.editWindow.zoom >= this.editWindow.scrollStep) {
                    if (!forPasteCursor) {
                        snapStep /= 8.0f;
                    }
                } else {
                    snapStep /= 32.0f;
                }
            } else if (this.editWindow.zoom < this.editWindow.scrollStep) {
                snapStep /= 32.0f;
            }
            double barWidthPx = this.samplesPerPixel * snapStep;
            // bW is used only in the rounding check inside the end-of-audio loop.
            float bW = ((float) getBeatStep()) * (this.editWindow.beatWidth * this.editWindow.getStartPosition());
            // Rounds half up to the nearest slot. Example: step 1000 samples at samplesPerPixel
            // 0.05 gives 50 px slots; scrollPosition 130 leaves 30 ≥ 25, so slot 3 and pos 3000.
            // The +1 corrects float truncation that lands one slot short.
            int slot = (int) (this.scrollPosition / barWidthPx);
            if (this.scrollPosition % barWidthPx >= barWidthPx / 2.0) {
                slot++;
            }
            pos = (int) (((float) slot) * snapStep);
            if ((int) (((float) pos) / snapStep) < slot) {
                pos++;
            }
            // When stopped and at or past maxPosition (and not pasting), the snap lands exactly on
            // the end of the audio.
            if (!this.editWindow.isTrackPlaying() && !forPasteCursor) {
                if (this.scrollPosition >= ((float) this.editWindow.maxPosition)) {
                    pos = totalSamples;
                }
            }
            // Steps back one slot when the snapped position lies past the end of the audio
            while (true) {
                // The loop ends when pos fits, when slot reaches zero, or after pos is capped at
                // totalSamples; during playback pos may stay past the end.
                if (!this.editWindow.isTrackPlaying() && pos > totalSamples) {
                    slot--;
                    if (slot <= 0) {
                        slot = 0;
                    }
                    pos = (int) (((float) slot) * snapStep);
                    if ((int) (((float) pos) / bW) < slot) {
                        pos++;
                    }
                    if (pos > totalSamples) {
                        pos = totalSamples;
                        break;
                    }
                    if (slot != 0) {
                        continue;
                    }
                }
                break;
            }
        } else {
            int interval = getTimeCodeSmallestStep();
            // Without a usable label step, when stopped and within 1 px of the end, the position
            // maps straight from maxPosition.
            if (!forPasteCursor && interval <= 0 && !this.editWindow.isTrackPlaying() && this.scrollPosition + 1.0f >= ((float) this.editWindow.maxPosition)) {
                pos = (int) (((float) this.editWindow.maxPosition) / this.samplesPerPixel);
            } else {
                if (forPasteCursor) {
                    interval = getTimeCodeIntervalInMs();
                }
                // An interval of 0 becomes 1 so the division and modulo below stay defined.
                if (interval == 0) {
                    interval = 1;
                }
                double intervalPx = interval * this.nudgeStep;
                // scrollPosition / nudgeStep gives milliseconds, rounded down to a multiple of
                // interval and then up at half an interval. Example: interval 100, nudgeStep 0.1,
                // scrollPosition 127 gives 1200 ms, then remainder 7 ≥ 5 gives 1300 ms, which is
                // 57330 samples at 44100 Hz.
                int intervalInMs = (int) (this.scrollPosition / this.nudgeStep) / interval * interval;
                if (this.scrollPosition % intervalPx >= intervalPx / 2.0) {
                    intervalInMs += interval;
                }
                float samplesPerMs = this.editWindow.transport.settings.sampleRate / 1000.0f;
                float samplePos = intervalInMs * samplesPerMs;
                if (!this.editWindow.isTrackPlaying() && !forPasteCursor && this.scrollPosition >= ((float) this.editWindow.maxPosition)) {
                    pos = totalSamples;
                } else {
                    pos = (int) samplePos;
                }
                // When stopped, the time steps back one interval at a time while past the end,
                // rounding to the nearest sample, and stops at 0 ms.
                for (; !this.editWindow.isTrackPlaying() && pos > totalSamples && intervalInMs > 0; pos = (int) (intervalInMs * samplesPerMs + 0.5f)) {
                    intervalInMs -= interval;
                    if (intervalInMs < 0) {
                        intervalInMs = 0;
                    }
                }
                // Nudges the sample position until its displayed time matches the snapped time
                int shownMs = TextViewTime.toMillis(pos, this.editWindow.transport.settings.sampleRate);
                int tries = 0;
                // Gives up after at most six one-sample increments, and stops at the end of the
                // audio during playback.
                while (shownMs != intervalInMs && (pos < totalSamples || !this.editWindow.isTrackPlaying())) {
                    pos++;
                    shownMs = TextViewTime.toMillis(pos, this.editWindow.transport.settings.sampleRate);
                    if (++tries > 5) {
                        break;
                    }
                }
            }
        }
        this.waveformRenderer.reset = true;
        // With a pending clipboard the seek is relative: 0 at or before the left marker, loop
        // length minus 2 at or past the right marker, otherwise pos minus the current position.
        if (this.editWindow.hasPendingClipboard()) {
            int clipPos = 0;
            if (!(this.scrollPosition <= this.leftMarker.position)) {
                if (this.scrollPosition >= this.rightMarker.position) {
                    clipPos = this.editWindow.getLoopLength() - 2;
                } else {
                    clipPos = pos - this.editWindow.getCurrentPosition();
                }
            }
            // A new position seeks the transport; an unchanged one only redraws and resyncs the
            // edit position.
            if (clipPos != originalPos) {
                this.editWindow.transport.seekTo(clipPos, true);
            } else {
                this.editWindow.setPositionAndRedraw(clipPos);
                this.editWindow.seekEdit(clipPos);
            }
        } else if (pos != originalPos) {
            this.editWindow.transport.seekTo(pos, true);
        } else {
            this.editWindow.setPositionAndRedraw(pos);
            this.editWindow.seekEdit(pos);
        }
    }

    /**
     * A track of one sample or less offers no markers to grab.
     */
    protected boolean isOverRightMarker(float x, float y) {
        return this.editWindow.track.engine3.getLength() > 1L && this.rightMarker.hitTest(x, y);
    }

    protected boolean isOverLeftMarker(float x, float y) {
        return this.editWindow.track.engine3.getLength() > 1L && this.leftMarker.hitTest(x, y);
    }

    /**
     * A tap refreshes the view only when the track has more than one sample.
     */
    protected void handleTap() {
        if (this.editWindow.track.engine3.getLength() > 1L) {
            this.editWindow.refreshView();
        }
    }

    /**
     * The caller passes a third of the view height, so only touches in the middle third count.
     * During playback they arm the playhead, and when stopped they arm the loop region if the
     * track has more than one sample.
     */
    public void startDragAt(float x, float y, float halfHeight) {
        if (this.editWindow.isTrackPlaying()) {
            if (y > halfHeight && y < this.viewHeight - halfHeight) {
                this.playhead.onTouch(x, y);
                return;
            }
            return;
        }
        if (this.editWindow.track.engine3.getLength() > 1L && y > halfHeight && y < this.viewHeight - halfHeight) {
            this.rangeHandle.onTouch(x, y);
        }
    }

    private void setHandleLongPress(final EditMarker handle) {
        // Waits out the long-press delay, then hands dragging to the handle unless the finger moved
        new Thread() {
            @Override
            public final void run() {
                boolean doLongPress = true;
                while (doLongPress) {
                    // The thread polls every 100 ms until 500 ms have passed since this touch-down
                    // recorded lastTapTime.
                    if (System.currentTimeMillis() - EditView.this.lastTapTime < 500L) {
                        ViewUtils.sleepQuietly(100L);
                        if (!EditView.this.touchMoved) {
                            continue;
                        }
                        handle.longPressPending = false;
                    } else if (!EditView.this.touchMoved && handle.longPressPending) {
                        handle.longPressPending = false;
                        EditView.this.sliderHandle.dragging = false;
                        handle.dragging = true;
                        EditView.this.rightMarker.dragging = false;
                        EditView.this.leftMarker.dragging = false;
                        EditView.this.editWindow.syncMode = false;
                        // postInvalidate is used because this runs on the worker thread, not the
                        // UI thread.
                        EditView.this.postInvalidate();
                    }
                    doLongPress = false;
                }
            }
        }.start();
    }

    public final void refreshRange() {
        this.timeCodeRuler.updateScale();
        this.waveformRenderer.reset = true;
    }

    /**
     * Whatever the flag, this resets the renderer.
     */
    public void setPastingActive(boolean isPasting) {
        this.waveformRenderer.reset();
    }

    public final void resetSnapping() {
        this.gridLayout.computeSpacing();
    }

    public float getBarDisplayLen() {
        return this.gridLayout.beatSpacing;
    }

    /**
     * Returns the grid's minor spacing, in samples; it is the base step for grid snapping and
     * jogging.
     */
    public float getGridBarDisplayLenInSamples() {
        return this.gridLayout.minorSpacing;
    }

    public int getBeatStep() {
        return this.gridLayout.subdivisionCount;
    }

    /**
     * Converts the beat spacing to pixels using the same factor as timeToX.
     */
    public double getBarDisplayLenInPx() {
        return this.gridLayout.beatSpacing * this.samplesPerPixel;
    }

    public double getTimeCodeIntervalInpx() {
        return this.timeCodeRuler.pixelsPerTick;
    }

    public int getTimeCodeIntervalInMs() {
        return (int) this.timeCodeRuler.tickMs;
    }

    public int getTimeCodeSmallestStep() {
        return this.timeCodeRuler.labelInterval;
    }

    /**
     * Returns 1 until the beat ruler exists, that is, before initialize has run.
     */
    public int getStartBar() {
        if (this.timeRuler == null) {
            return 1;
        }
        return this.timeRuler.startBar;
    }

    public int getStartBeat() {
        if (this.timeRuler == null) {
            return 1;
        }
        return this.timeRuler.startBeat;
    }

    /**
     * Whatever the flag, this forces a full waveform redraw on the next frame.
     */
    public void setDrawAll(boolean v) {
        this.waveformRenderer.reset = true;
    }
}
