/*
 * Draws the vertical grid lines behind the edit view's waveform. computeSpacing turns the window's
 * zoom and the metronome tempo into a beat count, a beat spacing and a choice of whether and how
 * finely minor lines appear. drawGrid reads those fields, so in any edit mode other than 0,
 * computeSpacing must run first. In mode 0, drawGrid instead lays out evenly spaced lines from the
 * TimeRuler's millisecond metrics and skips drawing when the first visible tick hasn't changed. In
 * other modes it walks beat positions from the first visible one and adds subdivision lines
 * between them.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.renvonix.multitracker.R;

public final class BeatGrid
{
    /**
     * Host view; supplies density, samplesPerPixel, viewWidth and the context used for colors.
     */
    EditView                        view;
    /**
     * Height of every grid line in pixels; the line is drawn from y 0 down to this value.
     */
    int                             gridHeight;
    public float                    beatSpacing;
    float                           minorSpacing;
    public float                    stepSpacing;
    public int                      beatsPerBar;
    public int                      subdivisionCount;
    public boolean                  hasSubdivisions;
    private boolean                 drawMinor;
    public int                      minorLevel = 0;
    public int                      stepMultiplier;
    private EditWindow              editWindow;
    private TimeRuler               gridMetrics;
    private Paint                   gridPaint;
    private int                     majorColor;
    private int                     minorColor;
    /**
     * Tick index of the last mode-0 draw, or -1 before any draw; drawGrid compares against it to
     * skip repeat work.
     */
    private int                     lastDrawnKey = -1;

    public BeatGrid(EditView editView, EditWindow window, TimeRuler ruler)
    {
        super();
        editWindow = window;
        view = editView;
        gridMetrics = ruler;
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        majorColor = ContextCompat.getColor(view.getContext(), R.color.background);
        minorColor = ContextCompat.getColor(view.getContext(), R.color.background);
        gridPaint.setStyle(android.graphics.Paint.Style.STROKE);
        // Stroke scales with screen density, so a density of 2 gives 2.5 pixels.
        gridPaint.setStrokeWidth(view.density * 1.0F + 0.5F);
    }

    /**
     * Derives every spacing field used by drawGrid's non-zero edit modes from zoom, tempo and view
     * width.
     */
    protected final void computeSpacing()
    {
        hasSubdivisions = false;
        // Zoom times beats per second, truncated; for example zoom 4 at 120 BPM gives 4 * 2 = 8,
        // which stays at or under 12 and keeps the plain beatWidth spacing.
        beatsPerBar = (int)(editWindow.zoom * (editWindow.transport.metronome.getBpm() / 60F));
        // A product below 1 truncates to 0; clamping to 1 keeps later division and spacing
        // positive.
        if(beatsPerBar <= 0)beatsPerBar = 1;
        subdivisionCount = beatsPerBar;
        if(beatsPerBar <= 12)
        {
            beatSpacing = editWindow.beatWidth;
            stepMultiplier = 1;
        } else
        {
            // Groups beats so lines stay readable: 24 gives 2, 40 gives 3 which becomes 2, and 60
            // gives 5 which rounds down to a multiple of four, 4.
            subdivisionCount = beatsPerBar / 12;
            if(subdivisionCount > 4)subdivisionCount = 4 * (subdivisionCount / 4);
            if(subdivisionCount == 3)subdivisionCount = 2;
            // Grouped spacing is a whole number of subdivision intervals (beatWidth times
            // playhead), which drawGrid compares against to pick its branch.
            beatSpacing = (float)subdivisionCount * (editWindow.beatWidth * (float)editWindow.playhead);
            hasSubdivisions = true;
        }
        stepSpacing = beatSpacing;
        this.drawMinor = false;
        
        // Same product as beatsPerBar but kept as a float; zoom 1 at 120 BPM gives 2.0, which
        // enables minor lines at level 1, while 1.0 or less gives level 2.
        float beatsPerSecond = editWindow.zoom * (editWindow.transport.metronome.getBpm() / 60F);
        minorLevel = 0;
        if(beatsPerSecond <= 2F)
        {
            this.drawMinor = true;
            minorLevel = 1;
            if(beatsPerSecond <= 1F)
                minorLevel = 2;
        }
        // Even at higher densities, minor lines are turned on when one step, scaled by
        // samplesPerPixel, is wider than a fifth of the view.
        if(!this.drawMinor && stepSpacing * view.samplesPerPixel > (float)view.viewWidth / 5F)
            this.drawMinor = true;
        stepSpacing = beatSpacing;
        // A step wider than the whole view is split into eighths; otherwise it is split into
        // quarters.
        if(stepSpacing * view.samplesPerPixel > (float)view.viewWidth)
            minorSpacing = stepSpacing / 8F;
        else
            minorSpacing = stepSpacing / 4F;
        if(!this.drawMinor)
            minorSpacing = beatSpacing;
    }

    public final void drawGrid(Canvas c, float scrollPosition, float startX, float endX, boolean forceRedraw)
    {
        int offset;
        float lineX;
        int minX = (int)startX;
        int i;
        int tickIndex;
        int numLines;
        int pixelX;
        if(editWindow.getEditMode() == 0)
        {
            // Milliseconds at the left edge of the view, used to find which tick it falls in.
            double textSpacing = scrollPosition * gridMetrics.msPerPixel;
            tickIndex = (int)(textSpacing / gridMetrics.tickMs);
            // Returns without drawing anything when the left edge is still inside the same tick,
            // unless the caller forces a redraw.
            if(!forceRedraw && lastDrawnKey == tickIndex)
                return;
            lastDrawnKey = tickIndex;
            // first line sits at the pixel where the next tick starts, else at startX
            offset = minX;
            if(scrollPosition > 0.0F)
            {
                // Steps one pixel at a time until the millisecond counter enters the next tick; if
                // that never happens within viewWidth pixels, offset keeps startX.
                for(i = 0; i < view.viewWidth; i++)
                {
                    if((int)(textSpacing / gridMetrics.tickMs) > tickIndex)
                    {
                        offset = i;
                        break;
                    }
                    textSpacing += gridMetrics.msPerPixel;
                }
            }
            // One extra line covers the partial tick at the right edge.
            numLines = (int)(view.getWidth() / gridMetrics.pixelsPerTick) + 1;
            for(i = 0;i < numLines;i++)
            {
                lineX = (float)(offset + i * gridMetrics.pixelsPerTick);
                // Only lines inside the requested startX to endX strip are drawn.
                if((lineX >= startX) && (lineX <= endX)){
                    gridPaint.setColor(minorColor);
                    c.drawLine(lineX, 0.0F, lineX, gridHeight, gridPaint);
                }
            }
        } else{
        	int firstVisibleTick = (int)(scrollPosition / view.samplesPerPixel);
            // Counts the beat index of the first beat at or after the scroll position, then adds
            // how many scaled steps fit in the view width; the loop below runs up to this index.
            numLines = (int) ((float)firstVisibleTick / stepSpacing);
            if(numLines*stepSpacing*view.samplesPerPixel < scrollPosition) numLines+=1;
            numLines += (int)((float) view.getWidth()/(stepSpacing*view.samplesPerPixel));
        	// Beat index at the left edge of the drawn strip; the loop starts here instead of at
        	// beat zero.
        	float startBeat = (scrollPosition+startX) / (stepSpacing*view.samplesPerPixel);
            float subdivisionInterval = editWindow.beatWidth*(float)editWindow.playhead;
            float minorStepPx;
            if(stepSpacing * view.samplesPerPixel > (float)view.viewWidth)
            	minorStepPx = stepSpacing*view.samplesPerPixel / 8F;
            else
            	minorStepPx = (stepSpacing*view.samplesPerPixel) / 4F;
        	// Starting one step left of zero lets a beat line just off the left edge still draw
        	// its minor lines into view.
        	float prevLineX = -(stepSpacing*view.samplesPerPixel);
        	for(int beat = (int)startBeat;beat <= numLines;beat++) {
	            float tickPos = beat * stepSpacing;
	            // Scaled beat position is truncated to a whole pixel before the scroll offset is
	            // removed.
	            pixelX = (int)((int)(view.samplesPerPixel * tickPos) - scrollPosition);
	            lineX = (float)pixelX;
	            if(lineX >= prevLineX && lineX <= endX){
		            if(beatsPerBar <= 12)
		            {
		                // Beats landing on a multiple of beatWidth times playhead get the major
		                // color; with beatWidth 10 and playhead 4, that is every 40 units, i.e.
		                // every fourth beat.
		                if(tickPos % subdivisionInterval == 0.0F)
		                	gridPaint.setColor(majorColor);
		                else
		                	gridPaint.setColor(minorColor);
	                    c.drawLine(lineX, 0.0F, lineX, gridHeight, gridPaint);
	                    if(drawMinor)
		                {
		                	gridPaint.setColor(minorColor);
		                    float offsetAcc = 0.0F;
		                    tickIndex = 1;
		                    // Draws minor lines to the right of the beat until one scaled beat
		                    // width is covered; with quarter steps that is four lines, the fourth
		                    // falling on the next beat's position.
		                    while(offsetAcc < beatSpacing*view.samplesPerPixel)
		                    {
		                        float subX = lineX + tickIndex * minorStepPx;
		                        c.drawLine(subX, 0.0F, subX, gridHeight, gridPaint);
		                        offsetAcc += minorStepPx;
		                        tickIndex++;
		                    }
		                    
		                }
		            }else if(stepSpacing == subdivisionInterval)
		            {
		            	gridPaint.setColor(minorColor);
	                    c.drawLine(lineX, 0.0F, lineX, gridHeight, gridPaint);
		            } else{
		            	gridPaint.setColor(minorColor);
	                    c.drawLine(lineX, 0.0F, lineX, gridHeight, gridPaint);

		                if(this.drawMinor)
		                {
		                	gridPaint.setColor(minorColor);
		                    float offsetAcc = 0.0F;
		                    tickIndex = 1;
		                    while(offsetAcc < beatSpacing*view.samplesPerPixel)
		                    {
		                        float subX = lineX + tickIndex * minorStepPx;
		                        c.drawLine(subX, 0.0F, subX, gridHeight, gridPaint);
		                        offsetAcc += minorStepPx;
		                        tickIndex++;
		                    }
		                    
		                }
		            }
	            }
	            // Stops once a beat lands past the right edge, since later beats are further
	            // right.
	            if(pixelX > view.getWidth())break;
        	}

        }
    }
}
