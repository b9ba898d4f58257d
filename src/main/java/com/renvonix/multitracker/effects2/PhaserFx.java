/*
 * Builds the phaser's panel with seven slots labelled dry level, level, feedback, lp, rate, range
 * and phase. Slot 0 is never placed, and slot 6 holds an invert toggle button instead of a knob.
 * createView sets the knob arrays once and then refreshes the knobs on each call.
 * buildButtonLayouts puts slots 1 to 3 in a top row and 4 to 6 in a bottom row. handleTurn passes
 * incoming values to the matching knob or the invert button. onClick flips parameter 6 and, with
 * live mixing on, records the change as a ValueQuintet.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.ui.views.FxTurnButton;
import com.renvonix.multitracker.ui.views.RotaryKnobView;

public final class PhaserFx extends BaseEffect {
    /**
     * Takes slot 6's place; its background shows whether parameter 6 is 0 or not.
     */
    private Button invertButton;

    public PhaserFx(Context context, AudioEngine engine, EffectsPanel owner) {
        super(context, engine, owner);
        this.fxType = 1;
        bindTrack();
    }

    @Override
    public final void buildButtonLayouts() {
        LinearLayout[] buttonContainers = new LinearLayout[knobs.length];
        int insetPx = (int) (uiScale.density * 3.0f + 0.5f);
        int[] buttonIds = new int[] { R.id.fxbutton1id, R.id.fxbutton2id, R.id.fxbutton3id, R.id.fxbutton4id,
                R.id.fxbutton5id, R.id.fxbutton6id, R.id.fxbutton7id };
        LinearLayout topPanel = new LinearLayout(context);
        LinearLayout bottomPanel = new LinearLayout(context);
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(-1, -2);
        topPanel.setOrientation(LinearLayout.HORIZONTAL);
        bottomPanel.setOrientation(LinearLayout.HORIZONTAL);
        mainPanel.setOrientation(LinearLayout.VERTICAL);
        mainPanel.addView(topPanel, weightParams);
        mainPanel.addView(bottomPanel, weightParams);

        for (int i = 0; i < buttonContainers.length; i++) {
            // Slot 0 still gets a knob and an id but no container, so the dry level knob is
            // created yet never added to a row.
            knobs[i] = new FxTurnButton(context);
            knobs[i].setId(buttonIds[i]);
            if (i != 0) {
                buttonContainers[i] = new LinearLayout(context);
                buttonContainers[i].setOrientation(LinearLayout.VERTICAL);
                // Square at the owner's scaled knob width.
                LinearLayout.LayoutParams knobParams = new LinearLayout.LayoutParams(owner.knobWidth, owner.knobWidth);
                knobParams.gravity = Gravity.CENTER_HORIZONTAL;
                // With seven slots the half is 3 and the test uses <=, so slots 1 to 3 go in the
                // top row with the small top inset and no label bottom margin, and slots 4 to 6 go
                // in the bottom row.
                if (i <= buttonContainers.length / 2) knobParams.topMargin = insetPx;
                if (i == 6) {
                    this.invertButton = new Button(this.context);
                    // Reads channel.getValue(6), so the channel has to be attached before the
                    // layout is built.
                    updateInvertButton();
                    this.invertButton.setOnClickListener(this);
                    buttonContainers[i].addView(this.invertButton, knobParams);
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
                LinearLayout.LayoutParams weightParams2 = new LinearLayout.LayoutParams(-1, -2);
                weightParams2.topMargin = insetPx;
                weightParams2.leftMargin = 0;
                weightParams2.rightMargin = 0;
                weightParams2.weight = 1.0f;
                if (i <= buttonContainers.length / 2) {
                    topPanel.addView(buttonContainers[i], weightParams2);
                } else {
                    bottomPanel.addView(buttonContainers[i], weightParams2);
                }
            }
        }
    }

    @Override
    public final void createView() {
        if (screenView == null) {
            super.createView();
            colorContainer = screenView.findViewById(R.id.colorcontainer);
            colorContainer.setBackgroundColor(ContextCompat.getColor(screenView.getContext(), R.color.phaser));
            nameImage.setBackgroundResource(R.drawable.fxname_phaser);
            knobs = new RotaryKnobView[7];
            knobParams = new int[] { 3, 4, 5, 2, 0, 1, 6 };
            // knobTargets is the inverse of knobParams: knobParams[0] is 3 and knobTargets[3] is
            // 0, and slot 6 maps to itself.
            knobTargets = new int[] { 4, 5, 3, 0, 1, 2, 6 };
            labelIds = new int[] { R.string.fx_button_drylevel, R.string.fx_button_level, R.string.fx_button_feedback,
                    R.string.fx_button_lp, R.string.fx_button_rate, R.string.fx_button_range, R.string.fx_button_phase };
            setupButtons();
        }

        updateButtons();
    }

    @Override
    public final boolean handleTurn(int index, int rotation) {
        // Parameter 6 has no knob; while the button is held the incoming value is ignored and
        // false is returned, otherwise the background is redrawn from the stored value.
        if (index == 6) {
            if (this.invertButton.isPressed()) return false;
            updateInvertButton();
            return true;
        }
        // knobTargets turns the parameter index into a knob slot, e.g. index 0 goes to slot 4, the
        // rate knob; a knob under the user's finger keeps its position and false is returned.
        if (!knobs[knobTargets[index]].isTouching()) {
            knobs[knobTargets[index]].setTurnbuttonRotationFromDevice(rotation);
            return true;
        }
        return false;
    }

    @Override
    public final void onClick(View v) {
        if (v == this.invertButton) {
            // 0 becomes 1, and any non-zero value counts as on and becomes 0.
            if (channel.getValue(6) == 0) {
                channel.setValue(6, 1);
            } else {
                channel.setValue(6, 0);
            }
            updateInvertButton();
            // The recorded tuple carries the playback position, track level, slot, parameter 6 and
            // the new value.
            if (channel.getEngine().liveMixEnabled) {
                ValueQuintet changeTuple = new ValueQuintet(channel.getEngine().playbackPosition, channel.getLevel(),
                        channel.slot, 6, channel.getValue(6));
                channel.getEngine().addAction(changeTuple);
            }
        } else {
            // Every other view goes to the base handler.
            super.onClick(v);
        }
    }

    private void updateInvertButton() {
        // 0 shows the off graphic, any other value the on graphic.
        if (channel.getValue(6) == 0) {
            this.invertButton.setBackgroundResource(R.drawable.fx_inverbutton_off);
        } else {
            this.invertButton.setBackgroundResource(R.drawable.fx_inverbutton_on);
        }
    }
}
