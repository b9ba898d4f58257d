/*
 * Draws a vertical channel fader with a level meter and a draggable thumb, and turns thumb drags
 * into a level on its FaderController. onSizeChanged lays out the track and thumb from fixed
 * fractions of the view size and has FaderBitmaps build the images, and onDraw composes those
 * images. onTouchEvent moves the thumb, maps its position to 0..max, and passes the result through
 * setProgress into the controller's level and audio source. While the engine is exporting, each
 * move is also appended as an action. Nothing draws until a controller is set and the images have
 * glow bounds.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.ui.FaderController;
import com.renvonix.multitracker.ui.ScreenMetrics;

public class FaderView extends View {
    public float bodyTop, trackLeft, trackWidth, trackLength, thumbHeight;
    public int previousProgress;
    public int viewWidth;
    public int viewHeight;
    public int progress = 0;
    public float thumbTop;
    public float thumbScale;
    public float thumbLeft;
    public FaderController fader;
    public boolean dragging;
    public Paint paint;
    public double scale;
    public FaderBitmaps images;
    public int max;
    public Canvas trackCanvas;
    public Bitmap trackBitmap;
    long downTime;
    boolean tracking;
    int pointerId = -1;
    private Drawable arrow;
    private float downY;
    private float downX;
    /**
     * Holds the framework touch slop after onSizeChanged divides it by density; onTouchEvent
     * compares it against pixel deltas.
     */
    public int touchSlop;
    private boolean swiping;
    /**
     * Thumb travel runs from minY down to the height plus margin minus thumbHeight.
     */
    public float minY;
    public float margin;
    /**
     * One tenth of the track length in pixels; onDraw lights the meter in steps of this size.
     */
    public float stepSize;

    public FaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaderView(Context context, FaderBitmaps images) {
        super(context);
        this.images = images;
        this.thumbLeft = 0;
        this.thumbTop = 0;
    }

    public void setImages(FaderBitmaps images) {
        this.images = images;
    }

    public void setLeftArrow(ScreenMetrics metrics) {
        arrow = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.swipe_arrow_left_2);
        // Both arrows sit 5 dp in from their edge at intrinsic size, with their top at mid height.
        int left = (int) (5 * metrics.density), top = (getHeight() / 2);
        arrow.setBounds(left, top, left + arrow.getIntrinsicWidth(), top + arrow.getIntrinsicHeight());
    }

    public void setRightArrow(ScreenMetrics metrics) {
        arrow = android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.swipe_arrow_right_2);
        int left = (int) (getWidth() - (5 * metrics.density + arrow.getIntrinsicWidth())), top = (getHeight() / 2);
        arrow.setBounds(left, top, left + arrow.getIntrinsicWidth(), top + arrow.getIntrinsicHeight());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            viewWidth = w;
            viewHeight = h;

            if (fader != null) {
                // Layout is written to the view the controller holds, since the local fader
                // shadows the field; that is this view when the controller was wired to it.
                FaderController controller = fader;
                FaderView fader = controller.fader;
                ScreenMetrics s = controller.host.getMetrics();
                fader.touchSlop = ViewConfiguration.get(fader.getContext()).getScaledTouchSlop();
                fader.touchSlop = (int) (fader.touchSlop / s.density);
                fader.paint = new Paint();
                fader.paint.setColor(Color.BLACK);
                fader.paint.setStyle(Paint.Style.FILL);
                fader.paint.setAntiAlias(true);
                fader.fader.flush();
                final float offset = fader.viewWidth * 1.0F;
                int trackOffset = (int) (offset * .47F);
                // Fixed fractions of the size: on a 200 by 504 px view the body starts at 38 px,
                // the track is 428 px long, and it is 8 px wide at x 96; the width halves when the
                // view is under 100 dp tall.
                fader.bodyTop = fader.viewHeight * 0.07539683F;
                fader.trackWidth = (int) (fader.viewWidth * .04F);
                if (fader.viewHeight < 100 * s.density) {
                    fader.trackWidth /= 2;
                }
                fader.trackLeft = (fader.viewWidth / 2) - (fader.trackWidth / 2.0F);
                fader.trackLength = fader.viewHeight * .8492063F;
                fader.scale = fader.trackLength / 32767.0F;
                fader.images.build(fader.getContext(), fader.viewWidth, fader.viewHeight, trackOffset, fader.trackLeft, fader.bodyTop,
                        fader.trackWidth, fader.trackLength, s);

                fader.thumbHeight = fader.images.buttonHeight;
                fader.thumbScale = 1;
                // Places the thumb from the controller's level: the top of travel at max, the
                // bottom at 0.
                fader.thumbTop = (fader.getMax() - fader.fader.level) / (float) fader.getMax() * (fader.getHeight() - fader.thumbHeight * fader.thumbScale);

                fader.thumbLeft = (fader.viewWidth / 2) - (fader.images.buttonWidth / 2.0F);
                fader.margin = 5 * s.density;

                fader.minY = 0.0F;
                // With a 428 px track, each step is 42.8 px.
                fader.stepSize = fader.trackLength / 10.0F;
                fader.trackBitmap = Bitmap.createBitmap((int) fader.trackWidth, (int) fader.trackLength, Bitmap.Config.RGB_565);
                // This canvas wraps the meter bitmap built by images, so anything drawn on
                // trackCanvas changes the meter that onDraw shows.
                fader.trackCanvas = new Canvas(fader.images.meterBitmap);

                // Only in portrait does a track whose getLevel() is 0 get a left swipe arrow and
                // one whose getLevel() is 3 get a right arrow.
                if ((!controller.host.getMetrics().landscape)) {

                    if (controller.track != null) {
                        if (controller.track.getLevel() == 0) {
                            controller.fader.setLeftArrow(controller.host.getMetrics());
                        } else if (controller.track.getLevel() == 3) {
                            controller.fader.setRightArrow(controller.host.getMetrics());
                        }
                    }
                }
            }
        }
    }

    public void setFader(FaderController controller) {
        this.fader = controller;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.fader == null) {
            return;
        }
        if (images.glowBounds != null) {
            canvas.drawBitmap(images.glowBitmap, images.glowBounds.left, images.glowBounds.top, paint);
            // Turns progress into a count of lit steps: with stepSize 42.8, progress 50 gives 1 +
            // 1 = 2 steps, or 85.6 px lit, while anything under 21.4 lights none.
            int progressIndex = (int) (progress / stepSize) + 1;
            progressIndex = (progress < stepSize / 2F) ? 0 : progressIndex;
            float flagHeight = (progressIndex) * stepSize;
            canvas.save();
            // The meter shows only in the bottom flagHeight of the track, and the part above it is
            // painted black.
            canvas.clipRect(trackLeft, bodyTop + (trackLength - flagHeight), trackLeft + trackWidth, bodyTop + trackLength);
            canvas.drawBitmap(images.meterBitmap, trackLeft, bodyTop, paint);
            canvas.restore();
            canvas.save();
            canvas.clipRect(trackLeft, bodyTop, trackLeft + trackWidth, bodyTop + (trackLength - flagHeight) + 0.0F);
            canvas.drawColor(Color.BLACK);
            canvas.restore();
            // An active controller gets the recording thumb image instead of the normal one.
            if (this.fader.active) {
                canvas.drawBitmap(images.recordingBitmap, thumbLeft, thumbTop, paint);
            } else {
                canvas.drawBitmap(images.buttonBitmap, thumbLeft, thumbTop, paint);
            }
        }
        previousProgress = progress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        FaderController controller = this.fader;
        // During mixdown (replay of a recorded live mix, action 1), touches get the default View
        // handling.
        boolean mixdown = controller.controller != null && controller.controller.engine.exporting && controller.controller.action == 1;
        if (mixdown) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                float dy = event.getY() - downY;
                float dx = event.getX() - downX;
                // A move past the slop before any drag marks the gesture as a swipe once and
                // rebases the down point.
                if (!dragging && !swiping && (Math.abs(dy) >= touchSlop || Math.abs(dx) >= touchSlop)) {
                    swiping = true;
                    downY = event.getY();
                    downX = event.getX();
                }
                if (dragging) {
                    // The thumb moves only when the vertical distance since the last rebase
                    // reaches the slop, and then jumps by that whole distance.
                    if (Math.abs(dy) >= touchSlop) {
                        downY = event.getY();
                        downX = event.getX();
                        thumbTop += dy;
                        // The lowest allowed top edge; the thumb may overhang the view by margin.
                        float bottom = (getHeight() + margin) - thumbHeight;
                        if (thumbTop < minY) {
                            thumbTop = minY;
                        } else if (thumbTop > bottom) {
                            thumbTop = bottom;
                        }
                        // Position is inverted into a level: height 504, margin 5 and thumb 40
                        // give bottom 469, so a top of 117.25 with max 100 yields 25 and a
                        // progress of 75.
                        int progress = (int) (getMax() * ((thumbTop - minY) / (bottom - minY)));
                        setProgress(getMax() - progress);
                        if (dragging) {
                            FaderController controller1 = this.fader;
                            // The audio source gets the level on every qualifying move, even when
                            // setProgress left it unchanged.
                            controller1.audioSource.setValue(controller1.level, true);
                            if (controller1.controller.engine.exporting) {
                                // While exporting, the move is stored as an action stamped with
                                // the engine's playback position and this track's level.
                                ValueQuintet vq =  new ValueQuintet(controller1.controller.engine.playbackPosition, controller1.track.getLevel(), 9, 0, controller1.level);
                                controller1.controller.engine.addAction(vq);
                            }
                        }
                    }
                }
            }
            break;
            case MotionEvent.ACTION_DOWN: {
                tracking = false;
                downTime = System.currentTimeMillis();
                downY = event.getY();
                downX = event.getX();
                // Only a press inside the thumb's vertical band starts a drag and stops the parent
                // from intercepting; any other press returns false, so the rest of that gesture is
                // not delivered here.
                if (event.getY() > (thumbTop) && event.getY() < (thumbTop + thumbHeight)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    return false;
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                swiping = false;
            }
            break;
            case MotionEvent.ACTION_UP: {
                dragging = false;
                // Release repaints every fader through the host; cancel does not.
                fader.host.invalidateAll();
                swiping = false;
            }
            break;
        }
        return true;
    }

    public final void updateProgress(int progress) {
        // Keeps the old value, so previousProgress trails by one update.
        previousProgress = this.progress;
        this.progress = progress;
    }

    public void setProgress(int progress) {
        // Clamps to 0..100 whatever max is, and only a real change writes the controller level and
        // repaints all faders.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        if (progress != this.fader.level) {
            this.fader.level = progress;
            this.fader.host.invalidateAll();
        }
    }

    public int getMax() {
        return max;
    }

    public final void updateThumbPosition(int level) {
        // Same mapping as in onSizeChanged, truncated to whole pixels: max 100, level 75, height
        // 504 and thumb 40 give 116.
        this.thumbTop = (int) ((getMax() - level) / (float) getMax() * (getHeight() - thumbHeight * this.thumbScale));

        if (thumbTop < minY) {
            thumbTop = minY;
        } else if (thumbTop > getHeight() + margin - (thumbHeight * this.thumbScale)) {
            thumbTop = getHeight() + margin - (thumbHeight * this.thumbScale);
        }
        // postInvalidate repaints the controller's view and can be called from off the UI thread.
        fader.fader.postInvalidate();
    }
}
