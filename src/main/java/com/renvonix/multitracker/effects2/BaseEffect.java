/*
 * Builds and drives the control screen for one effect slot in an effects panel. create() picks a
 * subclass by type id. attachChannel() links that subclass to the engine channel for its type on
 * the track. createView() with setupButtons() and buildButtonLayouts() then inflates the screen
 * and fills it with labelled knobs bound to channel parameters, so attachChannel() must run before
 * any view is built. Select and remove taps change or drop the effect and, during a live mix,
 * queue a ValueQuintet. onParamChange() moves controls to the values it receives unless the user
 * is touching them.
 */
package com.renvonix.multitracker.effects2;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.ui.ScreenMetrics;
import com.renvonix.multitracker.ui.views.FxTurnButton;
import com.renvonix.multitracker.ui.views.RotaryKnobView;

public class BaseEffect implements View.OnClickListener, EffectsPanel.ParamListener {
	// the colorcontainer is for telling which effect is what type, by color.
	protected View colorContainer;
	/**
	 * Root of the inflated screen; null until createView() runs, and set back to null when the
	 * slot's insert is off.
	 */
	public View screenView;
	// the panel is the main container of all the views that provide the fx
	// interface
	protected LinearLayout mainPanel;
	protected Button selectButton, removeButton;
	protected ImageView selectLed;
	/**
	 * Sized by each subclass before setupButtons(), which creates the knob views into it.
	 */
	protected RotaryKnobView[] knobs;
	// param index shown by each knob
	protected int[] knobParams;
	protected int[] labelIds = new int[0];
	// knob index for each param index
	protected int[] knobTargets;
	protected ImageView nameImage;
	public Context context;
	protected AudioEngine editor;
	protected Track2 track;
	/**
	 * Engine channel set by attachChannel(); most methods below dereference it.
	 */
	protected Track channel;
	// effect type id, matching the ids in create()
	public int fxType;
	// owner is the fx panel holding this effect.
	public EffectsPanel owner;
	ScreenMetrics uiScale;

	/**
	 * These codes are negative, unlike the parameter indices used to index knobTargets, so
	 * onParamChange() cannot mistake one for a parameter.
	 */
	public static int BUTTON_SELECT = -1;
	public static int BUTTON_REMOVE = -2;
	public static int BUTTON_PARAM = -3;
	public static int BUTTON_UNUSED = -4;

	public BaseEffect(Context context, AudioEngine editor, EffectsPanel owner) {
		this.context = context;
		this.editor = editor;
		this.owner = owner;
		this.uiScale = owner.ui;
		bindTrack();
	}

	public final void bindTrack() {
		track = editor.getSelectedTrack();
	}

	/**
	 * Clears the knob, parameter and label arrays; updateVisibility() calls it while also dropping
	 * the views.
	 */
	public void reset() {
		knobs = null;
		knobParams = null;
		labelIds = null;
	}

	public void createView() {
		screenView = View.inflate(context, R.layout.fx_screen, null);
		mainPanel = (LinearLayout) screenView.findViewById(R.id.mainpanel);
		nameImage = (ImageView) screenView.findViewById(R.id.fx_name);
	}

	public final void setupButtons() {
		selectButton = (Button) screenView.findViewById(R.id.selectbutton);
		removeButton = (Button) screenView.findViewById(R.id.removebutton);
		selectLed = (ImageView) screenView.findViewById(R.id.fx_select_led);
		selectLed.setBackgroundResource(R.drawable.fx_selectled_off);
		selectButton.setOnClickListener(BaseEffect.this);
		removeButton.setOnClickListener(BaseEffect.this);
		buildButtonLayouts();
	}

