/*
 * Builds the reverb's panel with four knobs labelled level, space, predelay and gain, bound to
 * effect type 2. It sets its arrays once while screenView is null and refreshes the knobs on every
 * createView call.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.ui.views.RotaryKnobView;

public final class ReverbFx extends BaseEffect {

    public ReverbFx(Context context, AudioEngine engine, EffectsPanel owner) {
        super(context, engine, owner);
        this.fxType = 2;
        bindTrack();
    }

    @Override
    public final void createView() {
        if (screenView == null) {
            super.createView();
            screenView.findViewById(R.id.colorcontainer).setBackgroundColor(
                    ContextCompat.getColor(screenView.getContext(), R.color.reverb));
            nameImage.setBackgroundResource(R.drawable.fxname_reverb);
            knobs = new RotaryKnobView[4];
            knobParams = new int[] { 1, 0, 2, 3 };
            // Slots 0 and 1 are swapped in both maps; a swap is its own inverse, so knobParams and
            // knobTargets are equal.
            knobTargets = new int[] { 1, 0, 2, 3 };
            labelIds = new int[] { R.string.fx_button_level, R.string.fx_button_space, R.string.fx_button_predelay,
                    R.string.fx_button_gain };
            setupButtons();
        }

        updateButtons();
    }
}
