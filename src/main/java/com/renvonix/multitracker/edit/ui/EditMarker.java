/*
 * Holds a draggable marker's screen placement, hit box and snapping state. The view sizes it with
 * layout, places it each frame with updatePosition (also reached through prepare) at position
 * minus the view's scrollOffset, and then draws it. A touch goes through hitTest, which sets
 * dragging. onDrag then either starts a background edge-scroll thread when the marker is near a
 * screen edge, or passes the finger delta to scrollBy and commits the edit. The snap methods share
 * snapTicks, snapIndex, beatIndex and snappedPos: snapToGrid or snapToBeatGrid sets a start point,
 * and the step methods walk it from there. In this class scrollBy returns 0 and moves nothing.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.renvonix.multitracker.main.ViewUtils;

/**
 * A draggable marker drawn from a Drawable. position is in content pixels, and screenX is
 * position minus the scroll.
 */
public class EditMarker {

    public int kind = 0;
    
    public boolean active;

    // set to true by hitTest when a touch lands on the marker; EditView clears it on release
    public boolean dragging;

    // set by onTouch of the loop and paste bands; a long press then hands them dragging
    public boolean longPressPending;
    public boolean armed;

    public float scale;

    public float lastTouchX;
    float position;
    float screenX;

    float width;
    float height;
    float top;

    EditMarker partner;
    // distance kept from the partner marker (left: before its end, right: after its start)
    float minGap;
    float endPadding;

    /**
     * Floor, in milliseconds, for the shrinking delay between edge-scroll steps.
     */
    int minDelay = 10;
    int beatIndex;
    float snappedPos = 0;
    int snapIndex = 0; 

    int snapTicks;
    double snapPeriod;
    
    public boolean edgeScrolling;
    Drawable drawable;
    EditWindow editWindow;
    EditView view;

    public EditMarker(Drawable d, EditView edit, EditWindow ew) {
        drawable = d;
        view = edit;
        scale = view.density * 1f;
        editWindow = ew;
    }

    /**
     * top is the marker's vertical centre, because updatePosition centres the drawable on it;
     * adding half the height keeps the drawable's top edge at margin.
     */
    void layout(float margin) {
        width = drawable.getIntrinsicWidth();
        height = drawable.getIntrinsicHeight();
        this.top = margin + height / 2;
    }

    /**
     * Always returns 0, whatever scrollBy returns.
     */
    public float snapScroll(float sampleIndex) {
        scrollBy(sampleIndex);
        return 0;
    }

    /**
     * The edge checks run before any movement, and the call returns after starting a scroll. With
     * a view width of 480 and a marker width of 40, a rightward scroll starts once screenX passes
     * 460. edgeScrolling, which keeps the scroll thread looping, goes false only when a later move
     * exceeds maxDx.
     */
    public void onDrag(float x, float maxDx) {
        float dx = x - lastTouchX;
        if (!edgeScrolling && screenX > view.getWidth() - width / 2) {
            edgeScrolling = true;
            startEdgeScroll(1);
            return;
        }
        if (!edgeScrolling && screenX < width / 2) {
            edgeScrolling = true;
            startEdgeScroll(-1);
            return;
        }
        // The marker moves only after the finger travels more than maxDx, and lastTouchX resets
        // so the next step is measured from here.
        if (Math.abs(dx) > maxDx) {
            edgeScrolling = false;
            lastTouchX = x;
			scrollBy(dx);
            editWindow.commitEdit();
        }
    }
    
    /**
     * The hit box is width by height, centred on screenX and top. When screenX is less than one
     * width from the left edge, the box is twice as wide and extends right. With width 40 and
     * screenX 10, the box runs from -10 to 70. A miss leaves dragging as it was and returns it.
     */
    boolean hitTest(float x, float y) {
    	if (screenX < width) {
    		if (ViewUtils.isPointInRect(x, y, screenX - width / 2, top - height / 2, width * 2, height)) {
    			dragging = true;
        		lastTouchX = x;
    		}
    	} else if (ViewUtils.isPointInRect(x, y, screenX - width / 2, top - height / 2, width, height)) {
    		dragging = true;
    		lastTouchX = x;
    	}
        return dragging;
    }
    
