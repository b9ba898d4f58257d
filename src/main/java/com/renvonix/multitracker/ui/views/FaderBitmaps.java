/*
 * Prerenders the images a fader draws each frame: a segmented level meter, a glow strip, and a
 * button face plus a recording variant. Sizes come from the caller's layout values and the screen
 * density. Callers read the public fields after calling build. trackBounds is refreshed on every
 * call, but the bitmaps are regenerated only when the frame counter wraps, so the instance keeps
 * its state between calls.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.ui.ScreenMetrics;

public final class FaderBitmaps {
    public Bitmap recordingBitmap;
    public Bitmap meterBitmap;
    public Bitmap glowBitmap;
    public Bitmap buttonBitmap;
    public Rect glowBounds;
    public Rect trackBounds;
    public float buttonHeight,buttonWidth;
    int frameCounter;
    boolean built = false;

    public final void build(Context context, int controlWidth, int height, int drawableWidth,
                            float left, float top, float width, float meterHeight,
                            ScreenMetrics metrics) {
        // frameCounter cycles through 0, 1, 2, 3 and back to 0. It is 0 on the first call and on
        // every fourth call after that, and only then is built cleared. So the bitmaps are rebuilt
        // on calls 1, 5, 9 and so on, and the calls in between return early.
        if(frameCounter == 0){
            built = false;
        }

        frameCounter++;
        if(frameCounter > 3){
            frameCounter = 0;
        }

        // Recomputed before the early return, so it follows the current position even on calls
        // that reuse the cached bitmaps.
        trackBounds = new Rect((int)left, 0, (int)(left + width), (int)(top + height));
        if (built) {
            return;
        }
        final Drawable glowDrawable = ContextCompat.getDrawable(context, R.drawable.fadergleuf_soft2);
        final Drawable buttonDrawable = ContextCompat.getDrawable(context, R.drawable.fader_button);
        final Drawable recordingDrawable = ContextCompat.getDrawable(context,R.drawable.fader_recording);

        // Drawn at runtime because it depends on the screen density.
        meterBitmap = Bitmap.createBitmap((int)width, (int)meterHeight, Bitmap.Config.RGB_565);
        final Canvas tmpcanvastje = new Canvas(meterBitmap);
        // Rounds one density-independent pixel to whole pixels; at density 2.0 this is (int)2.5 =
        // 2.
        final int segmentGap = (int) (1.0f * metrics.density + 0.5f);     //<-- Gap between segments

        final float uchwidth = meterHeight / 10.0f;
        final float uchleft = meterHeight - uchwidth;

        tmpcanvastje.drawColor(Color.BLACK); // Set all to black background

        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        for (int idx = 0; idx < 10; idx++) {
            if (idx < 8) {  // lower 8 segments
                paint.setColor(ContextCompat.getColor(context, R.color.computergreen));
            }else{  // top 2 segments
                paint.setColor(ContextCompat.getColor(context, R.color.orange));
            }

            // Segment 0 sits at the bottom and each later one is one slot higher. With meterHeight
            // 100 and gap 2, a slot is 10 high: segment 0 spans 88 to 94 and segment 9 spans -2 to
            // 4. The black background shows as bands between segments.
            final float segmentTop = uchleft - (idx * uchwidth) + 0.0f - segmentGap;
            tmpcanvastje.drawRect(
                    0.0f,
                    segmentTop,
                    width + 0.0f,
                    segmentTop + uchwidth - (segmentGap*2),
                    paint);
        }


        // Draw glow group.
        glowDrawable.setBounds(
                (controlWidth/2)-((drawableWidth/2)),
                0,
                (controlWidth/2)+((drawableWidth/2)),
                height);
        glowBounds = glowDrawable.copyBounds();
        glowBitmap = Bitmap.createBitmap(glowBounds.width(), glowBounds.height(), Bitmap.Config.ARGB_8888);
        final Canvas glowCanvas = new Canvas(glowBitmap);
        glowCanvas.translate(-glowBounds.left,  glowBounds.top);
        glowDrawable.draw(glowCanvas);

        // Scale the button to the width of the glow drawable
        buttonWidth = glowDrawable.getBounds().width();
        // Keeps the button's aspect ratio: an intrinsic 40x20 button in a 60 pixel glow width
        // gives factor 1.5 and height 30.
        final float modifierFactor = buttonWidth / buttonDrawable.getIntrinsicWidth();
        buttonHeight = buttonDrawable.getIntrinsicHeight() * modifierFactor;

        // Faders shorter than 100 dp get the button at half size in both directions, e.g. 60x30
        // becomes 30x15.
        if (height < 100 * metrics.density) {
            buttonWidth = buttonWidth/2;
            buttonHeight = buttonHeight/2;
        }

        this.buttonBitmap = Bitmap.createBitmap((int)buttonWidth, (int)buttonHeight, Bitmap.Config.ARGB_8888);
        final Canvas buttonCanvas = new Canvas(buttonBitmap);
        ViewUtils.setBoundsFromTopLeft(buttonDrawable, 0, 0, buttonWidth, buttonHeight);
        buttonDrawable.draw(buttonCanvas);

        this.recordingBitmap = Bitmap.createBitmap((int)buttonWidth, (int)buttonHeight, Bitmap.Config.ARGB_8888);
        final Canvas recButtonCanvas = new Canvas(recordingBitmap);
        ViewUtils.setBoundsFromTopLeft(recordingDrawable, 0, 0, buttonWidth, buttonHeight);
        recordingDrawable.draw(recButtonCanvas);

        built = true;
    }

}