	/**
	 * Builds one vertical column per knob, knob over label, and places the columns side by side in
	 * mainPanel.
	 */
	public void buildButtonLayouts() {
		LinearLayout[] containers = new LinearLayout[knobs.length];
		// Three dp rounded to whole pixels: at density 2.0, 3 * 2 + 0.5 = 6.5, which truncates to
		// 6.
		int margin = (int) (3 * uiScale.density + 0.5f);

		// Only four ids, so this layout supports at most four knobs.
		int[] buttonIds = new int[] { R.id.fxbutton1id, R.id.fxbutton2id,
				R.id.fxbutton3id, R.id.fxbutton4id };

		for (int i = 0; i < containers.length; i++) {
			knobs[i] = new FxTurnButton(context);
			knobs[i].setId(buttonIds[i]);
			containers[i] = new LinearLayout(context);
			containers[i].setOrientation(LinearLayout.VERTICAL);
			LayoutParams layoutParams = new LayoutParams(owner.knobWidth,
					owner.knobWidth);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams.topMargin = margin;

			containers[i].addView(knobs[i], layoutParams);
			TextView textView = new TextView(context);
			textView.setText(labelIds[i]);

			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			applyTextSize(textView, R.dimen.font_size_fx);
			textView.setTextColor(getTextColor());

			LayoutParams textLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textLayoutParams.topMargin = (int) (-8 * uiScale.density);
			textLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			textLayoutParams.bottomMargin = (int) (10 * uiScale.density);
			containers[i].addView(textView, textLayoutParams);
			LayoutParams containerLayoutParams = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			containerLayoutParams.topMargin = margin;
			containerLayoutParams.leftMargin = 0;
			containerLayoutParams.rightMargin = 0;
			containerLayoutParams.weight = 1;
			mainPanel.addView(containers[i], containerLayoutParams);

		}
	}
	
	public final int getTextColor() {
		if (context != null) {
			return ContextCompat.getColor(context, R.color.fxbutton_text);
		} else {
			return Color.BLACK;
		}
	}

	public final void applyTextSize(TextView textView, int textDimensionId) {
		if (context != null) {
			// The dimension is already in pixels, so COMPLEX_UNIT_PX stops setTextSize from
			// scaling it again.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(textDimensionId));
		}
	}

	/**
	 * Needs an attached channel; knob i is bound to parameter knobParams[i], and null slots are
	 * skipped.
	 */
	public void updateButtons() {
		// rebind old buttons
		for (int i = 0; i < knobs.length; i++) {
			if (knobs[i] != null) {
				knobs[i].bind(channel, knobParams[i]);
			}
		}
		// rebind select button
		updateSelectState();
	}
	
	protected void updateSelectState() {
		setSelectHighlight(!channel.isActive());
	}
	
	protected final void setSelectHighlight(final boolean active) {
		if (active) {
			selectButton.setBackgroundResource(R.drawable.multitracks_btn_fx_select_active);
		} else {
			selectButton.setBackgroundResource(R.drawable.multitracks_btn_fx_select);
		}
	}
	
	/**
	 * Does nothing without a track. When the insert in this channel's slot is off, the views and
	 * arrays are dropped so that a later subclass createView() rebuilds everything. Otherwise the
	 * screen is created or refreshed and made visible.
	 */
	public void updateVisibility() {
		if (track != null) {
			boolean active = track.isInsertActive(channel.slot);
			if (!active) {
				reset();
				screenView = null;
				mainPanel = null;
				nameImage = null;
				selectButton = null;
				selectLed = null;
				return;
			}
			// do update on created screenlet
			createView();
			updateSelectState();
			if (screenView.getVisibility() != View.VISIBLE) {
				screenView.setVisibility(View.VISIBLE);
			}
		}
	}

	public final void clearListener() {
		channel.filter = null;
	}

	/**
	 * The channel is looked up from fxType and the track's level, so fxType must be set first.
	 * This effect is registered as its filter, which clearListener() removes.
	 */
	public void attachChannel(Track2 newTrack) {
		this.track = newTrack;
		channel = editor.getTrackAt(fxType, newTrack.getLevel());
		channel.filter = this;
	}