    void draw(Canvas c) {
        drawable.draw(c);
    }

    protected final void snapToGrid(int subdivision) {
        if (subdivision == 0)
            subdivision = 1;
        // Rounds to the nearest multiple of subdivision nudge steps. With nudgeStep 2, subdivision
        // 5 and position 37, this gives 18, then 15, and since 7 >= 5, the result is 20.
        snapPeriod = subdivision * view.nudgeStep;
        snapTicks = (int) (position / view.nudgeStep);
        snapTicks = snapTicks / subdivision;
        snapTicks = snapTicks * subdivision;
        if (position % snapPeriod >= snapPeriod / 2D)
            snapTicks += subdivision;
        int sampleRate = editWindow.transport.settings.sampleRate;
        // snapTicks is read as milliseconds; 20 ms at 44100 is 882 samples.
        snapIndex = (int) ((float) snapTicks * ((float) sampleRate / 1000f) + 0.5f);
        int millis = TextViewTime.toMillis(snapIndex, sampleRate);
        // nudge the sample offset a few steps until it maps back to the snapped millisecond
        int attempts = 0;
        if (millis < snapTicks) {
            do {
                if (millis >= snapTicks)
                    break;
                snapIndex++;
                millis = TextViewTime.toMillis(snapIndex, sampleRate);
            } while (++attempts <= 5);
        } else if (millis > snapTicks) {
            do {
                if (millis <= snapTicks)
                    break;
                snapIndex--;
                millis = TextViewTime.toMillis(snapIndex, sampleRate);
            } while (++attempts <= 5);
        }
        // The snapped sample index is converted to the marker's position units through the view's
        // samplesPerPixel.
        snappedPos = snapIndex * view.samplesPerPixel;
    }

    /**
     * Subtracts subdivisionSamples from snapTicks until snappedPos is at or below stepLimit or the
     * ticks reach 0, clamping at 0. Each step converts milliseconds to samples directly, without
     * the toMillis correction in snapToGrid. For example, 15 ticks at 44100 gives 662.
     */
    protected final void stepBackward(float stepLimit, int subdivisionSamples) {
        do {
            if (snappedPos <= stepLimit || snapTicks <= 0)
                return;
            snapTicks -= subdivisionSamples;
            if (snapTicks < 0)
                snapTicks = 0;
            snapIndex = (int) ((float) snapTicks * ((float) editWindow.transport.settings.sampleRate / 1000f) + 0.5f);
            snappedPos = snapIndex * view.samplesPerPixel;
        } while (true);
    }

    /**
     * Walks snapTicks forward until snappedPos reaches edge. If the converted snapIndex passes
     * margin, it is pinned to margin and the walk stops.
     */
    protected final void stepForward(float edge, int margin, int subdivisionSamples) {
        do {
            if (snappedPos >= edge)
                return;
            snapTicks += subdivisionSamples;
            snapIndex = (int) ((float) snapTicks * ((float) editWindow.transport.settings.sampleRate / 1000f) + 0.5f);
            if (snapIndex > margin) {
                snapIndex = margin;
                snappedPos = snapIndex * view.samplesPerPixel;
                return;
            }
            snappedPos = snapIndex * view.samplesPerPixel;
        } while (true);
    }

    /**
     * Same as stepBackward, but the stop test compares the sample index snapIndex with edge
     * instead of snappedPos.
     */
    protected final void stepBackwardBySamples(int edge, int subdivisionSamples) {
        do {
            if (snapIndex <= edge || snapTicks <= 0)
                return;
            snapTicks -= subdivisionSamples;
            if (snapTicks < 0)
                snapTicks = 0;
            snapIndex = (int) ((float) snapTicks * ((float) editWindow.transport.settings.sampleRate / 1000f) + 0.5f);
            snappedPos = snapIndex * view.samplesPerPixel;
        } while (true);
    }

