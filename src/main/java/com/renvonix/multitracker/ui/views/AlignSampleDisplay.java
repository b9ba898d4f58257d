/*
 * Shows a scrolling waveform of one track and lets the user slide it left or right to set a sample
 * offset, clamped to plus or minus scrollRange.sampleRate. onSizeChanged derives the pixel scale
 * and buffer sizes. rebuildWaveform fetches samples and renders them off the UI thread into
 * waveBitmap, and onDraw draws that bitmap shifted by scrollX with a handle line on top. Touch
 * drags, the nudge buttons and their repeat threads all change offset and reset scrollX to offset
 * times pxPerSample, and saveOffset hands the offset to the engine. Touches are ignored while the
 * engine reports it is running.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.math.BigDecimal;

public class AlignSampleDisplay extends ImageView {
    int doubleTapMs = 300;
    public float handleX;
    /**
     * Pixels per sample; stays 0 until onSizeChanged runs with a session, and rebuildWaveform does
     * nothing while it is not positive.
     */
    float pxPerSample;
    private double sampleScale;
    public int handleColor;
    public AudioConfig scrollRange;
    public int sampleCount;
    public boolean running;
    /**
     * Offset in samples; a positive offset shows as a negative time in the label, and each writer
     * also sets scrollX from it.
     */
    public int offset;
    public Track2 engine;
    public AudioEngine session;
    public int paintColor;

    public AlignSampleDisplay(Context context) {
        super(context);
    }

    Bitmap waveBitmap;
    Canvas waveCanvas;
    private float viewWidth, viewHeight;
    float scrollX;
    long lastTapTime;
    boolean rendered;
    public int highlightColor;
    public int disabledColor;
    private float touchStartX;
    private int bitmapPadding;
    float lastDrawX = -99999, drawX = 0;
    private boolean dragging;
    private Paint paint = new Paint();

    private short[] samples;
    public Button increaseButton, decreaseButton;
    public TextView timeView;
    String timeLabel;
    private float density;

    public AlignSampleDisplay(Context context, AttributeSet aset) {
        super(context, aset);
        highlightColor = Color.argb(255, 41, 248, 236);
        disabledColor = Color.GRAY;
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        if (w > 0) {
            if (viewWidth > 0 && viewHeight > 0 && session != null) {
                // Leaves one session sample rate's worth of samples off each side of the visible
                // width: with width 1000, rate 100 and sampleCount 1200, each sample gets 1 px,
                // padding is 100 px and the bitmap is 1200 px wide.
                pxPerSample = viewWidth / (sampleCount - session.settings.sampleRate * 2);
                bitmapPadding = (int) (session.settings.sampleRate * pxPerSample);

                waveBitmap = Bitmap.createBitmap((int) viewWidth + bitmapPadding * 2, (int) viewHeight, Bitmap.Config.RGB_565);
                waveCanvas = new Canvas(waveBitmap);
                // Maps a full-scale 16-bit sample to half the height, so lines drawn up and down
                // from the centre just fill the view.
                sampleScale = viewHeight / 32767.0F;
                sampleScale /= 2.0;
                paint = new Paint();
                paint.setColor(highlightColor);
                // The offset is reset before rebuilding, so a new size starts from an unshifted
                // waveform.
                offset = 0;
                rebuildWaveform();
            }
            // The label is refreshed even without a new bitmap, but updateTimeLabel returns early
            // when there is no session.
            updateTimeLabel();
        }
    }

    public final void rebuildWaveform() {
        if (pxPerSample <= 0) {
            return;
        }
        // samples must be set before the render task starts, because the task reads the field.
        samples = engine.engine3.getAlignedSamples(this, sampleCount, bitmapPadding);
        scrollX = offset * pxPerSample;
        engine.seekToReadOffset();

        // Rendering runs on a background thread into waveCanvas, so the postInvalidate below may
        // still show old bitmap contents; the task's onPostExecute invalidates again once drawing
        // is done.
        new WaveformRenderTask().execute();

        postInvalidate();
    }

    private void saveOffset() {
        // With an empty engine buffer the offset stays only in this view.
        if (engine.engine3.getLength() <= 0) {
            return;
        }
        engine.setEnginePosition(offset);
    }

    final void commitOffset() {
        saveOffset();

        postInvalidate();
    }

    final void nudgeOffset(int delta) {
        // Each step is 1% of the range, and the float result is truncated into the int field: with
        // a range of 44100, one step moves 441 samples, and 100 steps reach the clamp.
        int offsetRange = scrollRange.sampleRate;
        offset += delta * .01F * offsetRange;
        if (offset > offsetRange) {
            offset = offsetRange;
        } else if (offset < -offsetRange) {
            offset = -offsetRange;
        }
        // postInvalidate rather than invalidate lets the repeat threads call this from off the UI
        // thread.
        scrollX = offset * pxPerSample;
        postInvalidate();
    }

    final void updateTimeLabel() {
        if (session == null) {
            return;
        }
        // Negates the offset: offset 22050 at 44100 Hz gives -0.5.
        float theTimeSeconds = (float) -offset / (float) session.settings.sampleRate;
        String text = "" + new BigDecimal(Float.toString(theTimeSeconds)).toPlainString();
        String trimmedText;
        try {
            // Keeps two decimals and pads one zero when needed: -0.5 becomes -0.50, 0.01 stays
            // 0.01, and a string with no point is kept whole.
            int point = text.indexOf('.');
            int idx = point + 1 + 2;
            if (point == -1) {
                idx = text.length();
            } else if (idx > text.length()) {
                text += "0";
            }
            trimmedText = text.substring(0, idx);
        } catch (Exception e) {
            e.printStackTrace();
            trimmedText = text.substring(text.length() - 2, text.length());
        }
        timeLabel = trimmedText + "s";
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int offsetRange = scrollRange.sampleRate;

        float rawX = event.getX();
        // While the engine runs, every touch is consumed with no effect.
        if (engine.isRunning() == true) {
            return true;
        }

        // Outside mode 1, a drag changes the stored offset and is saved on release; in mode 1,
        // each move instead reports its change in samples to setEngineVolume, and nothing is
        // saved.
        if (session.mode != 1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && engine.isRunning() == false) {
                dragging = true;
                touchStartX = rawX;

                // detect a double tap
                if (System.currentTimeMillis() - lastTapTime < doubleTapMs) {
                    // A double tap resets to zero and saves at once; returning false from the down
                    // event means the rest of this gesture is not delivered here.
                    offset = 0;
                    scrollX = 0;

                    updateTimeLabel();
                    if (timeView != null) {
                        timeView.setText(timeLabel);
                    }
                    saveOffset();
                    invalidate();

                    return false;
                }
                // remember the time of this tap in case there's another
                lastTapTime = System.currentTimeMillis();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (dragging) {
                    float dx = rawX - touchStartX;
                    touchStartX = rawX;
                    scrollX += dx;

                    // Converting to whole samples and back drops movement smaller than a sample:
                    // at 2 px per sample, a 3 px drag gives offset 1 and scrollX 2, and since
                    // touchStartX has already moved on, the spare pixel is lost.
                    offset = (int) (scrollX / pxPerSample);
                    if (offset > offsetRange) {
                        offset = offsetRange;
                    } else if (offset < -offsetRange) {
                        offset = -offsetRange;
                    }

                    scrollX = offset * pxPerSample;
                    updateTimeLabel();
                    if (timeView != null) {
                        timeView.setText(timeLabel);
                    }
                    invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Only a drag started here is saved; a double tap has already saved.
                if (dragging == true) {
                    saveOffset();
                }

                updateTimeLabel();
                if (timeView != null) {
                    timeView.setText(timeLabel);
                }
                invalidate();
                dragging = false;
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN && engine.isRunning() == false) {
                dragging = true;
                touchStartX = rawX;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (dragging) {
                    float dx = rawX - touchStartX;
                    touchStartX = rawX;

                    float previousScrollX = scrollX;
                    scrollX += dx;

                    offset = (int) (scrollX / pxPerSample);
                    if (offset > offsetRange) {
                        offset = offsetRange;
                    } else if (offset < -offsetRange) {
                        offset = -offsetRange;
                    }

                    scrollX = offset * pxPerSample;
                    // The change measured after clamping is what gets passed on, so a move made at
                    // the limit passes 0.
                    float scrollXDiff = scrollX - previousScrollX;
                    engine.setEngineVolume(scrollXDiff / pxPerSample);
                    updateTimeLabel();
                    if (timeView != null) {
                        timeView.setText(timeLabel);
                    }
                    invalidate();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                updateTimeLabel();
                if (timeView != null) {
                    timeView.setText(timeLabel);
                }

                invalidate();
                dragging = false;
            }
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // At offset 0 the bitmap sits bitmapPadding pixels left of the view, showing its middle,
        // and scrollX shifts it within that padding.
        drawX = scrollX - bitmapPadding;
        canvas.drawBitmap(waveBitmap, drawX, 0, null);
        // The handle line is hidden while the engine runs; otherwise it is drawn in handleColor at
        // alpha 200 with a 2 dp stroke, inset 1 dp top and bottom.
        if (engine.isRunning() == false) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            paint.setColor(Color.RED);
            paint.setColor(handleColor);
            paint.setAlpha(200);
            canvas.drawLine(handleX, 1 * density, handleX, viewHeight - 1 * density, paint);
        }
        lastDrawX = drawX;
    }

    public void setHandleX(float x) {
        this.handleX = x;
    }

    public float getPxPerSample() {
        return pxPerSample;
    }

    /**
     * Draws on a background thread straight into waveCanvas, the same bitmap that onDraw reads on
     * the UI thread.
     */
    public final class WaveformRenderTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            running = engine.isRunning();
            waveCanvas.drawColor(Color.BLACK);
            Paint paint = new Paint();
            // Grey while the engine is running, the highlight colour otherwise.
            paintColor = (engine.isRunning() ? disabledColor
                    : highlightColor);
            paint.setColor(paintColor);
            paint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
            paint.setAntiAlias(true);
            waveCanvas.drawLine(0, viewHeight / 2, viewWidth, viewHeight / 2, paint);

            if (samples != null) {
                // One vertical line per sample, at x equal to its index, so sample i lands in
                // bitmap column i, scaled symmetrically about the centre line.
                for (int i = 0; i < samples.length; ++i) {
                    waveCanvas.drawLine(i, (float) (viewHeight / 2 - samples[i] * sampleScale), i, (float) (viewHeight / 2 + samples[i] * sampleScale), paint);
                }
            }
            rendered = true;
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (drawX != lastDrawX) {
                lastDrawX = drawX;
            }
            // doInBackground sets rendered before this runs, so a redraw follows each completed
            // render.
            if (rendered) {
                postInvalidate();
            }
        }
    }
}
