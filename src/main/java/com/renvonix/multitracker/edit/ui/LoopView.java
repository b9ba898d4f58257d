/*
 * Draws a compact loop overview inside the EditView frame: coloured bands at the top and bottom
 * edges, ruler labels, a grid, one horizontal bar per track, the loop markers and range handle,
 * and the ruler ticks. Marker hit tests go to the markers, and other touches reach rangeHandle
 * only inside the vertical band between the margins. setCanvasSize divides the height into four
 * track rows, which onDraw uses. Snapping a marker during playback may call forward or rewind;
 * when stopped, it recomputes the playhead beat.
 */
package com.renvonix.multitracker.edit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class LoopView extends EditView {

	// -------- constructors
	public LoopView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// -------- method overrides
	@Override
	protected final void handleTap() {
		editWindow.refreshView();
	}
	
	@Override
	public final void startDragAt(float x, float y, float edgeScrollMargin) {
		// With margin 20 and viewHeight 200, only touches with y strictly between 20 and 180 reach
		// the range handle.
		if (y > edgeScrollMargin && y < viewHeight - edgeScrollMargin)
			rangeHandle.onTouch(x, y);
	}
	
	@Override
	protected final boolean isOverRightMarker(float x, float y) {
		return rightMarker.hitTest(x, y);
	}

	@Override
	protected final boolean isOverLeftMarker(float x, float y) {
		return leftMarker.hitTest(x, y);
	}

	@Override
	public final float timeToX(long t) {
		// t is not read: the scroll position jumps to editWindow.maxPosition, and that value is
		// returned.
		scrollPosition = editWindow.maxPosition;
		return scrollPosition;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// draw edges
		paint.setColor(edgeColor);
		canvas.drawRect(0, 0, viewWidth, markerRadius, paint);
		canvas.drawRect(0, viewHeight - markerRadius, viewWidth, viewHeight, paint);

		// draw labels
		timeRuler.drawLabel(canvas);
		timeCodeRuler.drawTitle(canvas);

		// clip region for tracks and loop rectangle
		updateScrollOffsets();
		// Records the offset used for this frame after updateScrollOffsets has refreshed it.
		lastDrawPos = scrollOffset;
		canvas.save();
		canvas.clipRect(0, markerRadius, viewWidth, viewHeight - markerRadius);

		try {

			// compute grid offset and draw grid
			canvas.save();
			// The grid, track bars, range handle and markers share this shift; the slider handle
			// is drawn after it is undone.
			canvas.translate(trailingOffset, 0);
			gridLayout.drawGrid(canvas, scrollOffset, 0, getWidth(), true);

			// draw a bar per track
			paint.setStrokeWidth(handleRadius);
			for (int i = 0; i < scratchColors.length; i++) {
				// Each bar runs from 0 to the track's value scaled by samplesPerPixel, minus the
				// scroll, clamped at 0. Row i is centred at topOffset + bottomOffset * i +
				// bottomOffset / 2, so with topOffset 20 and bottomOffset 40, row 1 sits at y =
				// 80.
				int x = (int) (-scrollOffset + scratchColors[i] * samplesPerPixel);
				if (x < 0)
					x = 0;
				if (editWindow.isOffsetAllowed(i))
					paint.setColor(0xff888888);
				else
					paint.setColor(trackColors[i]);
				canvas.drawLine(0, topOffset + bottomOffset * i + bottomOffset / 2, x, topOffset + bottomOffset * i + bottomOffset / 2, paint);
			}
			leftMarker.updatePosition();
			rightMarker.updatePosition();
			// Resets the range handle to the loop before it is drawn, so the frame shows the
			// current loop.
			rangeHandle.resetToLoop();
			rangeHandle.draw(canvas);
			leftMarker.draw(canvas);
			rightMarker.draw(canvas);

			// undo the grid translation
			canvas.restore();
			sliderHandle.draw(canvas);

			// label drawing in full view
			canvas.restore(); // from first canvas.save

			// time labels drawing
			canvas.save();
			canvas.translate(trailingOffset, 0);
			timeRuler.drawTicks(canvas);
			timeCodeRuler.drawTicks(canvas);
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
	}

	// /////////////////////////////////////
	// setCanvasSize //
	// /////////////////////////////////////
	@Override
	public final void setCanvasSize(float pixelsPerSecond, float pixelsPerCalculatedSample) {

		// For example, a height of 200 and markerRadius 10 give 200 - 40 = 160 usable pixels,
		// topOffset 100 - 80 = 20, and four rows of 40.
		int usableHeight = (int) (pixelsPerCalculatedSample - (int) (markerRadius * 4.0F));
		topOffset = (int) ((pixelsPerCalculatedSample / 2) - usableHeight / 2);
		bottomOffset = (int) (usableHeight / 4);
		handleRadius = density * 5.0F;
		editWindow.fixedEnd = (int) pixelsPerSecond / 2;
		editWindow.autoScroll = true;
	}

	// -------- internal methods
	@Override
	protected final void snapRightMarker() {
		// The right marker snaps with canPaste() as the subdivision. During playback, if the
		// marker lies before scrollPosition, playback is sent forward; when stopped, the playhead
		// beat is recomputed.
		rightMarker.snapToGrid(editWindow.canPaste());
		if (editWindow.transport.playing) {
			if (rightMarker.position < scrollPosition)
				editWindow.forward();
		} else {
			editWindow.computePlayheadBeat();
		}
	}

	@Override
	protected final void snapLeftMarker() {
		// Mirror of snapRightMarker: during playback, a left marker past scrollPosition sends
		// playback back.
		leftMarker.snapPlayhead(editWindow.canPaste());
		if (editWindow.transport.playing) {
			if (leftMarker.position > scrollPosition)
				editWindow.rewind();
		} else {
			editWindow.computePlayheadBeat();
		}
	}
	
}
