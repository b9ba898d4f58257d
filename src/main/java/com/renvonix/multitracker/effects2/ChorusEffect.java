/*
 * Four-knob chorus screen: the first createView() call builds the layout, and every call rebinds
 * the knobs to the channel.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ui.views.RotaryKnobView;
import com.renvonix.multitracker.playback.AudioEngine;

public final class ChorusEffect extends BaseEffect {
	public ChorusEffect(final Context context, final AudioEngine editor, final EffectsPanel owner) {
		super(context, editor, owner);
		this.fxType = 0;
		bindTrack();
	}

	@Override
	public final void createView() {
		if (screenView == null) {
			super.createView();
			colorContainer = screenView.findViewById(R.id.colorcontainer);
			colorContainer.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(screenView.getContext(), R.color.chorus));
			nameImage.setBackgroundResource(R.drawable.fxname_chorus);
			knobs = new RotaryKnobView[4];
			// Knobs 0 to 3 (level, rate, depth, feedback) show parameters 4, 1, 2 and 5;
			// knobTargets maps back, so parameter 4 moves knob 0.
			knobParams = new int[] { 4, 1, 2, 5 };
			knobTargets = new int[] { 0, 1, 2, 2, 0, 3 };
			labelIds = new int[] { R.string.fx_button_level, R.string.fx_button_rate, R.string.fx_button_depth, R.string.fx_button_feedback };
			setupButtons();
		}
		updateButtons();
	}
}
