package com.renvonix.multitracker.edit.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.renvonix.multitracker.main.ViewUtils;

/**
 * A vertical line over the full view height, dragged between 0 and fixedEnd.
 */
public final class TimeCursor extends EditMarker
{
    int color = Color.argb(100, 255, 99, 0);
    private Paint paint = new Paint();

    public TimeCursor(Drawable paramDrawable, EditView paramEditView, EditWindow paramEditWindow)
    {
        super(paramDrawable, paramEditView, paramEditWindow);
        this.paint.setAlpha(100);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2.0F);
        this.paint.setColor(this.color);
        // setColor also takes the alpha from the color, so the final opacity must be set after it.
        this.paint.setAlpha(230);
    }

    @Override
    final void layout(float top_)
    {
        this.top = top_;
        width = drawable.getIntrinsicWidth();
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
    public final void onDrag(float paramFloat1, float paramFloat2)
    {
        float f = paramFloat1 - this.lastTouchX;
        // Drags are accepted only while the cursor is at or before fixedEnd; scrollBy keeps it
        // there.
        if ((Math.abs(f) > paramFloat2) && (position <= this.editWindow.fixedEnd))
        {
            this.lastTouchX = paramFloat1;
            scrollBy(f);
            this.editWindow.commitEdit();
        }
    }

    @Override
    public final float scrollBy(float paramFloat)
    {
        position = (paramFloat + position);
        if (position >= this.editWindow.fixedEnd)
            position = this.editWindow.fixedEnd;
        if (position < 0.0F)
            position = 0.0F;
        // Unlike the other markers, this returns the new position rather than the distance moved.
        return position;
    }

    @Override
    final boolean hitTest(float paramFloat1, float paramFloat2)
    {
        if (paramFloat1 < width / 2.0F)
            paramFloat1 -= width / 2.0F;
        if (ViewUtils.isPointInRect(paramFloat1, paramFloat2, -(width / 2.0F) + position, height / 4.0F + this.top, width, height - height / 4.0F))
        {
            this.dragging = true;
            this.lastTouchX = paramFloat1;
        }
        return this.dragging;
    }
}
