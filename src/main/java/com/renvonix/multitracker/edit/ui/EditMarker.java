package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.renvonix.multitracker.main.ViewUtils;

/**
 * A draggable marker drawn from a Drawable. basePosition is in content pixels, and screenX is
 * basePosition minus the scroll.
 */
public class EditMarker {

    public int kind = 0;
    
    public boolean active;

    // set to true by hitTest when a touch lands on the marker
    public boolean hit;

    public float scale;

    public float touchOrigin;
    float basePosition;
    float screenX;

    float width;
    float height;
    float top;

    EditMarker linked;

    int minDelay = 10;
    int beatIndex;
    float snappedX = 0;
    int sampleOffset = 0; 

    int snapIndex;
    double snapSize;
    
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

    void layout(float margin) {
        this.top = margin + height / 2;        
        width = drawable.getIntrinsicWidth();
        height = drawable.getIntrinsicHeight();
    }

    public float place(float sampleIndex) {
        computeOffset(sampleIndex);
        return 0;
    }

    public void onDrag(float x, float maxDx) {
        float dx = x - touchOrigin;
        // Reaching within half a width of an edge starts auto-scroll once; edgeScrolling blocks a
        // second thread.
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
        // The marker moves only after the finger travels more than maxDx, and touchOrigin resets
        // so the next step is measured from here.
        if (Math.abs(dx) > maxDx) {
            edgeScrolling = false;
            touchOrigin = x;
			computeOffset(dx);
            editWindow.commitEdit();
        }
    }
    
    boolean hitTest(float x, float y) {
    	// Near the left edge the hit box is twice as wide.
    	if (screenX < width) {
    		if (ViewUtils.isPointInRect(x, y, screenX - width / 2, top - height / 2, width * 2, height)) {
    			hit = true;
        		touchOrigin = x;
    		}
    	} else if (ViewUtils.isPointInRect(x, y, screenX - width / 2, top - height / 2, width, height)) {
    		hit = true;
    		touchOrigin = x;
    	}
        // hit is only ever set here, never cleared.
        return hit;
    }
    
    void draw(Canvas c) {
        drawable.draw(c);
    }

    protected final void snapToGrid(int subdivision) {
        if (subdivision == 0)
            subdivision = 1;
        // Rounds to the nearest multiple of subdivision nudge steps. With nudgeStep 2, subdivision
        // 5 and basePosition 37, this gives 18, then 15, and since 7 >= 5, the result is 20.
        snapSize = subdivision * view.nudgeStep;
        snapIndex = (int) (basePosition / view.nudgeStep);
        snapIndex = snapIndex / subdivision;
        snapIndex = snapIndex * subdivision;
        if (basePosition % snapSize >= snapSize / 2D)
            snapIndex += subdivision;
        int sampleRate = editWindow.transport.audioFormat.sampleRate;
        // snapIndex is read as milliseconds; 20 ms at 44100 is 882 samples.
        sampleOffset = (int) ((float) snapIndex * ((float) sampleRate / 1000f) + 0.5f);
        int millis = TextViewTime.toMillis(sampleOffset, sampleRate);
        // nudge the sample offset a few steps until it maps back to the snapped millisecond
        int attempts = 0;
        // Float rounding can make the samples miss the millisecond, so the offset moves at most
        // six samples.
        if (millis < snapIndex) {
            do {
                if (millis >= snapIndex)
                    break;
                sampleOffset++;
                millis = TextViewTime.toMillis(sampleOffset, sampleRate);
            } while (++attempts <= 5);
        } else if (millis > snapIndex) {
            do {
                if (millis <= snapIndex)
                    break;
                sampleOffset--;
                millis = TextViewTime.toMillis(sampleOffset, sampleRate);
            } while (++attempts <= 5);
        }
        snappedX = sampleOffset * view.samplesPerPixel;
    }

    protected final void stepBackward(float stepLimit, int subdivisionSamples) {
        do {
            // Stops at stepLimit or at index 0, and the index never goes negative.
            if (snappedX <= stepLimit || snapIndex <= 0)
                return;
            snapIndex -= subdivisionSamples;
            if (snapIndex < 0)
                snapIndex = 0;
            sampleOffset = (int) ((float) snapIndex * ((float) editWindow.transport.audioFormat.sampleRate / 1000f) + 0.5f);
            snappedX = sampleOffset * view.samplesPerPixel;
        } while (true);
    }

