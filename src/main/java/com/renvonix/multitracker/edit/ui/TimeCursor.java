/*
 * Draws a vertical cursor line at its position and lets it be dragged between 0 and
 * editWindow.fixedEnd. update does nothing, so only scrollBy moves it, and draw uses the position
 * directly as the screen x.
 */
package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.renvonix.multitracker.main.ViewUtils;

public final class TimeCursor extends EditMarker
{
    int color = Color.argb(100, 255, 99, 0);
    private Paint paint = new Paint();

    public TimeCursor(Drawable drawable, EditView editView, EditWindow editWindow)
    {
        super(drawable, editView, editWindow);
        this.paint.setAlpha(100);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2.0F);
        this.paint.setColor(this.color);
        // setColor also sets alpha from the color, so this final call leaves the stroke at 230
        // alpha.
        this.paint.setAlpha(230);
    }

    @Override
    final void layout(float top_)
    {
        this.top = top_;
        width = drawable.getIntrinsicWidth();
        // The cursor is as tall as the view; its width comes from the drawable.
        height = view.getHeight();
    }

    @Override
    public final void update()
    {
    }

    @Override
    final void draw(Canvas canvas)
    {
        canvas.drawLine(position, 0.0F, position, this.view.getHeight(), this.paint);
    }

    @Override
    public final void onDrag(float x, float slop)
    {
        float dx = x - this.lastTouchX;
        // Moves are taken only while the cursor is at or before fixedEnd; small moves add up until
        // they pass slop.
        if ((Math.abs(dx) > slop) && (position <= this.editWindow.fixedEnd))
        {
            this.lastTouchX = x;
            scrollBy(dx);
            this.editWindow.commitEdit();
        }
    }

    @Override
    public final float scrollBy(float dx)
    {
        position = (dx + position);
        if (position >= this.editWindow.fixedEnd)
            position = this.editWindow.fixedEnd;
        if (position < 0.0F)
            position = 0.0F;
        // The new position is returned, not the distance moved.
        return position;
    }

    @Override
    final boolean hitTest(float x, float y)
    {
        if (x < width / 2.0F)
            x -= width / 2.0F;
        // The target is one drawable width centred on the line, leaving out its top quarter.
        if (ViewUtils.isPointInRect(x, y, -(width / 2.0F) + position, height / 4.0F + this.top, width, height - height / 4.0F))
        {
            this.dragging = true;
            this.lastTouchX = x;
        }
        return this.dragging;
    }
}
