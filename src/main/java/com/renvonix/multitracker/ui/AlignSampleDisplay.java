/*
 * Draws one track's waveform around a horizontal baseline and lets the user shift it by dragging,
 * by percentage steps or by repeat threads. The shift, scrollOffset, is kept in samples within
 * plus or minus limits.maxShift, and scrollX is the same shift in pixels, rebuilt from the clamped
 * offset after each change. When project.alignMode is not 1, moves change only the offset, which
 * is written to the track with setOffset on release or refresh. In mode 1, each change goes at
 * once to the track's moveBy as a sample delta. trackData, project and totalWidth must be set
 * before the view is sized, and limits before any step or touch.
 */
package com.renvonix.multitracker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;

import com.renvonix.multitracker.audio.AudioSettings;
import com.renvonix.multitracker.audio.TrackMixer;
import com.renvonix.multitracker.sync.AlignActivity;

public class AlignSampleDisplay extends ImageView
{
    public AlignActivity activity;
    private Paint paint = new Paint();

    /**
     * Half the view height per full-scale sample, so a sample of Short.MAX_VALUE spans the full
     * height; with a height of 200, a sample of 16384 draws about 50 pixels above and below the
     * center.
     */
    private double amplitudeScale;
    private float density;
    private float centerY;

    public int offset;
    public long rangeEnd;
    public long rangeStart;

    private float viewWidth;
    private float viewHeight;
    public TrackMixer project;
    public int zoomLevel = 20;
    String timeText;

    public com.renvonix.multitracker.audio.Track trackData;
    /**
     * Pixels per sample, set in onSizeChanged; converts scrollOffset to scrollX and drag distances
     * back to samples.
     */
    public float pixelsPerUnit;
    private boolean dragging;

    /**
     * Pixel width of one second of samples, passed to getWaveform and subtracted from the drawing
     * start in onDraw.
     */
    private int sampleOffset;
    public int waveformColor;
    public int disabledColor;
    public int currentColor;
    private float dragStartX;
    public AudioSettings limits;
    public Button playButton;
    public TextView timeLabel;
    public int markerColor;
    int doubleTapWindow = 300;
    long lastTapTime;
    public int scrollOffset;
    public int totalWidth;
    float scrollX;
    public float markerX;
    public long unusedTime;
    /**
     * One amplitude per pixel column, drawn from startX to the right.
     */
    private short[] waveformSamples;

    public com.renvonix.multitracker.audio.Track[] tracks;
    public Button leftButton;

    public AlignSampleDisplay(Context context) {
        super(context);
    }

    public AlignSampleDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.waveformColor = Color.argb(255, 41, 248, 236);
        this.disabledColor = Color.GRAY;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    final void scrollBy(int amount) {
        int maxShift = this.limits.maxShift;
        // amount is a percentage of maxShift: with maxShift 44100 and amount 5 the offset moves
        // 2205 samples, and 43000 plus 2205 clamps to 44100. The track is not told here; refresh
        // does that.
        this.scrollOffset = (int)((float)this.scrollOffset + (float)amount * 0.01F * (float)maxShift);
        if(this.scrollOffset > maxShift) {
            this.scrollOffset = maxShift;
        } else if(this.scrollOffset < -maxShift) {
            this.scrollOffset = -maxShift;
        }

        this.scrollX = (float)this.scrollOffset * this.pixelsPerUnit;
        this.postInvalidate();
    }

    static void stepOffset(AlignSampleDisplay display, int amount) {
        if (display.project.alignMode != 1) {
            display.scrollBy(amount);
            display.refresh();
        }
    }

    static void startRepeat(AlignSampleDisplay display, Button button, int amount) {
        if (display.project.alignMode != 1) {
            new AlignRepeatThread(display, button, amount).start();
        } else {
            new AlignMoveRepeatThread(display, button, amount).start();
        }
    }

    final void refresh() {
        this.syncPositionToTrack();
        this.postInvalidate();
    }

    final void updateTimeLabel() {
        // Float.toString goes through BigDecimal so small values print in plain form, such as
        // 0.0001 instead of 1.0E-4.
        String text = "" + new BigDecimal(Float.toString((float)(-this.scrollOffset) / (float)this.project.format.sampleRate)).toPlainString();

        try {
            int dotIndex = text.indexOf('.');
            // Cuts to two decimals without rounding: an offset of -22050 at 44100 Hz gives "0.5",
            // which gets a trailing 0 and becomes "0.50", while an offset of 1000 gives about
            // -0.0227 and becomes "-0.02".
            int end = dotIndex + 3;
            if (dotIndex == -1) {
                end = text.length();
            } else if (end > text.length()) {
                text = text + "0";
            }

            text = text.substring(0, end);
        } catch (Exception e) {
            e.printStackTrace();
            text = text.substring(text.length() - 2, text.length());
        }

        this.timeText = text + "s";
    }

