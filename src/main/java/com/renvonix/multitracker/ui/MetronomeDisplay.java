/*
 * A button that draws either the metronome's state or the selected track's name, chosen by
 * showTrackName. bind and onMetronomeChanged copy the metronome's meter, tempo, enabled flag and
 * count-in into display strings. onSizeChanged turns fixed fractions of the view size into bounds
 * rectangles and text positions, and onDraw translates to the top-left of bounds and draws the
 * strings there. Text positions are measured against the strings present at that moment, and
 * onMetronomeChanged remeasures only stateX. bind must come before updateLabel can show a name,
 * since the engine is read from the field it sets.
 */
package com.renvonix.multitracker.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Button;

import com.renvonix.multitracker.R;

public class MetronomeDisplay extends Button implements com.renvonix.multitracker.metronome.MetronomeListener
{
    com.renvonix.multitracker.edit.EditPanel editor;
    TextPaint textPaint = new TextPaint();
    /**
     * Copy of metronome.selected; it picks the pressed or normal background in
     * setTracknameAndState.
     */
    boolean selected;
    com.renvonix.multitracker.metronome.Metronome metronome;
    public String trackName = "";
    int beatIndex;
    com.renvonix.multitracker.engine.AudioEngine engine;
    float nameX;
    float nameY;

    /**
     * Positions from onSizeChanged, relative to the top-left of bounds because onDraw translates
     * the canvas there.
     */
    private float introX;
    private float meterLabelX;
    private float tempoLabelX;
    private float labelY;
    private float labelTextSize;
    private float meterX;
    private float rowY;
    private float tempoValueX;
    private float tempoValueY;
    private float stateX;
    private float topTextY;
    private float textSize;

    /**
     * Count-in state strings; offText replaces any count-in when the metronome is disabled.
     */
    private String offText = "-";
    private String plusOneText = "+1";
    private String plusTwoText = "+2";
    private String stateText = "";
    private String meterValue = "";
    private String tempoValue = "";
    private String introText = "INTRO";
    private String meterLabel = "METER";
    private String tempoLabel = "TEMPO";

    boolean showTrackName;
    /**
     * Width used to center the track name; the result goes to nameY, which onDraw uses as the x
     * coordinate.
     */
    int labelWidth;
    private int textCenterY;
    private Paint linePaint = new Paint();

    Rect bounds;private Rect bottomBounds;
    boolean enabled;

    /**
     * Precedence: disabled shows "-", otherwise count-in 1 or 2 shows "+1" or "+2", otherwise "o".
     * Any meter other than METER_FOUR_FOUR shows as "3/4". Positions are not remeasured here.
     */
    public final void updateFromMetronome() {
        this.stateText = "o";
        if(this.metronome.meter == com.renvonix.multitracker.metronome.Metronome.METER_FOUR_FOUR) {
            this.meterValue = "4/4";
        } else {
            this.meterValue = "3/4";
        }

        this.tempoValue = "" + this.metronome.getTempo(0);
        this.enabled = this.metronome.enabled;
        if(this.metronome.countIn == 1) {
            this.stateText = this.plusOneText;
        }

        if(this.metronome.countIn == 2) {
            this.stateText = this.plusTwoText;
        }

        if(!this.enabled) {
            this.stateText = this.offText;
        }

        this.selected = this.metronome.selected;
    }

    public MetronomeDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();

