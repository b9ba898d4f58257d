/*
 * Delay screen with level, delay and feedback knobs plus a tempo-sync toggle stored as parameter 4
 * (1 when checked). Whenever the toggle changes, by a tap or through onParamChange(), the delay
 * knob is reset. It gets showPressedState() with setLimitedValues(-1) when the engine-side delay
 * reports tempoSynced, and showNormalState() with setLimitedValues(5) otherwise.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.ui.views.DelayToggleButton;
import com.renvonix.multitracker.ui.views.RotaryKnobView;

public final class DelayEffect extends BaseEffect {
	private DelayToggleButton tempoToggle;

	// index of the delay time knob
	private int limitIndex;

	public DelayEffect(final Context context, final AudioEngine editor, final EffectsPanel owner) {
		super(context, editor, owner);
		this.fxType = 4;
		bindTrack();
	}

	@Override
	public final void createView() {
		if (screenView == null) {
			super.createView();
			screenView.findViewById(R.id.colorcontainer).setBackgroundColor(ContextCompat.getColor(screenView.getContext(), R.color.delay));
			nameImage.setBackgroundResource(R.drawable.fxname_delay);
			knobs = new RotaryKnobView[3];

			limitIndex = 1; //the first one is for level, and the second one is for delay
			// Knob 0 shows parameter 2 (level), knob 1 shows parameter 0 (delay) and knob 2 shows
			// parameter 3 (feedback); knobTargets maps parameters 0 to 3 back to knobs 1, 0, 0 and
			// 2.
			knobParams = new int[] { 2, 0, 3 };
			knobTargets = new int[] { 1, 0, 0, 2 };
			labelIds = new int[] { R.string.fx_button_level, R.string.fx_button_delay, R.string.fx_button_feedback };
			setupButtons();

			int margin = (int) (5 * uiScale.density + 0.5f);

			RotaryKnobView button = knobs[1];
			button.pressedDrawableId = R.drawable.fxbutton_under;
			button.normalDrawableId = R.drawable.fxbutton_tempo;
			tempoToggle = new DelayToggleButton(context);
			tempoToggle.setChecked(channel.getValue(4) == 1);
			// The cast holds only if the attached channel is the engine's delay effect class.
			if (((com.renvonix.multitracker.effects.DelayEffect) channel).tempoSynced == true) {
				knobs[limitIndex].showPressedState();
				knobs[limitIndex].setLimitedValues(-1);
			} else {
				knobs[limitIndex].showNormalState();
				knobs[limitIndex].setLimitedValues(5);
			}

			tempoToggle.setOnClickListener(this);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout tempoToggleContainer = new LinearLayout(context);
			tempoToggleContainer.setOrientation(LinearLayout.VERTICAL);

			LayoutParams containerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			containerLayoutParams.topMargin = 0;
			containerLayoutParams.leftMargin = 0;
			containerLayoutParams.rightMargin = margin * 2;
			containerLayoutParams.gravity = Gravity.CENTER_VERTICAL;

			tempoToggleContainer.addView(tempoToggle, layoutParams);

			// Added after setupButtons(), so the toggle sits after the three knob columns in
			// mainPanel.
			mainPanel.addView(tempoToggleContainer, containerLayoutParams);

		}
		updateButtons();
	}

	/**
	 * Parameter 4 is handled first because knobTargets has only four entries. It returns false
	 * while the toggle is pressed; otherwise the toggle and delay knob are resynced from the
	 * channel. Other parameters follow the knob rule, so parameter 3 moves knob 2.
	 */
	@Override
	public final boolean handleTurn(int paramIndex, int displayValue) {
		//this first bit covers the tempotoggle param
		if (paramIndex == 4) {
			if (tempoToggle.isPressed()) {
				return false;
			}
			tempoToggle.setChecked(channel.getValue(4) == 1);
			if (((com.renvonix.multitracker.effects.DelayEffect) channel).tempoSynced == true) {
				knobs[limitIndex].showPressedState();
				knobs[limitIndex].setLimitedValues(-1);
			} else {
				knobs[limitIndex].showNormalState();
				knobs[limitIndex].setLimitedValues(5);
			}
			return true;
		} else {
			if (!knobs[knobTargets[paramIndex]].isTouching()) {
				knobs[knobTargets[paramIndex]].setTurnbuttonRotationFromDevice(displayValue);
				return true;
			}
			return false;
		}
	}

	/**
	 * A toggle tap writes 1 or 0 into parameter 4 and updates the delay knob. During a live mix it
	 * also queues a ValueQuintet carrying parameter 4 and its new value. Any other view goes to
	 * the base handler.
	 */
	@Override
	public final void onClick(View v) {
		if (v == tempoToggle) {
			channel.setValue(4, tempoToggle.isChecked() ? 1 : 0);
			if (((com.renvonix.multitracker.effects.DelayEffect) channel).tempoSynced == true) {
				knobs[limitIndex].showPressedState();
				knobs[limitIndex].setLimitedValues(-1);
			} else {
				knobs[limitIndex].showNormalState();
				knobs[limitIndex].setLimitedValues(5);
			}
			if (channel.getEngine().liveMixEnabled == true) {
				ValueQuintet valueQuintet = new ValueQuintet(channel.getEngine().playbackPosition, channel.getLevel(), channel.slot, 4, channel.getValue(4));
				channel.getEngine().addAction(valueQuintet);
			}
		} else {
			super.onClick(v);
		}
	}
}