    /**
     * Rounds position to the nearest multiple of beatInterval * samplesPerPixel. For example,
     * interval 100.5 and samplesPerPixel 2 give a period of 201, and position 450 gives 2 with
     * remainder 48, so beatIndex is 2 and snapIndex is 201. snapIndex then goes up by one when
     * dividing it by updateRate truncates below beatIndex.
     */
    protected final void snapToBeatGrid(float beatInterval) {
        double halfBeat = beatInterval * view.samplesPerPixel;
        float updateRate = view.getBeatStep() * (editWindow.beatWidth * editWindow.getStartPosition());
        beatIndex = (int) (position / halfBeat);
        if (position % halfBeat >= halfBeat / 2D)
            beatIndex++;
        snapIndex = (int) ((float) beatIndex * beatInterval);
        if ((int) ((float) snapIndex / updateRate) < beatIndex)
            snapIndex++;
        snappedPos = snapIndex * view.samplesPerPixel;
    }

    /**
     * Steps beatIndex up one beat at a time with the same index correction, stopping at edge, or
     * pinning to margin and stopping once snapIndex passes it.
     */
    protected final void stepToBeatForward(float edge, int margin, float beatInterval) {
        float updateRate = view.getBeatStep() * (editWindow.beatWidth * editWindow.getStartPosition());
        do {
            if (snappedPos >= edge)
                return;
            beatIndex++;
            snapIndex = (int) ((float) beatIndex * beatInterval);
            if ((int) ((float) snapIndex / updateRate) < beatIndex)
                snapIndex++;
            snappedPos = snapIndex * view.samplesPerPixel;
            if (snapIndex <= margin)
                continue;
            snapIndex = margin;
            snappedPos = snapIndex * view.samplesPerPixel;
            return;
        } while (true);
    }

    /**
     * Steps back one beat at a time until snappedPos is at or below edge. beatIndex clamps at 0,
     * and the loop ends once it reaches 0.
     */
    protected final void stepToBeatBackward(float edge, float beatInterval) {
        float updateRate = view.getBeatStep() * (editWindow.beatWidth * editWindow.getStartPosition());
        do {
            if (snappedPos <= edge)
                return;
            beatIndex--;
            if (beatIndex < 0)
                beatIndex = 0;
            snapIndex = (int) ((float) beatIndex * beatInterval);
            if ((int) ((float) snapIndex / updateRate) < beatIndex)
                snapIndex++;
            snappedPos = snapIndex * view.samplesPerPixel;
        } while (beatIndex != 0);
    }

	public void update() {}

	public float scrollBy(float dx) {
		return 0;
	}
    
    final void prepare() {
        updatePosition();
    }

    final void updatePosition() {
        screenX = position;
        screenX -= view.scrollOffset;
        ViewUtils.setBoundsCentered(drawable, screenX, top, width, height);
    }
    
    /**
     * Does nothing while recording. Otherwise a thread spins while edgeScrolling is true, taking a
     * step whenever delay milliseconds have passed. The delay shrinks by a twelfth each step (60,
     * 55, 51, 47, …) down to minDelay. Each step scrolls dir * 10 * density through scrollBy,
     * subtracts the returned amount from view.scrollPosition, clamped at 0, and posts
     * notifyEdit(4). After the loop ends it posts notifyEdit(1).
     */
    final void startEdgeScroll(final int dir) {
        if (!editWindow.isRecording()) {
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    long lastEdgeScroll = 0;
                    int delay = 60;
                    while (edgeScrolling) {
                        if (System.currentTimeMillis() > lastEdgeScroll + delay) {
                            lastEdgeScroll = System.currentTimeMillis();
                            delay -= delay / 12;
                            if (delay < minDelay)
                                delay = minDelay;
                            float dx = scrollBy(dir * 10 * view.density);
                            view.scrollPosition -= dx;
                            if (view.scrollPosition < 0)
                                view.scrollPosition = 0;
                            editWindow.notifyEdit(4);
                        }
                    }
                    editWindow.notifyEdit(1);
                }
            };
            thread.start();
        }
    }
}
