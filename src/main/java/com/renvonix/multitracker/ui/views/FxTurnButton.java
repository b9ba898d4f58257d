/*
 * A rotary knob whose rotation, from 0 to sweepAngle, maps onto values from 0 to 100. For
 * controllers in slot 15, every read and write goes through ParametricEqualizer.getParam and
 * setParam with bandIndex. Other controllers fall back to RotaryKnobView's own methods.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.effects.ParametricEqualizer;

/**
 * Knob where controllers in slot 15 are treated as ParametricEqualizer and addressed with the
 * extra index bandIndex.
 */
public final class FxTurnButton extends RotaryKnobView {


	@Override
	public final void bind(Track param, int button_no) {
		this.channelIndex = button_no;
		// Converts rotation to a value: with a sweepAngle of 270, a rotation of 135 times 100/270
		// gives 50.
		this.degreesPerUnit = (100.0F / this.sweepAngle);
		this.controller = param;

		int value = param.getValue(button_no);
		int shownValue = (int) (this.rotation * this.degreesPerUnit);
		// Rotation is rewritten only when it rounds to a different value, which keeps the knob
		// steady against rounding.
		if (shownValue != value) {
			this.rotation = this.sweepAngle * (value / 100.0F);
		}

		postInvalidate();
	}

	@Override
	public final void onValueChanged(Track param, int button_no, int band) {
		this.controller = param;
		this.bandIndex = band;
		this.channelIndex = button_no;
		this.degreesPerUnit = (100.0F / this.sweepAngle);
		
		// The cast requires param to be a ParametricEqualizer; no slot check is made on this path.
		ParametricEqualizer equalizer = (ParametricEqualizer) param;
		
		int value = equalizer.getParam(this.bandIndex, button_no);
		this.rotation = (this.sweepAngle * (value / 100.0F));
		
	}

	public FxTurnButton(Context context) {
		super(context);
	}

	@Override
	protected final void commitRotation() {
		// With no controller bound, nothing is committed, not even through the superclass.
		if (this.controller != null) {
			if (this.controller.slot == 15) {
				int value = (int) (this.rotation * this.degreesPerUnit);
	
				ParametricEqualizer equalizer = (ParametricEqualizer) this.controller;
				
				equalizer.setParam(this.bandIndex, this.channelIndex, value);
				// Returning here keeps the superclass commit from also running.
				return;
			}
			super.commitRotation();
		}
	}

	private int bandIndex;

	@Override
	public final void setTurnbuttonRotation(float percentage) {
		// Percentages above 100 are capped at the full sweep. Example with a sweepAngle of 270: 50
		// percent gives rotation 135 and value 50.
		this.rotation = (this.sweepAngle * (percentage / 100.0F));

		if (this.rotation > this.sweepAngle) {
			this.rotation = this.sweepAngle;
		}
		if (this.controller != null) {
			if (this.controller.slot == 15) {
				int value = (int) (this.rotation * this.degreesPerUnit);

				ParametricEqualizer equalizer = (ParametricEqualizer) this.controller;
				
				equalizer.setParam(this.bandIndex, this.channelIndex, value);
				postInvalidate();
				return;
			}
			super.setTurnbuttonRotation(percentage);
		}
	}

	@Override
	protected final void commitRotationIfAttached() {
		if (this.controller != null) {
			if (this.controller.slot == 15) {
				int value = (int) (this.rotation * this.degreesPerUnit);
				
				ParametricEqualizer equalizer = (ParametricEqualizer) this.controller;
				
				equalizer.setParam(this.bandIndex, this.channelIndex, value);
				return;
			}
			super.commitRotationIfAttached();
		}
	}

	@Override
	protected final void loadIndicatorDrawable() {
		// Supplies this knob's own indicator and base images in place of the superclass ones.
		this.indicator = ContextCompat
				.getDrawable(this.context, R.drawable.fxbutton_draaideel);
		this.buttonDrawable = ContextCompat
				.getDrawable(this.context, R.drawable.fxbutton_under);
	}
}
