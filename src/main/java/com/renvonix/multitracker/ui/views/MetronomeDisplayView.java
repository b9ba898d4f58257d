/*
 * Draws a metronome readout inside a button and turns taps into track, solo and metronome actions
 * through the attached MetronomeDisplayController. onSizeChanged derives every text position from
 * fixed fractions of the view size and stores them in fields. onDraw reads those fields after
 * translating the canvas to labelBounds. It shows either the controller's track name or three
 * value strings with INTRO, METER and TEMPO captions beneath them. The touch listener acts on
 * ACTION_UP only, choosing by whether the finger lifts in the left 70% or the right 30% and by the
 * controller's showTrackName flag, and it reads metroDisplay, so setMetroDisplay must run before
 * the first tap.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.ui.MetronomeDisplayController;
import com.renvonix.multitracker.ui.TrackDisplay;

public class MetronomeDisplayView extends Button {

    /**
     * Shared by measuring in onSizeChanged and by drawing; both change its size and colour, so
     * onDraw sets them again before it draws.
     */
    public TextPaint textPaint = new TextPaint();
    private Paint paint = new Paint();

    public String minusLabel = "-";
    public String plusOneLabel = "+1";
    public String plusTwoLabel = "+2";

    /**
     * Values drawn at one sixth, one half and five sixths of labelBounds' width; their x positions
     * are measured only in onSizeChanged, so new text keeps the old centring until the next size
     * change.
     */
    public String firstLabel = "";
    public String secondLabel = "";
    public String thirdLabel = "";

    private int centerY;
    private int displayWidth;

    private String introLabel = "INTRO";
    private String meterLabel = "METER";
    private String tempoLabel = "TEMPO";

    /**
     * Positions here are relative to labelBounds' top-left corner, because onDraw translates the
     * canvas there before drawing.
     */
    public float firstLabelX;
    private float secondLabelX ;
    private float thirdLabelX;

    public float fontSize;
    private float smallFontSize;

    private float labelY;
    private float thirdLabelY;

    private float valueX;

    private float introX;
    private float meterX;
    private float tempoX;
    private float labelRowY;

    /**
     * Null until setMetroDisplay; until then onDraw and onSizeChanged skip the track name.
     */
    MetronomeDisplayController metroDisplay;

    public Rect labelBounds = new Rect();
    private Rect bottomBounds = new Rect();

    public MetronomeDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    /**
     * Unlike the inflation constructor, this one installs no touch listener; setMetroDisplay
     * installs it.
     */
    public MetronomeDisplayView(Context context) {
        super(context);
    }

    public void setMetroDisplay(MetronomeDisplayController metroDisplay){
        this.metroDisplay = metroDisplay;
        // Setting a touch listener replaces any earlier one, so after each call exactly one
        // listener reads this controller.
        setupTouchListener();
    }

    /**
     * Touches on the left 70% of the view and on the rest of it trigger different actions.
     */
    private void setupTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            private float downX;
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // The lift position overwrites the down position, so the region is chosen
                        // by where the finger leaves the view. With a width of 400 the left region
                        // is x below 280.
                        downX = event.getX();
                        if (downX < (getWidth() * .70)) {
                            if (metroDisplay.showTrackName) {
                                LiveMixController controller = metroDisplay.controller;
                                try {
                                    // Cycles the selection through levels 0 to 3: a track at level
                                    // 3 gives 4, which wraps to 0. Any exception, such as having
                                    // no selected track, falls back to selecting level 0.
                                    int id = controller.getSelectedTrack().getLevel() + 1;
                                    if (id > 3)
                                        id = 0;
                                    controller.selectAndRecord(id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    controller.selectAndRecord(0);
                                }
                                // Consumes the tap so the metronome dialog path below is skipped
                                // in track-name mode.
                                return true;
                            }

                            // Makes the controller the listener for both the metronome and its
                            // clicker before any playback action is taken.
                            metroDisplay.metronome.listener4 = metroDisplay;
                            metroDisplay.metronome.clicker.listener = metroDisplay;
                            // While the track menu is visible a left tap does nothing further.
                            if (!metroDisplay.controller.display.isTrackMenuVisible()) {
                                LiveMixController controller = metroDisplay.controller;
                                // Acts only when an engine exists and is not recording (mode 2).
                                if (controller.engine != null
                                        && controller.engine.mode != 2) {
                                    // The metronome decides between the dialog and the toast.
                                    boolean jammed = controller.engine.metronome != null;
                                    if (jammed) {
                                        if (!controller.display.isTrackMenuVisible()) {
                                            Dialogs.showMetronomeDialog(controller.display.context, controller.engine, controller.mainView, controller.display.getMetrics());
                                        }
                                    } else {
                                        Toast.makeText(controller.display.context, R.string.toast_metronome_error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else {
                            // Right 30% in track mode toggles solo on the selected track, then
                            // redraws the timeline and updates all views.
                            if (metroDisplay.showTrackName) {
                                // toggle solo of the selected track
                                metroDisplay.controller.engine.setSolo(metroDisplay.controller.getSelectedTrack().getLevel(), !metroDisplay.controller.getSelectedTrack().frozen);
                                metroDisplay.showTrackName();
                                TrackDisplay trackDisplay = metroDisplay.controller.mainView;
                                trackDisplay.redrawSegments();
                                metroDisplay.controller.engine.updateViews();
                            } else {
                                if (metroDisplay.showTrackName) {
                                    if (metroDisplay.controller.getSelectedTrack().frozen) {
                                        metroDisplay.display.setBackgroundResource(R.drawable.btn_fxrack_track_solo);
                                    } else {
                                        metroDisplay.display.setBackgroundResource(R.drawable.btn_fxrack_track);
                                    }
                                } else {
                                    //turn metronome off
                                    metroDisplay.clickEnabled = !metroDisplay.clickEnabled;
                                    if (metroDisplay.clickEnabled) {
                                        metroDisplay.display.setBackgroundResource(R.drawable.metromenubutton_in);
                                    } else {
                                        metroDisplay.display.setBackgroundResource(R.drawable.metromenu_button);
                                    }
                                }
                                // Runs after either branch above; the metronome's enabled flag
                                // mirrors clickEnabled while selected is stored as its inverse, so
                                // one tap flips both.
                                metroDisplay.metronome.setEnabled(metroDisplay.clickEnabled);
                                // The engine reads selected (record, prepareMetronome) and the activity saves it.
                                metroDisplay.metronome.selected = !metroDisplay.clickEnabled;
                            }
                        }
                        break;
                }
                // Every event is consumed, so the Button's own press and click handling never sees
                // these touches.
                return true;
            }
        });
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every rectangle and coordinate is a fixed fraction of the view size. For w 470 and h 68:
        // left 36, top 7, displayWidth 206, label height 26, and a bottom row starting at 37 with
        // height 10.
        int left = (int)(w * .076595746f);
        int top =  (int)(h * .10294118f);
        displayWidth = (int)(w * .43829787f);
        centerY =  (int)(h * .25f);
        int labelBoundsHeight = (int)(h * .38235295f);
        int bottomTop = (int)(h * .5441176f);
        int bottomBoundsHeight =  (int)(h * .14705882352941177f);

        // labelBounds and bottomBounds share left and width (470 × .54468083 = 256), giving (36,
        // 7, 292, 33) and (36, 37, 292, 47) in the example.
        labelBounds = new Rect(
                left,
                top,
                left + (int)(w * .54468083f),
                top + labelBoundsHeight);

        bottomBounds = new Rect(
                left,
                bottomTop,
                left + (int)(w * .54468083f),
                bottomTop + bottomBoundsHeight);


        // centerY becomes a quarter of the height plus half the label height: 17 + 13 = 30 in the
        // example, applied relative to labelBounds after onDraw's translation.
        centerY =  (int) new Rect(left, centerY, left + (int)(w * .54468083f), centerY + labelBoundsHeight).exactCenterY();


        textPaint.setAntiAlias(true);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.computergreen));
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.computergreen));


    	final float scale = getResources().getDisplayMetrics().density;
    	final int labelHeight = (int) (2 * scale + 0.5f);

        // fontSize is a pixel value from the dimension resource; smallFontSize is half of it.
        fontSize = getResources().getDimension(R.dimen.font_size_mini);
        smallFontSize = fontSize * .5f;
        textPaint.setTextSize(fontSize);
        // With labelBounds 256 wide, integer division puts the first value's centre at 42, the
        // second at 128 and the third at 256 − 42 = 214, each minus half its measured width. The
        // first value keeps the x measured at 80% of fontSize.
        firstLabelX = (labelBounds.width()/6) - textPaint.measureText(firstLabel) /2;
        textPaint.setTextSize(fontSize * .8f);
        firstLabelX = (labelBounds.width()/6) - textPaint.measureText(firstLabel) /2;
        textPaint.setTextSize(fontSize);
        secondLabelX = (labelBounds.width()/2) - textPaint.measureText(secondLabel) /2;
        labelY = (labelBounds.exactCenterY()) + (labelHeight * -1);
        labelY= labelBounds.exactCenterY();
        // labelY and thirdLabelY end as labelBounds' centre Y in view coordinates, 20 in the
        // example, and onDraw applies them after its translation, so they are drawn at 27.
        labelY = labelBounds.exactCenterY();
        thirdLabelX =  (labelBounds.width() - labelBounds.width()/6) - textPaint.measureText(thirdLabel) /2;
        thirdLabelY =  (labelBounds.exactCenterY()) + (labelHeight * -1);
        thirdLabelY = labelBounds.exactCenterY();

        // Captions are measured at 1.2 × smallFontSize, that is 0.6 × fontSize, the size onDraw
        // draws them at. They are centred on the same three columns as the values.
        textPaint.setTextSize(smallFontSize * 1.2f);
        introX =  (labelBounds.width()/6) - textPaint.measureText(introLabel) /2;
        meterX =  (labelBounds.width()/2) - textPaint.measureText(meterLabel) /2;
        tempoX =  (labelBounds.width() - labelBounds.width()/6) - textPaint.measureText(tempoLabel) /2;

        textPaint.setTextSize(smallFontSize);
        // labelRowY is bottomBounds' centre Y, 42 in the example.
        labelRowY =  ((bottomBounds.exactCenterY()));


        // Once a controller with a track name is attached, the name's centring is recomputed for
        // the new displayWidth, measured with textPaint at smallFontSize, the size it was left at.
        if (metroDisplay != null) {
            if (metroDisplay.trackName != null) {
                setValueText(metroDisplay.trackName);
            }
        }


    }

    /**
     * Draws either the track name or the three values with their captions.
     */
    @Override
    public void onDraw(Canvas canvas) {
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.computergreen));
        textPaint.setTextSize(fontSize);

        // Shifts the origin to labelBounds' top-left, which every stored position assumes.
        canvas.translate(labelBounds.left, labelBounds.top);
        if (metroDisplay != null && metroDisplay.showTrackName) {
            canvas.drawText(metroDisplay.trackName, valueX, centerY, textPaint);
        } else {
            canvas.drawText(firstLabel, firstLabelX, labelY, textPaint);
            canvas.drawText(secondLabel, secondLabelX, labelY, textPaint);
            canvas.drawText(thirdLabel, thirdLabelX, thirdLabelY, textPaint);

            // Captions switch to a smaller size and the white2 colour. The size is put back
            // afterwards, and the colour is reset at the top of the next draw.
            textPaint.setTextSize(smallFontSize * 1.2f);
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.white2));
            canvas.drawText(introLabel, introX, labelRowY, textPaint);
            canvas.drawText(meterLabel, meterX, labelRowY, textPaint);
            canvas.drawText(tempoLabel, tempoX, labelRowY, textPaint);

            textPaint.setTextSize(fontSize);
        }
	}

    /**
     * Recalculates the x position that centres the given text in the display.
     */
    public final void setValueText(String valueText) {
        // Centres within displayWidth, not labelBounds, using textPaint's current size. For
        // displayWidth 206 and text 60 px wide: 103 − 30 = 73.
        valueX = (displayWidth/2) - textPaint.measureText(valueText) /2;
    }

}
