/*
 * Builds the pitch shifter's panel with a factor knob in slot 0 and two toggle buttons in one row,
 * direction in slot 1 and keep tempo in slot 2. attachChannel looks up the engine track for type 5
 * at the bound track's level and sets this panel as that channel's filter. That must happen before
 * the layout is built, since both button backgrounds are read from channel values 1 and 2.
 * createView sets the arrays once and refreshes on every call. onClick flips value 1 or 2 between
 * 0 and 1 and redraws the matching button.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.ui.views.FxTurnButton;
import com.renvonix.multitracker.ui.views.RotaryKnobView;

public final class PitchShifterFx extends BaseEffect {
    private Button directionButton;
    private Button keepTempoButton;

    public PitchShifterFx(Context context, AudioEngine engine, EffectsPanel owner) {
        super(context, engine, owner);
        this.fxType = 5;
        bindTrack();
    }

    @Override
    public final void attachChannel(Track2 track) {
        this.track = track;
        // The channel comes from the editor by type and track level, with 5 matching the fxType
        // set in the constructor; filter gives the channel a reference back to this panel.
        this.channel = this.editor.getTrackAt(5, this.track.getLevel());
        this.channel.filter = this;
    }

    @Override
    public final void reset() {
        // Drops the arrays only; createView refills them only while screenView is still null.
        knobs = null;
        knobParams = null;
        labelIds = null;
    }

    @Override
    public final void createView() {
        if (screenView == null) {
            super.createView();
            screenView.findViewById(R.id.colorcontainer).setBackgroundColor(
                    screenView.getResources().getColor(R.color.delay));
            nameImage.setBackgroundResource(R.drawable.fxname_pitchshifter);
            knobs = new RotaryKnobView[3];
            // Identity map with no knobTargets, so slots follow parameters 0 to 2 in order.
            knobParams = new int[] { 0, 1, 2 };
            labelIds = new int[] { R.string.fx_button_factor, R.string.fx_button_direction, R.string.fx_button_keeptempo };
            setupButtons();
        }
        updateButtons();
    }

    @Override
    public final void buildButtonLayouts() {
        LinearLayout[] buttonContainers = new LinearLayout[knobs.length];
        int insetPx = (int) (uiScale.density * 3.0f + 0.5f);
        int[] buttonIds = new int[] { R.id.fxbutton1id, R.id.fxbutton2id, R.id.fxbutton3id };
        LinearLayout topPanel = new LinearLayout(context);
        LinearLayout bottomPanel = new LinearLayout(context);
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(-1, -2);
        topPanel.setOrientation(LinearLayout.HORIZONTAL);
        bottomPanel.setOrientation(LinearLayout.HORIZONTAL);
        // Both row panels are attached, and every container below goes into topPanel, so
        // bottomPanel holds nothing.
        mainPanel.setOrientation(LinearLayout.VERTICAL);
        mainPanel.addView(topPanel, weightParams);
        mainPanel.addView(bottomPanel, weightParams);

        for (int i = 0; i < buttonContainers.length; i++) {
            knobs[i] = new FxTurnButton(context);
            // Slots 1 and 2 also get knob objects and ids, though buttons take their place in the
            // layout.
            knobs[i].setId(buttonIds[i]);
            {
                buttonContainers[i] = new LinearLayout(context);
                buttonContainers[i].setOrientation(LinearLayout.VERTICAL);
                // Sized from the fxbutton_under drawable's intrinsic width and height, like the
                // compressor knobs.
                int packedWidthAndHeight = context.getResources().getDrawable(R.drawable.fxbutton_under)
                        .getIntrinsicWidth();
                int knobHeight = context.getResources().getDrawable(R.drawable.fxbutton_under).getIntrinsicHeight();
                LinearLayout.LayoutParams knobParams = new LinearLayout.LayoutParams(packedWidthAndHeight, knobHeight);
                knobParams.gravity = Gravity.CENTER_HORIZONTAL;
                // Half of three is 1, so slots 0 and 1 get the small top inset and no label bottom
                // margin, while slot 2 keeps a 10 dp label bottom margin in the same row.
                if (i <= buttonContainers.length / 2) knobParams.topMargin = insetPx;
                if (i == 1) {
                    this.directionButton = new Button(context);
                    // Reads channel values, so attachChannel must have run before this layout is
                    // built.
                    updateDirectionButton();
                    this.directionButton.setOnClickListener(this);
                    buttonContainers[i].addView(this.directionButton, knobParams);
                } else if (i == 2) {
                    this.keepTempoButton = new Button(context);
                    updateKeepTempoButton();
                    this.keepTempoButton.setOnClickListener(this);
                    buttonContainers[i].addView(this.keepTempoButton, knobParams);
                } else {
                    buttonContainers[i].addView(knobs[i], knobParams);
                }
                TextView label = new TextView(context);
                label.setText(labelIds[i]);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                applyTextSize(label, R.dimen.font_size_fx);
                label.setTextColor(getTextColor());
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
                labelParams.topMargin = (int) (uiScale.density * -8.0f);
                labelParams.gravity = Gravity.CENTER_HORIZONTAL;
                labelParams.bottomMargin = (int) (uiScale.density * 10.0f);
                if (i <= buttonContainers.length / 2) labelParams.bottomMargin = 0;
                buttonContainers[i].addView(label, labelParams);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
                buttonParams.topMargin = insetPx;
                buttonParams.leftMargin = 0;
                buttonParams.rightMargin = 0;
                buttonParams.weight = 1.0f;
                topPanel.addView(buttonContainers[i], buttonParams);
            }
        }
    }

    private void updateKeepTempoButton() {
        // Logs the keep-tempo value under the tag J4T on every refresh.
        Log.d("J4T", "setKeepTempoButtonBack, device.getValue(PitchShifter.KEEPTEMPO)" + channel.getValue(2));
        // Only a value of exactly 1 shows the active graphic; 0 or any other value shows the plain
        // one.
        if (channel.getValue(2) == 1) {
            this.keepTempoButton.setBackgroundResource(R.drawable.multitracks_btn_fx_select_active);
        } else {
            this.keepTempoButton.setBackgroundResource(R.drawable.multitracks_btn_fx_select);
        }
    }

    private void updateDirectionButton() {
        // Value 1 shows the off graphic and anything else the on graphic.
        if (channel.getValue(1) == 1) {
            this.directionButton.setBackgroundResource(R.drawable.fx_inverbutton_off);
        } else {
            this.directionButton.setBackgroundResource(R.drawable.fx_inverbutton_on);
        }
    }

    @Override
    public final void onClick(View clickedView) {
        if (clickedView == this.directionButton) {
            // 0 becomes 1 and any other value becomes 0; the button is redrawn from the stored
            // value right after.
            if (channel.getValue(1) == 0) {
                channel.setValue(1, 1);
            } else {
                channel.setValue(1, 0);
            }
            updateDirectionButton();
        } else if (clickedView == this.keepTempoButton) {
            if (channel.getValue(2) == 0) {
                channel.setValue(2, 1);
            } else {
                channel.setValue(2, 0);
            }
            updateKeepTempoButton();
        } else {
            super.onClick(clickedView);
        }
    }
}