    protected final void stepForward(float edge, int margin, int subdivisionSamples) {
        do {
            if (snappedX >= edge)
                return;
            snapIndex += subdivisionSamples;
            sampleOffset = (int) ((float) snapIndex * ((float) editWindow.transport.audioFormat.sampleRate / 1000f) + 0.5f);
            if (sampleOffset > margin)
                sampleOffset = margin;
            snappedX = sampleOffset * view.samplesPerPixel;
        } while (true);
    }

    protected final void stepBackwardBySamples(int edge, int subdivisionSamples) {
        do {
            if (sampleOffset <= edge || snapIndex <= 0)
                return;
            snapIndex -= subdivisionSamples;
            if (snapIndex < 0)
                snapIndex = 0;
            sampleOffset = (int) ((float) snapIndex * ((float) editWindow.transport.audioFormat.sampleRate / 1000f) + 0.5f);
            snappedX = sampleOffset * view.samplesPerPixel;
        } while (true);
    }

    protected final void snapToBeatGrid(float beatInterval) {
        // The position is rounded to the nearest multiple of beatInterval * samplesPerPixel.
        double halfBeat = beatInterval * view.samplesPerPixel;
        float updateRate = view.getBeatStep() * (editWindow.beatWidth * editWindow.getStartPosition());
        beatIndex = (int) (basePosition / halfBeat);
        if (basePosition % halfBeat >= halfBeat / 2D)
            beatIndex++;
        sampleOffset = (int) ((float) beatIndex * beatInterval);
        // Adds one sample when truncation leaves the offset in the previous step.
        if ((int) ((float) sampleOffset / updateRate) < beatIndex)
            sampleOffset++;
        snappedX = sampleOffset * view.samplesPerPixel;
    }

    protected final void stepToBeatForward(float edge, int margin, float beatInterval) {
        float updateRate = view.getBeatStep() * (editWindow.beatWidth * editWindow.getStartPosition());
        do {
            if (snappedX >= edge)
                return;
            beatIndex++;
            sampleOffset = (int) ((float) beatIndex * beatInterval);
            if ((int) ((float) sampleOffset / updateRate) < beatIndex)
                sampleOffset++;
            snappedX = sampleOffset * view.samplesPerPixel;
            // Past margin the offset is clamped and stepping stops.
            if (sampleOffset <= margin)
                continue;
            sampleOffset = margin;
            snappedX = sampleOffset * view.samplesPerPixel;
            return;
        } while (true);
    }

    protected final void stepToBeatBackward(float edge, float beatInterval) {
        float updateRate = view.getBeatStep() * (editWindow.beatWidth * editWindow.getStartPosition());
        do {
            if (snappedX <= edge)
                return;
            beatIndex--;
            if (beatIndex < 0)
                beatIndex = 0;
            sampleOffset = (int) ((float) beatIndex * beatInterval);
            if ((int) ((float) sampleOffset / updateRate) < beatIndex)
                sampleOffset++;
            snappedX = sampleOffset * view.samplesPerPixel;
        } while (beatIndex != 0);
    }

	public void onUpdate() {}

	public float computeOffset(float dx) {
		return 0;
	}
    
    final void updatePosition() {
        screenX = basePosition;
        screenX -= view.scrollOffset;
        ViewUtils.setBoundsCentered(drawable, screenX, top, width, height);
    }
    
    final void startEdgeScroll(final int dir) {
        // No edge scrolling while recording.
        if (!editWindow.isRecording()) {
            Thread thread = new Thread() {
                @Override
                public final void run() {
                    long lastEdgeScroll = 0;
                    int delay = 60;
                    // Keeps scrolling until edgeScrolling is cleared, for example by onDrag.
                    while (edgeScrolling) {
                        if (System.currentTimeMillis() > lastEdgeScroll + delay) {
                            lastEdgeScroll = System.currentTimeMillis();
                            // The delay shrinks by a twelfth each step, 60 to 55 to 51 and so on,
                            // down to minDelay.
                            delay -= delay / 12;
                            if (delay < minDelay)
                                delay = minDelay;
                            float dx = computeOffset(dir * 10 * view.density);
                            view.scrollPosition -= dx;
                            // Scrolling never goes below 0.
                            if (view.scrollPosition < 0)
                                view.scrollPosition = 0;
                            editWindow.notifyEdit(4);
                        }
                    }
                    // Reports the end of edge scrolling.
                    editWindow.notifyEdit(1);
                }
            };
            thread.start();
        }
    }
}