        // Empty until onSizeChanged replaces it, so a draw before layout translates by zero.
        bounds = new Rect();
        bottomBounds = new Rect();
    }

    public MetronomeDisplay(Context context) {
        super(context);
        setupTouchListener();

        bounds = new Rect();
        bottomBounds = new Rect();
    }

    private void setupTouchListener(){
        this.setOnTouchListener(new MetronomeTouchListener(this));
    }

    final void updateLabel() {
        if(this.trackName != null && this.bounds != null && this.textPaint != null && this.showTrackName) {
            this.textPaint.setTextSize(this.textSize);

            try {
                // Names longer than seven characters are cut, so "Guitar Solo" shows as "Guitar ".
                // Any exception, such as the NullPointerException from an unbound engine, is
                // printed, and the previous name and background stay.
                this.trackName = this.engine.getSelectedTrack().name;
                if(this.trackName.length() > 7) {
                    this.trackName = this.trackName.substring(0, 7);
                }

                this.nameX = (float)(this.bounds.width() / 2) - this.textPaint.measureText(this.trackName) / 2.0F;
                this.nameY = (float)(this.labelWidth / 2) - this.textPaint.measureText(this.trackName) / 2.0F;
                if(this.engine.getSelectedTrack().solo) {
                    super.setBackgroundResource(R.drawable.btn_fxrack_track_solo);
                } else {
                    super.setBackgroundResource(R.drawable.btn_fxrack_track);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public final void bind(com.renvonix.multitracker.metronome.Metronome metronome, com.renvonix.multitracker.engine.AudioEngine engine) {
        beatIndex = 0;
        this.engine = engine;
        this.metronome = metronome;
        this.updateFromMetronome();
    }

    @Override
    public final void onMetronomeChanged(com.renvonix.multitracker.metronome.Metronome metronome) {
        if(metronome.meter == com.renvonix.multitracker.metronome.Metronome.METER_FOUR_FOUR) {
            this.meterValue = "4/4";
        } else {
            this.meterValue = "3/4";
        }

        this.tempoValue = "" + metronome.getTempo(0);
        this.enabled = metronome.enabled;
        this.stateText = "o";
        if(metronome.countIn == 1) {
            this.stateText = this.plusOneText;
        }

        if(metronome.countIn == 2) {
            this.stateText = this.plusTwoText;
        }

        if(!this.enabled) {
            this.stateText = this.offText;
        }

        if (bounds != null) {
            // Measured before setTextSize, so it uses the paint's current size, which onDraw
            // leaves at textSize.
            stateX = (float) (bounds.width() / 6) - textPaint.measureText(stateText) / 2.0F;
            textPaint.setTextSize(textSize);
        }

        this.postInvalidate();
    }

    public boolean getSelected(){
        return this.selected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        this.textPaint.setColor(this.getResources().getColor(R.color.computergreen));
        this.textPaint.setTextSize(this.textSize);

        canvas.translate(this.bounds.left, this.bounds.top);
        if(this.showTrackName) {
            // nameY, centered within labelWidth, is the x coordinate here; nameX is not drawn.
            canvas.drawText(this.trackName, this.nameY, (float)this.textCenterY, this.textPaint);
        } else {
            canvas.drawText(this.stateText, this.stateX, this.rowY, this.textPaint);
            canvas.drawText(this.meterValue, this.meterX, this.rowY, this.textPaint);
            canvas.drawText(this.tempoValue, this.tempoValueX, this.tempoValueY, this.textPaint);

            // Labels use 1.2 times labelTextSize in white2; textSize is restored afterwards so
            // later measuring and the value row match.
            textPaint.setTextSize(this.labelTextSize * 1.2F);
            textPaint.setColor(this.getResources().getColor(R.color.white2));
            canvas.drawText(this.introText, this.introX, this.labelY, this.textPaint);
            canvas.drawText(this.meterLabel, this.meterLabelX, this.labelY, this.textPaint);
            canvas.drawText(this.tempoLabel, this.tempoLabelX, this.labelY, this.textPaint);
            this.textPaint.setTextSize(this.textSize);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout fractions of width and height: for a 1000 by 200 view, bounds is (76, 20, 620,
        // 96), bottomBounds is (76, 108, 620, 137) and labelWidth is 438.
        int left = (int)(0.076595746F * (float)w);
        int top = (int)(0.10294118F * (float)h);
        int boundsWidth = (int)(0.54468083F * (float)w);
        this.labelWidth = (int)(0.43829787F * (float)w);
        textCenterY = (int)(0.25f * (float)h);
        int boundsHeight = (int)(0.38235295F * (float)h);
        int bottomboundsTop = (int)(0.5441176F * (float)h);
        int bottomboundsBottom = (int)(0.14705883F * (float)h);
        this.bounds = new Rect(left, top, left + boundsWidth, top + boundsHeight);
        this.bottomBounds = new Rect(left, bottomboundsTop, left + boundsWidth, bottomboundsTop + bottomboundsBottom);
        // textCenterY becomes the center of a bounds-sized rectangle whose top is a quarter of the
        // height: 50 plus 76 / 2 gives 88 for a view 200 high.
        textCenterY = (int) new Rect(left, textCenterY, boundsWidth + left, boundsHeight + textCenterY).exactCenterY();
        // font_size_fx is used only for linePaint; textSize is replaced by font_size_mini below,
        // and labelTextSize is half of that.
        this.textSize = this.getResources().getDimension(R.dimen.font_size_fx);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setColor(this.getResources().getColor(R.color.computergreen));
        this.linePaint.setAntiAlias(true);
        this.linePaint.setTextSize(this.textSize);
        this.linePaint.setColor(this.getResources().getColor(R.color.computergreen));
        float density = this.getResources().getDisplayMetrics().density;
        int padding = (int)(density * 2.0F + 0.5F);
        this.textSize = this.getResources().getDimension(R.dimen.font_size_mini);
        this.labelTextSize = this.textSize * 0.5F;
        this.textPaint.setTextSize(this.textSize);
        this.topTextY = this.bounds.exactCenterY();
        this.stateX = (float)(bounds.width() / 6) - this.textPaint.measureText(stateText) / 2.0F;
        this.textPaint.setTextSize(this.textSize * 0.8F);
        // This second stateX, measured at 80 percent of textSize, is the one kept.
        this.stateX = (float)(this.bounds.width() / 6) - this.textPaint.measureText(this.stateText) / 2.0F;
        this.textPaint.setTextSize(this.textSize);
        this.topTextY = (float)(-padding) + this.bounds.exactCenterY();
        // Columns are centered at one sixth, one half and five sixths of the bounds width, using
        // integer division: a width of 544 gives centers 90, 272 and 454.
        this.meterX = (float)(this.bounds.width() / 2) - this.textPaint.measureText(this.meterValue) / 2.0F;
        this.rowY = (float)(-padding) + this.bounds.exactCenterY();
        // Only the last assignments count: rowY and tempoValueY both end at the vertical center of
        // bounds, and onDraw does not read topTextY.
        this.rowY = this.bounds.exactCenterY();
        this.rowY = this.bounds.exactCenterY();
        this.tempoValueX = (float)this.bounds.width() - (float)(this.bounds.width() / 6) - this.textPaint.measureText(this.tempoValue) / 2.0F;
        this.tempoValueY = (float)(-padding) + this.bounds.exactCenterY();
        this.tempoValueY = this.bounds.exactCenterY();
        this.textPaint.setTextSize(this.labelTextSize * 1.2F);
        this.introX = (float)(this.bounds.width() / 6) - this.textPaint.measureText(this.introText) / 2.0F;
        this.meterLabelX = (float)(this.bounds.width() / 2) - this.textPaint.measureText(this.meterLabel) / 2.0F;
        this.tempoLabelX = (float)this.bounds.width() - (float)(this.bounds.width() / 6) - this.textPaint.measureText(this.tempoLabel) / 2.0F;
        this.textPaint.setTextSize(this.labelTextSize);
        this.labelY = this.bottomBounds.exactCenterY();
        if(this.trackName != null) {
            // Measured at labelTextSize, which the paint holds here, while updateLabel measures at
            // textSize.
            this.nameX = (float)(this.bounds.width() / 2) - this.textPaint.measureText(this.trackName) / 2.0F;
            this.nameY = (float)(this.labelWidth / 2) - this.textPaint.measureText(this.trackName) / 2.0F;
        }

    }

    /**
     * The state view gets the pressed or normal metronome background from selected; the name view
     * uses the track background, which updateLabel may switch to the solo one.
     */
    public void setTracknameAndState(boolean show) {
        this.showTrackName = show;
        if(!this.showTrackName) {
            if(this.selected) {
                super.setBackgroundResource(R.drawable.metromenubutton_in);
            } else {
                super.setBackgroundResource(R.drawable.metromenu_button);
            }
        } else {
            super.setBackgroundResource(R.drawable.btn_fxrack_track);
        }

        this.updateLabel();
    }
}