	/**
	 * Returns false when a change is skipped because the user is pressing the matching button, and
	 * true otherwise. A displayValue of 0 turns the channel on and any other value disables it,
	 * matching the value onClick() records: a select tap that leaves the channel active is stored
	 * as 0 and replays as setActive(true).
	 */
	@Override
	public final boolean onParamChange(int paramIndex, int displayValue) {
		if (paramIndex == BUTTON_SELECT) {
			if (selectButton.isPressed()) {
				return false;
			}
			if (displayValue == 0) {
				channel.setActive(true);
			} else {
				channel.disable();
			}
			setSelectHighlight(!channel.isActive());
		} else if (paramIndex == BUTTON_REMOVE) {
			if (removeButton.isPressed()) {
				return false;
			}
			if (displayValue == 0) {
				channel.setActive(true);
			} else {
				channel.disable();
			}
			
			final boolean active = !channel.isActive();
			// View.post queues the drawable change on the button's message queue so that it runs
			// on the UI thread.
			selectButton.post(new Runnable() {
				@Override
				public final void run() {
					if (active) {
						selectButton.setBackgroundResource(R.drawable.multitracks_btn_fx_select_active);
					} else {
						selectButton.setBackgroundResource(R.drawable.multitracks_btn_fx_select);
					}
				}
			});
		} else if (paramIndex == BUTTON_PARAM) {
			//do nothing for now since we are not handling this
			return true;
		} else {
			return handleTurn(paramIndex, displayValue);
		}
		return true;
	}

	/**
	 * Finds the knob through knobTargets and turns it to displayValue unless the user is touching
	 * it. For a chorus, parameter 5 goes to knobTargets[5] = 3, the feedback knob.
	 */
	public boolean handleTurn(int paramIndex, int displayValue) {
		if (!knobs[knobTargets[paramIndex]].isTouching()) {
			knobs[knobTargets[paramIndex]].setTurnbuttonRotationFromDevice(displayValue);
			return true;
		}
		return false;
	}

	/**
	 * Select toggles the channel and rebuilds or drops the screen. During a live mix it also
	 * queues position, level, slot, BUTTON_SELECT and 0 if active, else 1. Remove is refused with
	 * a toast during a live mix; otherwise the owner drops this effect and the track refreshes its
	 * cached names.
	 */
	@Override
	public void onClick(View v) {
		if (v == selectButton) {
			channel.toggle();
			// show or close
			updateVisibility();
			
			if (channel.getEngine().liveMixEnabled == true) {
				ValueQuintet valueQuintet = new ValueQuintet(channel.getEngine().playbackPosition, channel.getLevel(), channel.slot, BUTTON_SELECT, channel.isActive() == true ? 0 : 1);
				channel.getEngine().addAction(valueQuintet);
			}
		} else if (v == removeButton) {
			if (channel.getEngine().liveMixEnabled == true) {
				CharSequence text = "Can only remove fx at start of live mix";
				Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				owner.removeEffect(BaseEffect.this);
				track.cacheNames();
			}
		}
	}

	/**
	 * The shown subclasses set fxType to the same id as their case here. Ids without a case, such
	 * as 7 or 11, return null, so callers must check.
	 */
	public static BaseEffect create(Context context, int id,
			AudioEngine channel, EffectsPanel owner) {
		switch (id) {
		case 0:
			return new ChorusEffect(context, channel, owner);
		case 1:
			return new PhaserFx(context, channel, owner);
		case 2:
			return new ReverbFx(context, channel, owner);
		case 3:
			return new CompressorEffect(context, channel, owner);
		case 4:
			return new DelayEffect(context, channel, owner);
		case 5:
			return new PitchShifterFx(context, channel, owner);
		case 6:
			return new EqualizerEffect(context, channel, owner);

		case 10:
			return new FuzzEffect(context, channel, owner);
		case 13:
			return new CompressorFx(context, channel, owner);
		default:

			return null;
		}
	}
	
	public void release() {
		channel.enable();
		channel.setEnabled(false);
	}
}