    /**
     * Uses the same percentage step as scrollBy, but also moves the track by that step. When the
     * step hits the limit, the offset is clamped and the track moves only as far as the offset did.
     */
    static void stepTrack(AlignSampleDisplay display, int amount) {
        int maxShift = display.limits.maxShift;
        int previous = display.scrollOffset;
        display.scrollOffset = (int)((float)display.scrollOffset + (float)amount * 0.01F * (float)maxShift);
        if(display.scrollOffset > maxShift) {
            display.scrollOffset = maxShift;
        } else if(display.scrollOffset < -maxShift) {
            display.scrollOffset = -maxShift;
        }
        // With offset 43000 and a step of 2205, the clamped offset is 44100, so the track moves
        // 1100 samples.
        display.trackData.moveBy((float)(display.scrollOffset - previous));

        display.scrollX = (float)display.scrollOffset * display.pixelsPerUnit;
        display.postInvalidate();
    }

    private void syncPositionToTrack() {
        if(this.trackData.length > 0L) {
            this.trackData.setOffset(this.scrollOffset);
        }

    }

    /**
     * Needs totalWidth and sampleOffset from onSizeChanged. It stores this display on the track,
     * fetches the samples, realigns scrollX with the current offset and asks the track to update
     * its display.
     */
    public final void loadWaveform() {
        this.trackData.alignDisplay = this;
        this.getWidth();
        this.waveformSamples = this.trackData.getWaveform(this.totalWidth, this.sampleOffset);
        this.scrollX = (float)this.scrollOffset * this.pixelsPerUnit;
        this.trackData.updateDisplay();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A locked track is drawn in disabledColor without the marker, and onTouchEvent ignores
        // it.
        if(this.trackData.locked) {
            this.currentColor = this.disabledColor;
        } else {
            this.currentColor = this.waveformColor;
        }

        this.paint.setColor(this.currentColor);
        float density = this.getResources().getDisplayMetrics().density;

        this.paint.setStrokeWidth(density * 1.0F);
        this.paint.setAntiAlias(true);
        canvas.drawLine(0, viewHeight /2 , viewWidth, viewHeight /2, this.paint);
        // Drawing starts one second left of the shifted position: with about 0.0227 pixels per
        // sample at 44100 Hz, sampleOffset is 1000, so at offset zero the first column sits 1000
        // pixels left of the view.
        float startX = this.scrollX - this.sampleOffset;
        if(this.waveformSamples != null) {
            for(int i = 0; i < this.waveformSamples.length; ++i) {
                // Each sample becomes a vertical line centered on the baseline, one pixel per
                // array index.
                canvas.drawLine(startX + (float)i, (float) (viewHeight / 2.0F - this.waveformSamples[i] * amplitudeScale), startX + (float)i, (float) (viewHeight / 2.0F + this.waveformSamples[i] * amplitudeScale), this.paint);
            }

            if(!this.trackData.locked) {
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(this.getResources().getDisplayMetrics().density * 2.0F);
                this.paint.setColor(-65536);
                this.paint.setColor(this.markerColor);
                // setAlpha must follow setColor, since setColor replaces the alpha with the
                // color's own.
                this.paint.setAlpha(200);
                canvas.drawLine(this.markerX, 1.0F * this.density, this.markerX, this.viewHeight - this.density * 1.0F, this.paint);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        if(w > 0) {
            if(viewWidth > 0.0F && viewHeight > 0.0F) {
                // The view spans totalWidth minus two seconds of samples: width 1000, totalWidth
                // 132300 and rate 44100 give 1000 / 44100, about 0.0227 pixels per sample.
                // totalWidth must exceed two seconds of samples for a positive, finite scale.
                this.pixelsPerUnit = this.viewWidth / (this.totalWidth - this.project.format.sampleRate * 2);
                this.sampleOffset = (int)((float)this.project.format.sampleRate * this.pixelsPerUnit);
                centerY = (int)(viewHeight / 2);
                amplitudeScale = this.viewHeight / Short.MAX_VALUE;
                amplitudeScale = amplitudeScale / 2.0;
                paint = new Paint();
                paint.setColor(waveformColor);
                // Any size change resets the shift to zero without writing it to the track.
                scrollOffset = 0;

                this.loadWaveform();
            }

            this.updateTimeLabel();
        }
    }

    public void setPosition(int position) {
        // Moves only the drawing; scrollOffset and the track stay as they are.
        this.scrollX = (float)position * this.pixelsPerUnit;
        this.postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Action codes are the MotionEvent ones: 0 down, 1 up, 2 move, 3 cancel. A locked track
        // consumes the event and does nothing.
        int maxShift = this.limits.maxShift;
        boolean result = true;
        float delta;
        if(!trackData.locked) {
            if(this.project.alignMode != 1) {
                if(event.getAction() == 0 && !this.trackData.locked) {
                    this.dragging = true;
                    this.dragStartX = event.getX();
                    // a second tap within doubleTapWindow ms resets the offset
                    if(System.currentTimeMillis() - this.lastTapTime < (long)doubleTapWindow){
                        this.scrollOffset = 0;
                        scrollX = 0;
                        this.updateTimeLabel();
                        if(this.timeLabel != null) {
                            this.timeLabel.setText(this.timeText);
                        }

                        this.syncPositionToTrack();
                        this.invalidate();
                        // Returning false from a down event means Android delivers no further
                        // events of this gesture to the view.
                        result = false;
                    }else{
                        // Only a plain tap starts a new window, so a third quick tap counts as a
                        // first tap again.
                        lastTapTime =  System.currentTimeMillis();
                    }

                } else if(event.getAction() == 2) {
                    if(this.dragging) {
                        delta = event.getX() - this.dragStartX;
                        this.dragStartX = event.getX();
                        this.scrollX += delta;
                        // Pixels become whole samples, are clamped, and scrollX is rebuilt from
                        // them: scrollX 31 at about 0.0227 pixels per sample gives offset 1367 and
                        // scrollX about 30.998.
                        this.scrollOffset = (int)(this.scrollX / this.pixelsPerUnit);
                        if(this.scrollOffset > maxShift) {
                            this.scrollOffset = maxShift;
                        } else if(this.scrollOffset < -maxShift) {
                            this.scrollOffset = -maxShift;
                        }

                        this.scrollX = (float)this.scrollOffset * this.pixelsPerUnit;
                        this.updateTimeLabel();
                        if(this.timeLabel != null) {
                            this.timeLabel.setText(this.timeText);
                        }

                        this.invalidate();
                    }
                } else if(event.getAction() == 1 || event.getAction() == 3) {
                    if(this.dragging) {
                        // Only a drag in progress writes the offset, once, at release or cancel.
                        this.syncPositionToTrack();
                    }

                    this.updateTimeLabel();
                    if(this.timeLabel != null) {
                        this.timeLabel.setText(this.timeText);
                    }

                    this.invalidate();
                    this.dragging = false;
                }
            } else if(event.getAction() == 0 && !this.trackData.locked) {
                this.dragging = true;
                dragStartX = event.getX();
            } else if(event.getAction() == 2) {
                if(this.dragging) {
                    delta = event.getX() - this.dragStartX;
                    this.dragStartX = event.getX();
                    float scrollChange = this.scrollX;
                    this.scrollX += delta;
                    this.scrollOffset = (int)(this.scrollX / this.pixelsPerUnit);
                    if(this.scrollOffset > maxShift) {
                        this.scrollOffset = maxShift;
                    } else if(this.scrollOffset < -maxShift) {
                        this.scrollOffset = -maxShift;
                    }

                    this.scrollX = (float)this.scrollOffset * this.pixelsPerUnit;
                    // scrollChange is the clamped pixel move, so once the offset hits a limit,
                    // further dragging moves the track by zero; dividing by pixelsPerUnit gives
                    // the sample delta for moveBy.
                    scrollChange = this.scrollX - scrollChange;
                    this.trackData.moveBy(scrollChange / this.pixelsPerUnit);
                    this.updateTimeLabel();
                    if(this.timeLabel != null) {
                        this.timeLabel.setText(this.timeText);
                    }

                    this.invalidate();
                }
            } else if(event.getAction() == 1 || event.getAction() == 3) {
                // No setOffset here, since mode 1 already moved the track during the drag.
                this.updateTimeLabel();
                if(this.timeLabel != null) {
                    this.timeLabel.setText(this.timeText);
                }

                this.invalidate();
                this.dragging = false;
            }
        }

        return result;
    }
}
