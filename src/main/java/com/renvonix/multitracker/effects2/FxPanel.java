/*
 * Builds the effects panel view for one track: a 120 dp tall RelativeLayout with a centered button
 * that opens the effects rack dialog. When the hasFXPrefs resource is true, save and load setup
 * buttons are also placed below it on the left and right. The rack acts on whatever track
 * attachChannel last stored, so a track should be attached before the button is pressed. While a
 * live mix is enabled, opening the rack is refused with a toast.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

public final class FxPanel extends BaseEffect {

	/**
	 * Set only by attachChannel and passed to the rack dialog as is, which includes null if no
	 * track was ever attached.
	 */
	private Track2		track2;
	private EffectsPanel	session;
	public Button		rackButton;

	public FxPanel(Context context, EffectsPanel session, AudioEngine audioEngine) {

		super(context, audioEngine, session);
		this.session = session;

		screenView = new RelativeLayout(context);

		// Width fills the parent and height is 120 dp in pixels, e.g. 240 px at density 2.0.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) (120 * context.getResources().getDisplayMetrics().density));
		screenView.setLayoutParams(layoutParams);

		final float density = context.getResources().getDisplayMetrics().density;

		Button addfxbutton = new Button(context);
		// The id lets the setup buttons use RelativeLayout.BELOW to sit under this button.
		addfxbutton.setId(R.id.addfxbuttonid);
		addfxbutton.setBackgroundResource(R.drawable.btn_menubasic);
		addfxbutton.setText(R.string.addremovefx);
		addfxbutton.setTextColor(ContextCompat.getColor(context, R.color.black));
		addfxbutton.setVisibility(View.VISIBLE);
		addfxbutton.setOnClickListener(new View.OnClickListener() {

			public final void onClick(View v) {
				// effects can only be changed before a live mix is running
				if (!editor.liveMixEnabled)
					Dialogs.showFxRackDialog(FxPanel.this.context, track2, session);
				else
					Toast.makeText(FxPanel.this.context, "Can only add fx at start of live mix", Toast.LENGTH_SHORT).show();
			}
		});
		// 200 dp wide, e.g. 300 px at density 1.5, and centered both horizontally and vertically.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (200 * density), RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		((ViewGroup) screenView).addView(addfxbutton, params);
		// Exposes the add/remove button through a public field.
		rackButton = addfxbutton;

		// The flag is a boolean resource, so whether the setup buttons exist depends on the
		// resources loaded for the device configuration.
		if (this.context.getResources().getBoolean(R.bool.hasFXPrefs) == true) {
			// save setup
			final Button btn_fxinput = new Button(context);
			btn_fxinput.setBackgroundResource(R.drawable.btn_menubasic);
			btn_fxinput.setText(R.string.savesetup);
			btn_fxinput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			btn_fxinput.setTextColor(ContextCompat.getColor(context, R.color.black));
			btn_fxinput.setVisibility(View.VISIBLE);
			btn_fxinput.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
				}
			});
			// Both setup buttons share 10 dp top and side margins (20 px at density 2.0) and are
			// 150 dp wide.
			int mtop = (int) (10 * density);
			int marg = (int) (10 * density);

			params = new RelativeLayout.LayoutParams((int) (150 * density), RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.BELOW, R.id.addfxbuttonid);
			params.leftMargin = marg;
			params.topMargin = mtop;
			((ViewGroup) screenView).addView(btn_fxinput, params);

			// load setup

			final Button btn_finput = new Button(context);
			btn_finput.setBackgroundResource(R.drawable.btn_menubasic);
			btn_finput.setText(R.string.loadsetup);
			btn_finput.setTextColor(ContextCompat.getColor(context, R.color.black));
			btn_finput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			btn_finput.setVisibility(View.VISIBLE);
			btn_finput.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
				}
			});
			params = new RelativeLayout.LayoutParams((int) (150 * density), RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.BELOW, R.id.addfxbuttonid);
			params.topMargin = mtop;
			params.rightMargin = marg;
			((ViewGroup) screenView).addView(btn_finput, params);
		}
	}

	/**
	 * Only stores the track; the rack dialog reads the field when the button is clicked, so a
	 * later call changes which track the next click edits.
	 */
	@Override
	public final void attachChannel(Track2 track) {

		track2 = track;
	}

	@Override
	public final void updateVisibility() {

	}

}
