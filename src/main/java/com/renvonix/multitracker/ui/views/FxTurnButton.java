package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.effects.ParametricEqualizer;

/**
 * Knob where controllers in slot 15 are treated as ParametricEqualizer and addressed with the
 * extra index channelIndex2.
 */
public final class FxTurnButton extends RotaryKnobView {


	@Override
	public final void bind(Track param, int button_no) {
		this.channelIndex = button_no;
		// Value units per degree: a sweepAngle of 300 gives 0.333, so a rotation of 150 maps to
		// 50.
		this.degreesPerUnit = (100.0F / this.sweepAngle);
		this.controller = param;

		int i = param.getValue(button_no);
		double d = this.rotation * this.degreesPerUnit;
		int j = (int) d;
		// Rotation is reset only when its value differs, which keeps any fractional rotation.
		if (j != i) {
			this.rotation = (float) (this.sweepAngle * (i / 100.0F));
		}

		postInvalidate();
	}

	@Override
	public final void onValueChanged(Track param, int button_no, int channel) {
		this.controller = param;
		this.channelIndex2 = channel;
		this.channelIndex = button_no;
		this.degreesPerUnit = (100.0F / this.sweepAngle);
		
		// This cast requires param to be a ParametricEqualizer.
		ParametricEqualizer manager = (ParametricEqualizer) param;
		
		int i = manager.getParam(this.channelIndex2, button_no);
		this.rotation = (this.sweepAngle * (i / 100.0F));
		
	}

	public FxTurnButton(Context paramContext) {
		super(paramContext);
	}

	@Override
	protected final void commitRotation() {
		if (this.controller != null) {
			if (this.controller.slot == 15) {
				int i = (int) (this.rotation * this.degreesPerUnit);
	
				ParametricEqualizer manager = (ParametricEqualizer) this.controller;
				
				manager.setParam(this.channelIndex2, this.channelIndex, i);
				return;
			}
			super.commitRotation();
		}
	}

	private int channelIndex2;

	@Override
	public final void setTurnbuttonRotation(float paramFloat) {
		this.rotation = (this.sweepAngle * (paramFloat / 100.0F));

		// Only the upper end is clamped to sweepAngle.
		if (this.rotation > this.sweepAngle) {
			this.rotation = this.sweepAngle;
		}
		// Without a controller, the rotation changes but nothing is committed or redrawn.
		if (this.controller != null) {
			if (this.controller.slot == 15) {
				int i = (int) (this.rotation * this.degreesPerUnit);

				ParametricEqualizer manager = (ParametricEqualizer) this.controller;
				
				manager.setParam(this.channelIndex2, this.channelIndex, i);
				postInvalidate();
				return;
			}
			super.setTurnbuttonRotation(paramFloat);
		}
	}

	@Override
	protected final void commitRotationIfAttached() {
		if (this.controller != null) {
			if (this.controller.slot == 15) {
				int i = (int) (this.rotation * this.degreesPerUnit);
				
				ParametricEqualizer manager = (ParametricEqualizer) this.controller;
				
				manager.setParam(this.channelIndex2, this.channelIndex, i);
				return;
			}
			super.commitRotationIfAttached();
		}
	}

	@Override
	protected final void loadIndicatorDrawable() {
		this.indicator = ContextCompat
				.getDrawable(this.context, R.drawable.fxbutton_draaideel);
		this.buttonDrawable = ContextCompat
				.getDrawable(this.context, R.drawable.fxbutton_under);
	}
}
