/*
 * Fuzz screen with three knobs, level, crunch and gain, each showing the parameter of the same
 * index. Select handling matches the base class, except that when the channel is active before the
 * tap, the engine-side fuzz effect's updateSampleRate() runs before the toggle.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.ui.views.RotaryKnobView;

public final class FuzzEffect extends BaseEffect {
	
	public FuzzEffect(final Context context, final AudioEngine editor, final EffectsPanel owner) {
		super(context, editor, owner);
		this.fxType = 10;
		bindTrack();
	}

	@Override
	public final void createView() {
		if (screenView == null) {
			super.createView();
			screenView.findViewById(R.id.colorcontainer).setBackgroundColor(ContextCompat.getColor(screenView.getContext(), R.color.distortion));
			nameImage.setBackgroundResource(R.drawable.fxname_fuzz);
			knobs = new RotaryKnobView[3];
			knobParams = new int[] {
					0, 1, 2
			};
			knobTargets = new int[] {
					0, 1, 2
			};
			labelIds = new int[] {
					R.string.fx_button_level, R.string.fx_button_crunch, R.string.fx_button_gain
			};
			setupButtons();
		}
		updateButtons();
	}

	@Override
	public final void onClick(View v) {
		if (v == selectButton) {
			// The cast needs the attached channel to be the engine's fuzz effect class; the
			// recorded value below is 0 when the tap leaves the channel active and 1 otherwise.
			if (channel.isActive()) {
				((com.renvonix.multitracker.effects.FuzzEffect) channel).updateSampleRate();
			}
			channel.toggle();
			updateVisibility();
			if (channel.getEngine().liveMixEnabled == true) {
				ValueQuintet valueQuintet = new ValueQuintet(channel.getEngine().playbackPosition, channel.getLevel(), 
						channel.slot, BUTTON_SELECT, channel.isActive() == true ? 0 : 1);
				channel.getEngine().addAction(valueQuintet);
			}
		} else {
			super.onClick(v);
		}
	}
}
