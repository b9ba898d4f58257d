/*
 * Shows a tappable label that toggles a track's mute state and draws it on a track-menu
 * background. init must run before the view is drawn, clicked or sized, because it supplies the
 * track, mixer, listener, paint and background drawable. A click first clears any solo on the
 * track, then flips mute, then mutes again through the track if another track is soloed.
 * onSizeChanged fixes the background bounds and the text's x offset that onDraw uses. In options
 * style the custom layout and drawing are skipped and the plain view background is shown.
 */
package com.renvonix.multitracker.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.audio.Track;
import com.renvonix.multitracker.audio.TrackChangeListener;
import com.renvonix.multitracker.audio.TrackMixer;

public class MuteButton extends View implements OnClickListener {
    /**
     * Set by init; onClick, onDraw and attachToTrack all read it without a null check.
     */
    protected Track track;
    protected float textSize;
    protected Drawable background;
    protected TrackChangeListener listener;
    protected TrackMixer mixer;
    /**
     * Left x of the label, computed in onSizeChanged so that the label is centred.
     */
    protected float textX;
    /**
     * Chooses the compact background placement in onSizeChanged.
     */
    public boolean compact;
    protected TextPaint textPaint;
    protected String label;
    /**
     * Must be set before init, since init reads it to switch to the options background.
     */
    public boolean optionsStyle;
    Paint paint;

    public MuteButton(Context context) {
        super(context);
        this.optionsStyle = false;
        this.textPaint = new TextPaint();
        this.label = "";
        this.paint = new Paint();
        this.label = getResources().getString(R.string.solo);
        setOnClickListener(this);
        attachTouchListener();
    }

    public MuteButton(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.optionsStyle = false;
        this.textPaint = new TextPaint();
        this.label = "";
        this.paint = new Paint();
        setOnClickListener(this);
        attachTouchListener();
    }

    private void attachTouchListener() {
        android.support.a.c.n.a(this, new MuteTouchListener(this));
    }

    /**
     * Registers this view as the track's mute button and replaces the solo label that the
     * one-argument constructor set.
     */
    public void attachToTrack() {
        this.track.muteButton = this;
        this.label = getResources().getString(R.string.mute);
    }

    public final void init(Track track, TrackMixer mixer, TrackChangeListener listener) {
        this.mixer = mixer;
        this.listener = listener;
        this.track = track;
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textSize = (float) getResources().getDimension(R.dimen.font_size_micro8);
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setAntiAlias(true);
        this.background = getResources().getDrawable(R.drawable.main_trackmenu_button);
        attachToTrack();
        if (this.optionsStyle) {
            this.textSize *= 0.5f;
            setBackgroundResource(R.drawable.optionsbutton);
            setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Posting defers requestLayout to the view's message queue, so it runs after the current click
     * handling returns.
     */
    public void postRefresh() {
        post(new Runnable() {
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // This branch only runs for a soloed track, so the mixer is asked to set solo to false
        // before mute is toggled.
        if (this.track.soloed) {
            this.mixer.setSolo(this.track.index, !this.track.soloed);
            if (this.track.soloed) {
                boolean selected = this.track.selected;
            }
        }
        this.track.setMuted(!this.track.muted);
        if (!this.track.muted) {
            // another soloed track keeps this one silent
            for (int i = 0; i < this.mixer.tracks.length; i++) {
                // The identity check skips this track, and the break calls muteForSolo at most
                // once even when several other tracks are soloed.
                if (this.mixer.tracks[i] != this.track && this.mixer.tracks[i].soloed) {
                    this.track.muteForSolo();
                    break;
                }
            }
        }
        postRefresh();
        // The listener is told after the relayout is posted, so it sees the new mute and solo
        // state.
        this.listener.onTrackChanged();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.optionsStyle) {
            super.onDraw(canvas);
        } else {
            if (this.track.muted) {
                this.textPaint.setColor(getResources().getColor(R.color.computergreen));

            } else {
                this.textPaint.setColor(getResources().getColor(R.color.trackbutton_text));
            }
            // The baseline sits at 1.2 times textSize, so a size of 10 puts it 12 pixels down.
            canvas.drawText(this.label, this.textX, textSize + (this.textSize / 5.0f), this.textPaint);
            this.background.draw(canvas);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!this.optionsStyle) {
            Rect rect = new Rect();
            this.textPaint.getTextBounds(this.label, 0, 1, rect);
            int sw720dp_port = getResources().getInteger(R.integer.screen_sw720dp_port);
            int sw600dp_port = getResources().getInteger(R.integer.screen_sw600dp_port);
            int screen = getResources().getInteger(R.integer.screen);
            if (this.compact) {
                // The screen integer is compared with the two portrait tablet values; any other
                // screen takes the first placement.
                if (screen != sw720dp_port && screen != sw600dp_port) {
                    // The background is one intrinsic height tall and ends 0.3 heights above the
                    // bottom: with height 100 and intrinsic 40 it spans 48 to 88.
                    this.background.setBounds(0, getHeight() - ((int) (((float) this.background.getIntrinsicHeight()) * 1.3f)), getWidth(), getHeight() - ((int) (((float) this.background.getIntrinsicHeight()) * 1.3f - ((float) this.background.getIntrinsicHeight()))));

                } else {
                    // On compact tablets, with height 100 and intrinsic 40, the top is 100 - 44 =
                    // 56 and the bottom is 100 - (int) 8.4 = 92.
                    this.background.setBounds(0, getHeight() - ((int) (((float) this.background.getIntrinsicHeight()) * 1.1f)), getWidth(), getHeight() - ((int) (((float) this.background.getIntrinsicHeight()) * 1.21 - ((float) this.background.getIntrinsicHeight()))));

                }
            } else if (screen != sw720dp_port && screen != sw600dp_port) {
                this.background.setBounds(0, getHeight() - ((int) (((float) this.background.getIntrinsicHeight()) * 1.3f)), getWidth(), getHeight() - ((int) (((float) this.background.getIntrinsicHeight()) * 1.3f - ((float) this.background.getIntrinsicHeight()))));
            } else {
                this.background.setBounds(0, getHeight() - (this.background.getIntrinsicHeight() * 2), getWidth(), getHeight());
                // The subtracted term is zero, so the background spans twice its intrinsic height
                // and reaches the bottom edge.
                this.background.setBounds(0, getHeight() - (int) ((float) this.background.getIntrinsicHeight() * 2), getWidth(), getHeight() - (this.background.getIntrinsicHeight() * 2 - this.background.getIntrinsicHeight() * 2));

            }
            // Centres the label horizontally: with width 120 and text width 30, textX is 60 - 15 =
            // 45.
            this.textX = (float) (getWidth() / 2) - (this.textPaint.measureText(this.label) / 2.0f);
        }
    }
}
