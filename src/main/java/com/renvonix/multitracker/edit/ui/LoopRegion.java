package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.Track2;

/**
 * The band between the left and right markers. Dragging it moves both markers while their indices
 * stay loopOffset samples apart.
 */
public class LoopRegion extends EditMarker
{
    int loopColor;
    Paint paint;
    int loopOffset;
    int teal = Color.argb(100, 0, 210, 164);
    int green = Color.argb(100, 0, 255, 100);

    public LoopRegion(EditView paramEditView, EditWindow paramEditWindow)
    {
        super(null, paramEditView, paramEditWindow);
        this.kind = 1;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.loopColor = ContextCompat.getColor(paramEditView.getContext(), R.color.loopcolor);
    }

    @Override
    final void layout(float paramFloat)
    {
        // Width stays 0 until update copies the span from the markers.
        this.width = 0.0F;
        this.height = this.view.getHeight();
    }

    @Override
    final boolean hitTest(float paramFloat1, float paramFloat2)
    {
        // The target leaves out one marker height at the top and one at the bottom of the region.
        if (ViewUtils.isPointInRect(paramFloat1, paramFloat2, this.screenX + this.view.trailingOffset, this.top + this.view.leftMarker.height, this.width, this.height - 2.0F * this.view.leftMarker.height))
        {
            this.lastTouchX = paramFloat1;
            return true;
        }
        return false;
    }

    /**
     * paramFloat3 widens the area to the left. paramFloat4 is added to the width, so the gain on
     * the right is paramFloat4 minus paramFloat3.
     */
    final boolean hitTestWithWidth(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4)
    {
        if (ViewUtils.isPointInRect(paramFloat1, paramFloat2, this.screenX + this.view.trailingOffset - paramFloat3, this.top + this.view.leftMarker.height, this.width + paramFloat4, this.height - 2.0F * this.view.leftMarker.height))
        {
            this.lastTouchX = paramFloat1;
            return true;
        }
        return false;
    }

    @Override
    public void update()
    {
        // Position and screenX follow the left marker; width is the distance to the right marker.
        this.position = this.view.leftMarker.position;
        this.screenX = this.view.leftMarker.screenX;
        this.width = (this.view.rightMarker.position - this.position);
    }

    @Override
    public void onDrag(float paramFloat1, float paramFloat2)
    {
        float f = paramFloat1 - this.lastTouchX;
        // A touch within half a marker width of either edge starts edge scrolling once. lastTouchX
        // only moves on accepted drags, so small moves accumulate.
        if ((!this.edgeScrolling) && (paramFloat1 > this.view.getWidth() - this.view.leftMarker.width / 2.0F))
        {
            this.edgeScrolling = true;
            startEdgeScroll(1);
            return;
        }
        if ((!this.edgeScrolling) && (paramFloat1 < this.view.leftMarker.width / 2.0F))
        {
            this.edgeScrolling = true;
            startEdgeScroll(-1);
            return;
        }
        if (Math.abs(f) > paramFloat2)
        {
            this.edgeScrolling = false;
            this.lastTouchX = paramFloat1;
            scrollBy(f);
            this.editWindow.commitEdit();
        }
    }

    @Override
    public float scrollBy(float paramFloat)
    {
        // Move the marker on the side of the drag and let the other one follow at the loop length
        if (paramFloat < 0.0F)
        {
            // The following marker is recomputed from the leading one, so any clamping of the
            // leader also limits it. The leader's return value is passed on.
            float f2 = this.view.leftMarker.scrollBy(paramFloat);
            this.editWindow.setPlayheadFloat((float) (this.editWindow.getCurrentPosition() + this.loopOffset));
            this.view.rightMarker.position = (this.editWindow.getCurrentBeat() * this.view.samplesPerPixel);
            return f2;
        }
        float f1 = this.view.rightMarker.scrollBy(paramFloat);
        this.editWindow.seekToPosition(this.editWindow.getCurrentBeat() - this.loopOffset, false);
        this.view.leftMarker.position = (this.editWindow.getCurrentPosition() * this.view.samplesPerPixel);
        return f1;
    }

