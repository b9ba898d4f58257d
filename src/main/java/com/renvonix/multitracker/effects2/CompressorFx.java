/*
 * Builds the compressor's rack panel, which has six slots labelled level, threshold, ratio,
 * attack, release and gain and is bound to effect type 13 in the constructor. createView assigns
 * knobs, the two knob maps and labelIds only while screenView is null. It then refreshes the knob
 * values on every call. buildButtonLayouts reads knobs.length and labelIds, so it relies on those
 * arrays being set. The static compactMode flag chooses between a two-row grid and a single row of
 * three knobs.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.ui.views.FxTurnButton;
import com.renvonix.multitracker.ui.views.RotaryKnobView;

public final class CompressorFx extends BaseEffect {
    /**
     * Static, so one setting applies to every compressor view; it is read while the layout is
     * built, so it must be set before then.
     */
    public static boolean compactMode = false;

    public CompressorFx(Context context, AudioEngine engine, EffectsPanel owner) {
        super(context, engine, owner);
        this.fxType = 13;
        bindTrack();
    }

    @Override
    public final void buildButtonLayouts() {
        LinearLayout[] buttonContainers = new LinearLayout[knobs.length];
        // Three density-independent pixels rounded to the nearest pixel; at density 2.0 this is
        // 6.5, which truncates to 6.
        int insetPx = (int) (uiScale.density * 3.0f + 0.5f);
        int[] buttonIds = new int[] { R.id.fxbutton1id, R.id.fxbutton2id, R.id.fxbutton3id, R.id.fxbutton4id,
                R.id.fxbutton5id, R.id.fxbutton6id };
        LinearLayout topPanel = new LinearLayout(context);
        LinearLayout bottomPanel = new LinearLayout(context);
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(-1, -2);
        topPanel.setOrientation(LinearLayout.HORIZONTAL);
        bottomPanel.setOrientation(LinearLayout.HORIZONTAL);
        // In compact mode the row panels are built but never attached, so only the per-knob
        // containers added below reach mainPanel.
        if (!compactMode) {
            mainPanel.setOrientation(LinearLayout.VERTICAL);
            mainPanel.addView(topPanel, weightParams);
            mainPanel.addView(bottomPanel, weightParams);
        }

        for (int i = 0; i < buttonContainers.length; i++) {
            // Every slot gets a knob object and its id, including slots that are skipped next, so
            // all six entries of knobs are filled in either mode.
            knobs[i] = new FxTurnButton(context);
            knobs[i].setId(buttonIds[i]);
            // the compact layout leaves out knobs 1, 3 and 4
            if (compactMode && (i == 1 || i == 3 || i == 4)) continue;
            buttonContainers[i] = new LinearLayout(context);
            buttonContainers[i].setOrientation(LinearLayout.VERTICAL);
            // Each knob is sized to the intrinsic width and height of the fxbutton_under drawable.
            int packedWidthAndHeight = ContextCompat.getDrawable(context, R.drawable.fxbutton_under).getIntrinsicWidth();
            int knobHeight = ContextCompat.getDrawable(context, R.drawable.fxbutton_under).getIntrinsicHeight();
            LinearLayout.LayoutParams knobParams = new LinearLayout.LayoutParams(packedWidthAndHeight, knobHeight);
            knobParams.gravity = Gravity.CENTER_HORIZONTAL;
            // With six slots the half is 3, so slots 0 to 2 form the top row; their knobs get the
            // small top inset and their labels no bottom margin, while slots 3 to 5 keep a 10 dp
            // label bottom margin.
            if (i < buttonContainers.length / 2) knobParams.topMargin = insetPx;
            buttonContainers[i].addView(knobs[i], knobParams);
            TextView label = new TextView(context);
            label.setText(labelIds[i]);
            label.setGravity(Gravity.CENTER_HORIZONTAL);
            applyTextSize(label, R.dimen.font_size_fx);
            label.setTextColor(getTextColor());
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
            // A negative top margin of 8 dp pulls the label up to overlap the bottom of the knob
            // graphic.
            labelParams.topMargin = (int) (uiScale.density * -8.0f);
            labelParams.gravity = Gravity.CENTER_HORIZONTAL;
            labelParams.bottomMargin = (int) (uiScale.density * 10.0f);
            if (i < buttonContainers.length / 2) labelParams.bottomMargin = 0;
            buttonContainers[i].addView(label, labelParams);
            LinearLayout.LayoutParams weightParams2 = new LinearLayout.LayoutParams(-1, -2);
            weightParams2.topMargin = insetPx;
            weightParams2.leftMargin = 0;
            weightParams2.rightMargin = 0;
            weightParams2.weight = 1.0f;
            if (compactMode) {
                mainPanel.addView(buttonContainers[i], weightParams2);
            } else {
                // The ratio slot is made invisible rather than gone, so it still takes its third
                // of the top row and threshold stays above release.
                if (i == 2) buttonContainers[i].setVisibility(View.INVISIBLE);
                if (i < buttonContainers.length / 2) {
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
            colorContainer.setBackgroundColor(ContextCompat.getColor(screenView.getContext(), R.color.compressor));
            colorContainer.setBackgroundColor(ContextCompat.getColor(screenView.getContext(), R.color.black));
            nameImage.setBackgroundResource(R.drawable.fxname_expander);
            knobs = new RotaryKnobView[6];
            knobParams = new int[] { 0, 1, 2, 3, 4, 5 };
            knobParams = new int[] { 2, 0, 1, 3, 4, 5 };
            // knobTargets is the inverse permutation of knobParams: knobTargets[0] is 1 and
            // knobParams[1] is 0, the same holds for 1 and 2, and slots 3 to 5 map to themselves.
            knobTargets = new int[] { 1, 2, 0, 3, 4, 5 };
            labelIds = new int[] { R.string.fx_button_level, R.string.fx_button_threshold, R.string.fx_button_bt_ratio,
                    R.string.fx_button_attack, R.string.fx_button_release, R.string.fx_button_gain };
            setupButtons();
        }
        // Runs on every call, so reopening an existing view refreshes its knobs from the current
        // values.
        updateButtons();
    }
}
