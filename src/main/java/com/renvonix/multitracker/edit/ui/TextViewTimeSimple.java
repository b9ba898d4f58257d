/*
 * Draws a three-character number from its digits buffer on a black background. Each size change
 * refits the text size to the string "000", recomputes the centred draw point and then calls the
 * single registered listener. length starts at 0, so nothing is drawn until a caller sets length
 * and the digits.
 */
package com.renvonix.multitracker.edit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renvonix.multitracker.main.ViewUtils;

public class TextViewTimeSimple extends TextView {

    private TextPaint paint;
    public int value;
    public int startIndex = 0;
    public int length;
    public char[] digits;
    private int textWidth;
    private int textHeight;
    private int centerOffset; 
    private int drawX;
    private int drawY;
    
    SizeChangedListener listener;
    
    float charWidth;

    public static abstract interface SizeChangedListener {
    	public void onChanged();
    }

    public TextViewTimeSimple(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public TextViewTimeSimple(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public TextViewTimeSimple(Context context) {
		super(context);
		initPaint();
	}
	    
    private void initPaint() {
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        digits = new char[3];
    }
    
    /**
     * Holds one listener; each call replaces the previous one, and null turns notification off.
     */
    public void setOnSizeChangedListener (SizeChangedListener listener){
    	this.listener = listener;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xff000000);
        canvas.drawText(digits, startIndex, length - startIndex, drawX, drawY, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
		// The buffer is replaced on every size change, so digits written earlier are lost. The
		// listener runs last so it can refill them.
		digits = new char[3];
        String formattedRightString = "000";
        
        ViewUtils.fitTextSize(formattedRightString, this, 14.0f, this.getHeight(), this.getWidth());
        paint.setTextSize(this.getTextSize());

        textHeight = ViewUtils.measureTextHeight(formattedRightString, paint);
        textWidth = ViewUtils.measureTextWidth(formattedRightString, paint);

        Rect rtext = new Rect();
        paint.getTextBounds(formattedRightString, 0, formattedRightString.length(), rtext);

        float half_width = rtext.width() / 2f;
        centerOffset = (int) (half_width - rtext.left);
        // The baseline sits half a text height above the bottom, and drawX centres the measured
        // width.
        drawY = this.getHeight() - textHeight / 2;
        paint.setColor(this.getCurrentTextColor());
        charWidth = rtext.width() / formattedRightString.length();

        //center align
        drawX = getWidth() / 2 - (textWidth / 2);
        
        if(listener != null)
        	listener.onChanged();
        
        rtext.width();
    }

}