    @Override
    void draw(Canvas paramCanvas)
    {
        if (dragging)
            this.paint.setColor(this.green);
        else if (this.editWindow.transport.playing)
            this.paint.setColor(this.loopColor);
        else
            this.paint.setColor(this.teal);
        // setColor replaces the alpha with the color's own, so alpha 100 is applied after it.
        this.paint.setAlpha(100);
        float f1 = this.view.leftMarker.screenX;
        float f2 = this.view.rightMarker.screenX;
        // Leave out the part covered by the playhead while the track plays
        if ((!this.editWindow.isSelectionActive()) && (this.editWindow.isTrackPlaying()))
        {
            // When the playhead lies inside the band, the part right of it is drawn here. f2 then
            // moves to the playhead start, so the final draw covers the left part.
            if ((f1 <= this.view.playhead.screenX) && (f2 > this.view.playhead.screenX + this.view.playhead.width))
            {
                float f3 = this.view.playhead.screenX + this.view.playhead.width;
                float f4 = this.view.playhead.screenX;
                if ((f3 <= 0.0F) && (f2 > 0.0F))
                    f3 = 0.0F;
                if ((f2 > this.view.getWidth()) && (f3 < this.view.getWidth()))
                    f2 = this.view.getWidth();
                paramCanvas.drawRect(f3, 0.0F, f2, this.height, this.paint);
                f2 = f4;
            }
            else
            {
                // Otherwise, an end that falls inside the playhead is moved to the playhead's
                // edge.
                if ((f1 > this.view.playhead.screenX) && (f1 < this.view.playhead.screenX + this.view.playhead.width))
                    f1 = this.view.playhead.screenX + this.view.playhead.width;
                if ((f2 > this.view.playhead.screenX) && (f1 < this.view.playhead.screenX + this.view.playhead.width))
                    f2 = this.view.playhead.screenX;
            }
        }
        // Only edges that cross the view are clipped to it.
        if ((f1 <= 0.0F) && (f2 > 0.0F))
            f1 = 0.0F;
        float f5 = f2;
        if ((f2 > this.view.getWidth()) && (f1 < this.view.getWidth()))
            f5 = this.view.getWidth();
        this.paint.setStyle(Paint.Style.FILL);
        paramCanvas.drawRect(f1, 0.0F, f5, this.height, this.paint);
    }

    public void onTouch(float paramFloat1, float paramFloat2)
    {
        // A band covering the whole view ignores touches. Bands under 40 dp get a target 30 dp
        // wider on the left and 20 dp wider on the right.
        if ((this.screenX < 0.0F) && (this.screenX + this.width > this.view.viewWidth))
            return;
        if (this.width < 40.0F * this.view.density)
        {
            if (hitTestWithWidth(paramFloat1, paramFloat2, 30.0F * this.view.density, 50.0F * this.view.density))
            {
                this.longPressPending = true;
                this.view.wasHandleScrolling = true;
            }
            return;
        }
        if (hitTest(paramFloat1, paramFloat2))
        {
            this.longPressPending = true;
            this.view.wasHandleScrolling = true;
        }
    }

    public final void resetToLoop()
    {
        this.position = this.view.leftMarker.position;
        this.screenX = this.view.leftMarker.screenX;
        this.width = (this.view.rightMarker.position - this.position);
    }

