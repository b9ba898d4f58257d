/*
 * Equalizer screen that uses five vertical faders, one per band, instead of knobs, with a row of
 * frequency labels underneath. Fader i is bound to channel parameter i, so handleTurn() and
 * updateButtons() index bands directly by parameter number. The layout is built only while
 * screenView is null, but the shade image height is recomputed on every createView() call.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.ui.views.FaderView2;
import com.renvonix.multitracker.ui.views.FxTurnButton;

public final class EqualizerEffect extends BaseEffect {
	public FaderView2[] bands;
	protected int bandCount = 5;
	int[] bandIds = new int[] { R.id.eqslider1id, R.id.eqslider2id,
			R.id.eqslider3id, R.id.eqslider4id, R.id.eqslider5id };

	public EqualizerEffect(Context context, AudioEngine editor, EffectsPanel owner) {
		super(context, editor, owner);
		this.fxType = 6;
		bindTrack();
	}

	/**
	 * Also drops the faders so that a rebuilt screen creates new ones.
	 */
	@Override
	public final void reset() {
		super.reset();
		bands = null;
	}

	/**
	 * Leaves a fader alone while the user drags it and returns false; otherwise parameter i moves
	 * fader i.
	 */
	@Override
	public final boolean handleTurn(int paramIndex, int displayValue) {
		if (bands[paramIndex].dragging == true) {
			return false;
		}
		bands[paramIndex].setValue(displayValue, false);
		return true;
	}

	@Override
	public final void createView() {
		if (screenView == null) {
			super.createView();
			screenView.findViewById(R.id.colorcontainer).setBackgroundColor(ContextCompat.getColor(screenView.getContext(), R.color.equalizer));
			nameImage.setBackgroundResource(R.drawable.fxname_eq);
			knobs = new FxTurnButton[bandCount];
			bands = new FaderView2[bandCount];
			android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) mainPanel
					.getLayoutParams();
			// Fixes the panel height at 180 dp scaled by shadowScale; the cast relies on mainpanel
			// sitting in a RelativeLayout in fx_screen.
			layoutParams.height = (int) (180 * uiScale.density * uiScale.shadowScale);
			setupButtons();
		}
		updateButtons();

		ImageView image = (ImageView) screenView.findViewById(R.id.fx_shade);
		android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) image
				.getLayoutParams();
		// Scales the shade by the screen-to-panel width ratio: density 2, screenWidth 1080 and
		// panelWidth 720 give 180 * 2 * 1.5 = 540 pixels.
		float widthFactor = (float) uiScale.screenWidth
				/ uiScale.panelWidth;
		layoutParams.height = (int) (180
				* uiScale.density * widthFactor);
	}

	@Override
	public final void buildButtonLayouts() {

		mainPanel.setOrientation(LinearLayout.VERTICAL);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int desiredMarginDPs = 5;
		int margin = (int) (desiredMarginDPs * uiScale.density);
		// Narrow screens get no fader margin: 1080 pixels at density 2.0 is 540 dp, which is at
		// most 570, so the margin drops from 10 pixels to 0.
		if ((float) metrics.widthPixels / uiScale.density <= 570) {
			margin  = 0;
		}
		
		LinearLayout horizontalContainer = new LinearLayout(context);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

		LayoutParams containerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		containerLayoutParams.height = (int) (135 * uiScale.density * uiScale.shadowScale);
		containerLayoutParams.topMargin = (int) (15 * uiScale.density);
		
		mainPanel.addView(horizontalContainer, containerLayoutParams);
		
		// Six values, but only the first bands.length (five) are used as labels.
		int[] frequencies = new int[] { 200, 400, 800, 1600, 3200, 6400 };

		// Each fader is as wide as the fader track drawable's intrinsic width times shadowScale,
		// or 0 without a context.
		int fadersMinimumWidthPixels = (int) ((context != null ? ContextCompat.getDrawable(context, R.drawable.fx_eq_fadersleuf2).getIntrinsicWidth() : 0) * uiScale.shadowScale);
		
		for (int i = 0; i < bands.length; i++) {
			bands[i] = new FaderView2(context, this);
			bands[i].setTrack(track);
			bands[i].bind(channel, i);
			LayoutParams layoutParamsVertical = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			layoutParamsVertical.weight = 0;
			// Gives each fader 20 dp of padding on the left and 30 dp (1.5 times) on the right.
			int padding = (int) (desiredMarginDPs * 4 * uiScale.density);
			layoutParamsVertical.width = fadersMinimumWidthPixels;
			layoutParamsVertical.leftMargin = margin;
			layoutParamsVertical.rightMargin = margin;
			bands[i].setPadding(padding, 0, (int) (padding * 1.5f), 0);
			bands[i].setId(bandIds[i]);
			horizontalContainer.addView(bands[i], layoutParamsVertical);
		}
		
		LinearLayout container = new LinearLayout(context);

		LayoutParams containerLayoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		containerLayoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
		containerLayoutParams2.width = (int) (240 * uiScale.density);
		containerLayoutParams2.width = (int) (270 * uiScale.density);
		containerLayoutParams2.topMargin = (int) (5 * uiScale.density);
		containerLayoutParams2.bottomMargin = (int) (0 * uiScale.density);
		mainPanel.addView(container, containerLayoutParams2);

		LayoutParams layoutParamsVertical2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Equal weights spread the labels evenly across the label row.
		layoutParamsVertical2.weight = 1;
		for (int i = 0; i < bands.length; i++) {
			TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			// Only the first label carries the unit, with two leading spaces: "  200 Hz", then
			// "400", "800" and so on.
			if (i == 0) {
				textView.setText("  " + frequencies[i] + " Hz");
			} else {
				String string = "" + frequencies[i];
				textView.setText(string);
			}
			// Landscape screens use the fx landscape size; every other screen type uses the micro
			// size.
			if (uiScale.screenType == uiScale.screenLandscape) {
				applyTextSize(textView, R.dimen.font_size_fx_landscape);
			} else {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.font_size_micro));
			}
			textView.setTextColor(ContextCompat.getColor(context, R.color.ltgrey));
			container.addView(textView, layoutParamsVertical2);
		}
	}

	/**
	 * Rebinds each built fader to the current track and its band's parameter, then refreshes the
	 * select button.
	 */
	@Override
	public final void updateButtons() {
		for (int i = 0; i < bands.length; i++) {
			if (bands[i] != null) {
				bands[i].setTrack(track);
				bands[i].bind(channel, i);
			}
		}
		updateSelectState();
	}
}
