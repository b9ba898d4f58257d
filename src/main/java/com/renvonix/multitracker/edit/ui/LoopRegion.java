/*
 * Draws and moves a loop band spanning view.leftMarker to view.rightMarker. update and resetToLoop
 * copy the left marker's position and screenX and take the width as the gap between the two
 * markers' positions. A drag moves the marker on the side the drag goes, then places the other one
 * loopOffset samples away through the edit window's current position and beat, so the band keeps
 * its length. snapToGrid first realigns the two markers from startPosition, then snaps the band's
 * left edge so the whole band stays inside maxPosition. draw fills the band, clipped to the view
 * and cut around the playhead while the track plays.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.Track2;

public class LoopRegion extends EditMarker
{
    /**
     * Fill color while the transport is playing; it is read from resources.
     */
    int loopColor;
    Paint paint;
    /**
     * Sample distance kept between the left and right markers whenever one of them is moved
     * through this band.
     */
    int loopOffset;
    /**
     * Idle fill; draw resets alpha to 100 after setting any of these colors.
     */
    int teal = Color.argb(100, 0, 210, 164);
    int green = Color.argb(100, 0, 255, 100);

    public LoopRegion(EditView editView, EditWindow editWindow)
    {
        // No drawable is passed; layout and draw never use one, and kind 1 marks a loop band.
        super(null, editView, editWindow);
        this.kind = 1;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.loopColor = ContextCompat.getColor(editView.getContext(), R.color.loopcolor);
    }

    @Override
    final void layout(float margin)
    {
        // Width starts at zero until update measures the gap between markers; the height is the
        // full view height.
        this.width = 0.0F;
        this.height = this.view.getHeight();
    }

    @Override
    final boolean hitTest(float x, float y)
    {
        // The hit area excludes a strip one left-marker height tall at the top and at the bottom.
        // A hit records lastTouchX but, unlike the handles, does not set dragging.
        if (ViewUtils.isPointInRect(x, y, this.screenX + this.view.trailingOffset, this.top + this.view.leftMarker.height, this.width, this.height - 2.0F * this.view.leftMarker.height))
        {
            this.lastTouchX = x;
            return true;
        }
        return false;
    }

    /**
     * extraLeft widens the area to the left. extraWidth is added to the width, so the gain on
     * the right is extraWidth minus extraLeft.
     */
    final boolean hitTestWithWidth(float x, float y, float extraLeft, float extraWidth)
    {
        if (ViewUtils.isPointInRect(x, y, this.screenX + this.view.trailingOffset - extraLeft, this.top + this.view.leftMarker.height, this.width + extraWidth, this.height - 2.0F * this.view.leftMarker.height))
        {
            this.lastTouchX = x;
            return true;
        }
        return false;
    }

    @Override
    public void update()
    {
        // screenX is copied from the left marker rather than computed here.
        this.position = this.view.leftMarker.position;
        this.screenX = this.view.leftMarker.screenX;
        this.width = (this.view.rightMarker.position - this.position);
    }

    @Override
    public void onDrag(float x, float slop)
    {
        float dx = x - this.lastTouchX;
        // Edge scrolling is tested on the touch x, within half a left-marker width of either
        // border.
        if ((!this.edgeScrolling) && (x > this.view.getWidth() - this.view.leftMarker.width / 2.0F))
        {
            this.edgeScrolling = true;
            startEdgeScroll(1);
            return;
        }
        if ((!this.edgeScrolling) && (x < this.view.leftMarker.width / 2.0F))
        {
            this.edgeScrolling = true;
            startEdgeScroll(-1);
            return;
        }
        if (Math.abs(dx) > slop)
        {
            this.edgeScrolling = false;
            this.lastTouchX = x;
            scrollBy(dx);
            this.editWindow.commitEdit();
        }
    }

    @Override
    public float scrollBy(float dx)
    {
        // Move the marker on the side of the drag and let the other one follow at the loop length
        if (dx < 0.0F)
        {
            // A leftward drag lets the left marker clamp itself. The playhead then goes to the
            // current position plus loopOffset, and the right marker is placed from the current
            // beat, so it trails at the loop length. The result is whatever the left marker
            // reports.
            float leftScrolled = this.view.leftMarker.scrollBy(dx);
            this.editWindow.setPlayheadFloat((float) (this.editWindow.getCurrentPosition() + this.loopOffset));
            this.view.rightMarker.position = (this.editWindow.getCurrentBeat() * this.view.samplesPerPixel);
            return leftScrolled;
        }
        // A zero or rightward dx moves the right marker, then seeks loopOffset before the current
        // beat and places the left marker from the current position.
        float rightScrolled = this.view.rightMarker.scrollBy(dx);
        this.editWindow.seekToPosition(this.editWindow.getCurrentBeat() - this.loopOffset, false);
        this.view.leftMarker.position = (this.editWindow.getCurrentPosition() * this.view.samplesPerPixel);
        return rightScrolled;
    }

    @Override
    void draw(Canvas canvas)
    {
        if (dragging)
            this.paint.setColor(this.green);
        else if (this.editWindow.transport.playing)
            this.paint.setColor(this.loopColor);
        else
            this.paint.setColor(this.teal);
        // Applied after setColor, this makes every fill 100 alpha regardless of the color's own
        // alpha.
        this.paint.setAlpha(100);
        float leftX = this.view.leftMarker.screenX;
        float rightX = this.view.rightMarker.screenX;
        // Leave out the part covered by the playhead while the track plays
        if ((!this.editWindow.isSelectionActive()) && (this.editWindow.isTrackPlaying()))
        {
            // When the playhead lies inside the band, the part right of it is drawn here. rightX then
            // moves to the playhead start, so the final draw covers the left part.
            if ((leftX <= this.view.playhead.screenX) && (rightX > this.view.playhead.screenX + this.view.playhead.width))
            {
                float afterPlayheadX = this.view.playhead.screenX + this.view.playhead.width;
                float playheadX = this.view.playhead.screenX;
                // This first rect covers playhead-end to band-end, clipped to the view on both
                // sides.
                if ((afterPlayheadX <= 0.0F) && (rightX > 0.0F))
                    afterPlayheadX = 0.0F;
                if ((rightX > this.view.getWidth()) && (afterPlayheadX < this.view.getWidth()))
                    rightX = this.view.getWidth();
                canvas.drawRect(afterPlayheadX, 0.0F, rightX, this.height, this.paint);
                rightX = playheadX;
            }
            else
            {
                // Otherwise the band is trimmed: a left edge inside the playhead moves to its
                // right side, and a right edge past the playhead start is cut back to it.
                if ((leftX > this.view.playhead.screenX) && (leftX < this.view.playhead.screenX + this.view.playhead.width))
                    leftX = this.view.playhead.screenX + this.view.playhead.width;
                if ((rightX > this.view.playhead.screenX) && (leftX < this.view.playhead.screenX + this.view.playhead.width))
                    rightX = this.view.playhead.screenX;
            }
        }
        // Only the visible part is filled. For example, leftX -50 and rightX 900 on a 720-wide
        // view draws from 0 to 720.
        if ((leftX <= 0.0F) && (rightX > 0.0F))
            leftX = 0.0F;
        float clippedRightX = rightX;
        if ((rightX > this.view.getWidth()) && (leftX < this.view.getWidth()))
            clippedRightX = this.view.getWidth();
        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(leftX, 0.0F, clippedRightX, this.height, this.paint);
    }

    public void onTouch(float x, float y)
    {
        // A band that starts left of the view and ends past its width takes no touches.
        if ((this.screenX < 0.0F) && (this.screenX + this.width > this.view.viewWidth))
            return;
        // Bands narrower than 40 dp get a wider target: 30 dp more on the left and 50 dp added to
        // the width, so 20 dp more on the right. At density 2 that is 60 px and 100 px.
        if (this.width < 40.0F * this.view.density)
        {
            if (hitTestWithWidth(x, y, 30.0F * this.view.density, 50.0F * this.view.density))
            {
                // A hit arms the long press and marks the view as handle scrolling; a miss changes
                // neither.
                this.longPressPending = true;
                this.view.wasHandleScrolling = true;
            }
            return;
        }
        if (hitTest(x, y))
        {
            this.longPressPending = true;
            this.view.wasHandleScrolling = true;
        }
    }

    public final void resetToLoop()
    {
        // Same state as update: left edge from the left marker and width as the marker gap.
        this.position = this.view.leftMarker.position;
        this.screenX = this.view.leftMarker.screenX;
        this.width = (this.view.rightMarker.position - this.position);
    }

    public void snapToGrid(boolean snapToInterval, float startPosition)
    {
        // If startPosition is right of the left marker, the right marker is re-placed loopOffset
        // samples after the left one. Otherwise the left marker is re-placed loopOffset samples
        // before the right one.
        if (startPosition > this.view.leftMarker.position)
        {
            // Dividing by samplesPerPixel turns the pixel position back into a sample index for
            // the seek.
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
            int timeCodeInterval = this.view.getTimeCodeSmallestStep();
            // Negative positions are clamped to zero before rounding.
            if (this.position < 0.0F)
                this.position = 0.0F;
            // Without forced snap or a step, the position is kept but pulled back so position plus
            // width stays within maxPosition.
            if ((!snapToInterval) && (timeCodeInterval <= 0))
            {
                this.snappedPos = this.position;
                if (this.snappedPos + this.width > this.editWindow.maxPosition)
                    this.snappedPos = (this.editWindow.maxPosition - this.width);
                this.snapIndex = ((int) (this.snappedPos / this.view.samplesPerPixel));
            }
            else
            {
                if (snapToInterval)
                    timeCodeInterval = this.view.getTimeCodeIntervalInMs();
                // A zero interval becomes 1 before the helpers use it.
                if (timeCodeInterval == 0)
                    timeCodeInterval = 1;
                snapToGrid(timeCodeInterval);
                // The backward limit is maxPosition minus width, so the right edge still fits.
                stepBackward(this.editWindow.maxPosition - this.width, timeCodeInterval);
            }
        }
        else
        {
            float gridSize = this.view.getGridBarDisplayLenInSamples();
            // At the end with bars under a quarter of the view width, the band snaps to an
            // eighth-beat of the length. Unlike the handle, there is no 10-pixel allowance past
            // maxPosition.
            if ((!snapToInterval) && (this.position >= this.editWindow.maxPosition) && (this.view.samplesPerPixel * gridSize < this.view.viewWidth / 4.0F))
            {
                // Bars are too small on screen: snap to an eighth of a beat
                float eighthBeat = this.editWindow.beatWidth / 8.0F;
                this.beatIndex = ((int) ((int) (this.editWindow.isSelectionActive() ? Track2.getLongestLength() : this.editWindow.getLength()) / eighthBeat));
                this.snapIndex = ((int) (this.beatIndex * eighthBeat));
                if ((int) (this.snapIndex / eighthBeat) < this.beatIndex)
                    this.snapIndex = (1 + this.snapIndex);
                this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
                if (this.snappedPos > this.editWindow.maxPosition)
                {
                    this.beatIndex = (-1 + this.beatIndex);
                    this.snapIndex = ((int) (this.beatIndex * eighthBeat));
                    if ((int) (this.snapIndex / eighthBeat) < this.beatIndex)
                        this.snapIndex = (1 + this.snapIndex);
                    this.snappedPos = (this.snapIndex * this.view.samplesPerPixel);
                }
            }
            else
            {
                if (this.editWindow.snapEnabled)
                {
                    if ((snapToInterval) || (this.editWindow.zoom >= this.editWindow.scrollStep))
                    {
                        if (!snapToInterval)
                            gridSize /= 8.0F;
                    }
                    else
                    {
                        gridSize /= 32.0F;
                    }
                }
                else if (this.editWindow.zoom < this.editWindow.scrollStep)
                {
                    gridSize /= 32.0F;
                }
                // Same grid subdivision rule as the handles, then a backward step limited by the
                // band width.
                snapToBeatGrid(gridSize);
                stepToBeatBackward(this.editWindow.maxPosition - this.width, gridSize);
            }
        }
        // The left marker takes the snapped edge and the track seeks there. The right marker goes
        // loopOffset samples later in the track and stays width pixels away on screen.
        this.position = this.snappedPos;
        this.view.leftMarker.position = this.position;
        this.editWindow.seekToPosition(this.snapIndex, false);
        this.editWindow.setTrackPosition(this.snapIndex + this.loopOffset);
        this.view.rightMarker.position = (this.position + this.width);
    }
}