    public void snapToGrid(boolean paramBoolean, float paramFloat)
    {
        // If paramFloat is right of the left marker, the right marker is re-placed loopOffset
        // samples after the left one. Otherwise the left marker is re-placed loopOffset samples
        // before the right one.
        if (paramFloat > this.view.leftMarker.position)
        {
            this.editWindow.seekToPosition(this.view.leftMarker.position / this.view.samplesPerPixel, false);
            this.editWindow.setTrackPosition(this.editWindow.getCurrentPosition() + this.loopOffset);
            this.view.rightMarker.position = (this.editWindow.getCurrentBeat() * this.view.samplesPerPixel);
        }
        else
        {
            this.editWindow.setTrackPosition((int) (this.view.rightMarker.position / this.view.samplesPerPixel));
            this.editWindow.seekToFloat((float) (this.editWindow.getCurrentBeat() - this.loopOffset));
            this.view.leftMarker.position = (this.editWindow.getCurrentPosition() * this.view.samplesPerPixel);
        }
        this.snappedPos = 0.0F;
        this.snapIndex = 0;
        if (this.editWindow.getEditMode() == 0)
        {
            int n = this.view.getTimeCodeSmallestStep();
            if (this.position < 0.0F)
                this.position = 0.0F;
            if ((!paramBoolean) && (n <= 0))
            {
                this.snappedPos = this.position;
                // Without a snap, the start is held back so the band's end does not pass
                // maxPosition.
                if (this.snappedPos + this.width > this.editWindow.maxPosition)
                    this.snappedPos = (this.editWindow.maxPosition - this.width);
                this.snapIndex = ((int) (this.snappedPos / this.view.samplesPerPixel));
            }
            else
            {
                if (paramBoolean)
                    n = this.view.getTimeCodeIntervalInMs();
                if (n == 0)
                    n = 1;
                snapToGrid(n);
                // The limit passed on is maxPosition minus the width, the furthest start that
                // keeps the end inside.
                stepBackward(this.editWindow.maxPosition - this.width, n);
            }
        }
        else
        {
            float f = this.view.getGridBarDisplayLenInSamples();
            // A band at or past maxPosition with bars under a quarter of the view snaps to the
            // last eighth-beat mark within the length. Unlike DragHandle, there is no 10-unit
            // slack.
            if ((!paramBoolean) && (this.position >= this.editWindow.maxPosition) && (this.view.samplesPerPixel * f < this.view.viewWidth / 4.0F))
            {
                // Bars are too small on screen: snap to an eighth of a beat
                float f3 = this.editWindow.beatWidth / 8.0F;
                this.beatIndex = ((int) ((int) (this.editWindow.isSelectionActive() ? Track2.getLongestLength() : this.editWindow.getLength()) / f3));
                this.snapIndex = ((int) (this.beatIndex * f3));
                if ((int) (this.snapIndex / f3) < this.beatIndex)
                    this.snapIndex = (1 + this.snapIndex);
                this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
                if (this.snappedPos > this.editWindow.maxPosition)
                {
                    this.beatIndex = (-1 + this.beatIndex);
                    this.snapIndex = ((int) (this.beatIndex * f3));
                    if ((int) (this.snapIndex / f3) < this.beatIndex)
                        this.snapIndex = (1 + this.snapIndex);
                    this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
                }
            }
            else
            {
                // The step is chosen as in RegionMarker.snapToGrid.
                if (this.editWindow.snapEnabled)
                {
                    if ((paramBoolean) || (this.editWindow.zoom >= this.editWindow.scrollStep))
                    {
                        if (!paramBoolean)
                            f /= 8.0F;
                    }
                    else
                    {
                        f /= 32.0F;
                    }
                }
                else if (this.editWindow.zoom < this.editWindow.scrollStep)
                {
                    f /= 32.0F;
                }
                snapToBeatGrid(f);
                stepToBeatBackward(this.editWindow.maxPosition - this.width, f);
            }
        }
        // Both markers are rewritten from the snapped start and the unchanged width, and the track
        // positions keep them loopOffset samples apart.
        this.position = this.snappedPos;
        this.view.leftMarker.position = this.position;
        this.editWindow.seekToPosition(this.snapIndex, false);
        this.editWindow.setTrackPosition(this.snapIndex + this.loopOffset);
        this.view.rightMarker.position = (this.position + this.width);
    }
}
