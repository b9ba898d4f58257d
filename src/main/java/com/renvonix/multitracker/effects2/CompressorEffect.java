/*
 * Compressor screen with six knobs, laid out either as two rows of three or, when the static
 * compactLayout flag is set, as only knobs 0, 2 and 5 added straight to the panel. Every knob is
 * still created and bound even when it stays out of the layout.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ui.views.FxTurnButton;
import com.renvonix.multitracker.ui.views.RotaryKnobView;
import com.renvonix.multitracker.playback.AudioEngine;

public final class CompressorEffect extends BaseEffect {
	/**
	 * Shared by all instances and read only in buildButtonLayouts(), so a change affects only
	 * screens built afterwards.
	 */
	public static boolean compactLayout = false;
	
	public CompressorEffect(Context context, AudioEngine editor, EffectsPanel owner) {
		super(context, editor, owner);
		this.fxType = 3;
		bindTrack();
	}
	
	@Override
	public final void buildButtonLayouts() {
		LinearLayout[] containers = new LinearLayout[knobs.length];
		int margin = (int) (3 * uiScale.density + 0.5f);
		int[] buttonIds = new int[] { R.id.fxbutton1id, R.id.fxbutton2id, R.id.fxbutton3id, R.id.fxbutton4id, R.id.fxbutton5id, R.id.fxbutton6id };
		// Two horizontal rows stacked in the vertical panel: with six knobs, length / 2 = 3 sends
		// knobs 0 to 2 to the top row and knobs 3 to 5 to the bottom row.
		LinearLayout[] containersHorizontal = new LinearLayout[2];
		containersHorizontal [0] = new LinearLayout(context);
		containersHorizontal [1] = new LinearLayout(context);
		LayoutParams layoutParamsHorizontal1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParamsHorizontal2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		containersHorizontal[0].setOrientation(LinearLayout.HORIZONTAL);
		containersHorizontal[1].setOrientation(LinearLayout.HORIZONTAL);
		if (!compactLayout) {
			mainPanel.setOrientation(LinearLayout.VERTICAL);
			mainPanel.addView(containersHorizontal[0], layoutParamsHorizontal1);
			mainPanel.addView(containersHorizontal[1], layoutParamsHorizontal2);
		}
		
		for (int i=0; i<containers.length; i++) {
			knobs[i] = new FxTurnButton(context);
			knobs[i].setId(buttonIds[i]);
			// In compact mode, knobs 1, 3 and 4 are still created, so updateButtons() binds them,
			// but they get no container and never appear.
			if (compactLayout == true && (i == 1 || i == 3 || i == 4)) {
				//do nothing ie don't add that button
			} else {
				containers[i] = new LinearLayout(context);
				containers[i].setOrientation(LinearLayout.VERTICAL);
				LayoutParams layoutParams = new LayoutParams(owner.knobWidth, owner.knobWidth);
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				// Only top-row knobs get a top margin, and their labels lose the bottom margin, so
				// the two rows sit close together.
				if (i < containers.length /2) {
					layoutParams.topMargin = margin;
				}
				containers[i].addView(knobs[i], layoutParams);
				TextView textView = new TextView(context);
				textView.setText(labelIds[i]);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				applyTextSize(textView, R.dimen.font_size_fx);
				textView.setTextColor(getTextColor());
				LayoutParams textLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textLayoutParams.topMargin = (int) (-8 * uiScale.density);
				textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				textLayoutParams.bottomMargin = (int) (10 * uiScale.density);
				if (i < containers.length /2) {
					textLayoutParams.bottomMargin = 0;
				}
				containers[i].addView(textView, textLayoutParams);
				LayoutParams containerLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				containerLayoutParams.topMargin = margin;
				containerLayoutParams.leftMargin = 0;
				containerLayoutParams.rightMargin = 0;
				containerLayoutParams.weight = 1;
				if (compactLayout == true) {
					mainPanel.addView(containers[i], containerLayoutParams);
				} else {
					// Column 2 is invisible rather than removed, so it keeps its share of the top
					// row and the other two top knobs stay in place.
					if (i == 2) {
						containers[i].setVisibility(View.INVISIBLE);
					}
					if (i < containers.length /2) {
						containersHorizontal[0].addView(containers[i], containerLayoutParams);
					} else {
						containersHorizontal[1].addView(containers[i], containerLayoutParams);
					}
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
			nameImage.setBackgroundResource(R.drawable.fxname_compressor);
			knobs = new RotaryKnobView[6];

			// Knob i shows parameter knobParams[i]; knobTargets inverts this, so parameter 0 maps
			// to knob 1 (threshold) and parameter 2 maps to knob 0 (compression).
			knobParams = new int[]{ 2, 0, 1, 3, 4, 5 };

			knobTargets = new int[]{ 1, 2, 0, 3, 4, 5 };

			labelIds = new int[]{
				R.string.fx_button_compression,
				R.string.fx_button_threshold,
				R.string.fx_button_bt_ratio,
				R.string.fx_button_attack,
				R.string.fx_button_release,
				R.string.fx_button_gain
				};
			setupButtons();
		}
		updateButtons();
	}
}
