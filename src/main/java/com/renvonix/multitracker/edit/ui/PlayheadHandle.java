/*
 * Draggable handle for the position its EditWindow reports through getCurrentPosition, held in
 * view units as that value times samplesPerPixel. Dragging, snapping and scrolling keep position
 * between 0 and partner.position minus endPadding, then pass position divided by samplesPerPixel
 * to seekToPosition so the window follows the handle. hitTest starts a drag, onDrag moves the
 * handle or starts edge auto-scroll, and snapPlayhead aligns it to the time-code grid or the beat
 * grid depending on the window's edit mode.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.drawable.Drawable;

import com.renvonix.multitracker.main.ViewUtils;

public final class PlayheadHandle extends EditMarker
{
	public PlayheadHandle(Drawable d, EditView v, EditWindow w)
	{
		super(d, v, w);
	}

	@Override
	public final void update()
	{
		this.position = this.editWindow.getCurrentPosition() * this.view.samplesPerPixel;
		if (this.position < 0.0F)
			this.position = 0.0F;
	}

	@Override
	public final void onDrag(float touchX, float snapInterval)
	{
		// lastTouchX moves only when a step is applied, so small moves add up: with snapInterval
		// 3, two 2-pixel moves give dx 4 on the second and the handle then moves.
		float dx = touchX - this.lastTouchX;
		// near the right or left edge the view scrolls instead of the handle moving
		if (!this.edgeScrolling && this.screenX > this.view.getWidth() - this.width && this.partner.screenX > this.view.getWidth())
		{
			// edgeScrolling makes each edge auto-scroll start only once; an applied step clears it so
			// it can start again.
			this.edgeScrolling = true;
			startEdgeScroll(1);
		}
		else if (!this.edgeScrolling && this.screenX < this.width && dx < 0.0F && view.scrollPosition > this.view.sliderHandle.position)
		{
			this.edgeScrolling = true;
			startEdgeScroll(-1);
		}
		else if (Math.abs(dx) > snapInterval)
		{
			this.edgeScrolling = false;
			this.lastTouchX = touchX;
			scrollBy(dx);
			editWindow.commitEdit();
			return;
		}
	}

	@Override
	public final float snapScroll(float snapInterval)
	{
		return scrollBy(snapInterval);
	}

	@Override
	public final float scrollBy(float delta)
	{
		// Position stays within 0 to partner.position - endPadding. The return is old minus new.
		// For example, position 10, delta 5 and maxPos 12 give position 12 and return -2.
		float oldPos = this.position;
		float maxPos = this.partner.position - this.endPadding;
		if (this.position + delta <= 0.0F)
			this.position = 0.0F;
		else if (this.position + delta >= maxPos)
			this.position = maxPos;
		else
			this.position += delta;

		float seekPos = this.position / this.view.samplesPerPixel;
		// The window is told the position in samples, which is how a drag reaches the transport.
		this.editWindow.seekToPosition(seekPos, false);
		return oldPos - this.position;
	}

	@Override
	final boolean hitTest(float touchX, float y)
	{
		// When hitX is less than one width from the left edge, the touch box is two widths wide
		// instead of one; both boxes start half a width left of hitX and span from top minus
		// height, twice the height tall.
		float hitX = this.screenX + this.view.trailingOffset;
		if (hitX < this.width)
		{
			float hitWidth = this.width * 2.0F;

			if (ViewUtils.isPointInRect(touchX, y, hitX - this.width / 2.0F, this.top - this.height, hitWidth, this.height * 2.0F))
			{
				this.dragging = true;
				this.lastTouchX = touchX;
			}
		}
		else
		{
			float hitWidth = this.width;
			if (ViewUtils.isPointInRect(touchX, y, hitX - this.width / 2.0F, this.top - this.height, hitWidth, this.height * 2.0F))
			{
				this.dragging = true;
				this.lastTouchX = touchX;
			}
		}
		// Returns dragging, which this method only sets and never clears.
		return this.dragging;
	}

	public final void snapPlayhead(boolean snapToInterval)
	{
		// snappedPos and snapIndex start at 0 and are what gets applied at the end.
		this.snappedPos = 0.0F;
		this.snapIndex = 0;
		float maxPos = this.partner.position - this.endPadding;
		if (this.editWindow.getEditMode() == 0)
		{
			int timeCodeInterval = this.view.getTimeCodeSmallestStep();
			// Mode 0 snaps to time code when asked or when a smallest step exists; asking switches
			// to the full interval in ms.
			if (snapToInterval || timeCodeInterval > 0)
			{
				if (snapToInterval)
					timeCodeInterval = this.view.getTimeCodeIntervalInMs();
				snapToGrid(timeCodeInterval);
				stepBackward(maxPos, timeCodeInterval);
			}
			else
			{
				// Without a step the position is only clamped to 0 through maxPos and converted to
				// an index.
				snappedPos = position;
				if (snappedPos > maxPos)
					snappedPos = maxPos;
				if (snappedPos < 0.0F)
					snappedPos = 0.0F;
				snapIndex = (int)(snappedPos / this.view.samplesPerPixel);
			}
		}
		else
		{
			// With a 3200 grid: snap on and no interval request give 100 when zoom is below
			// scrollStep and 400 otherwise; an interval request keeps 3200; snap off gives 100
			// below scrollStep and 3200 otherwise.
			float gridSize = this.view.getGridBarDisplayLenInSamples();
			if (this.editWindow.snapEnabled)
			{
				if (!snapToInterval && this.editWindow.zoom < this.editWindow.scrollStep)
					gridSize /= 32.0F;
				else if (!snapToInterval)
					gridSize /= 8.0F;
			}
			else if (this.editWindow.zoom < this.editWindow.scrollStep)
				gridSize /= 32.0F;
			snapToBeatGrid(gridSize);
			stepToBeatBackward(maxPos, gridSize);
		}
		this.position = this.snappedPos;
		// seekToPosition receives snapIndex, the index the snap steps produced.
		this.editWindow.seekToPosition(this.snapIndex, false);
	}

	@Override
	final void layout(float anchorY)
	{
		this.width = this.drawable.getIntrinsicWidth();
		// height holds the full intrinsic height, so the touch box spans top ± that
		// height.
		this.height = this.drawable.getIntrinsicHeight();
		// top sits half the drawable's height past anchorY.
		this.top = anchorY + this.height / 2.0F;
	}
}
