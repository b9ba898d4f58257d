/*
 * Shows one button for each insert type in the project's eqOrder, for adding or removing effects
 * on a Track2 mixer. The R.bool.hasEQ2 resource picks both the layout and the click behaviour.
 * With it set, the dialog is a menu: inserts that are already active are greyed out, and picking
 * one enables it and closes the dialog. Without it, the dialog is a toggle list that stays open
 * and repaints its on/off backgrounds after every click. Either way, a change updates the effects
 * panel slot and calls cacheNames on the mixer. The panel's rack button is hidden while the dialog
 * is shown, and closing or cancelling calls trackPanel.showContainer.
 */
package com.renvonix.multitracker.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.effects.ParametricEqualizer;
import com.renvonix.multitracker.effects2.EffectsPanel;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.playback.Track2;

public final class FxRackDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Button i stands for insert type functionTypes[i] and shows label functionLabels[i].
	 */
	Button[] functionButtons;
	
	String[] functionLabels;
	
	EffectsPanel trackPanel;
	
	private Context context;
	
	int functionCount;
	/**
	 * Labels are paired with types by position, not by type value, so eqOrder must not have more
	 * entries than the ten ids listed here.
	 */
	int[] functionNameIds;
	/**
	 * Values such as 15 are insert types; type 15 is always treated as a ParametricEqualizer.
	 */
	int[] functionTypes;
	
	private boolean hasEqualizerTwo;
	
	Button closeButton;	
	
	private Track2 mixer;
	
	public FxRackDialog( Context context, Track2 mixer, EffectsPanel trackPanel )
	{
		super(context, R.style.dialog);
		
		functionNameIds = new int[] { 
									R.string.edit_function_delay, 
									R.string.edit_function_fuzz,
									R.string.edit_function_chorus,
									R.string.edit_function_equalizer,
									R.string.edit_function_reverb,
									R.string.edit_function_phaser, 
									R.string.edit_function_compressor, 
									R.string.edit_function_equalizertwo, 
									R.string.edit_function_pitchshifter, 
									R.string.edit_function_expander 
						};

		this.mixer         = mixer;
		this.trackPanel = trackPanel;
		// This is the project's own array, not a copy, so its order is exactly the order of the
		// buttons.
		this.functionTypes = trackPanel.project.eqOrder;
		this.functionCount = functionTypes.length;

		// The rack button stays hidden for as long as the dialog is open.
		trackPanel.container.rackButton.setVisibility(View.INVISIBLE);
		
		this.context = context;	
		// This flag is read once and also decides which branch of onClick runs.
		hasEqualizerTwo = this.context.getResources().getBoolean(R.bool.hasEQ2);
		if (this.hasEqualizerTwo)
			buildMenuLayout();
		else
			buildPlainLayout();		
	}
	
	private void buildPlainLayout()
	{
		this.setContentView(R.layout.dialog_base_fx);

		LinearLayout lt = (LinearLayout) this.findViewById(R.id.dialog_main);

		TextView tv = (TextView) this.findViewById(R.id.title);
		tv.setText(R.string.addremovefx);
		tv.setVisibility(View.VISIBLE);
		closeButton = (Button) this.findViewById(R.id.centerbutton);
		closeButton.setText(com.renvonix.multitracker.R.string.closebutton);
		closeButton.setOnClickListener(this);	
		closeButton.setVisibility(View.VISIBLE);
		
		float density = context.getResources().getDisplayMetrics().density;
		
		LinearLayout.LayoutParams lp;
		LinearLayout.LayoutParams buttonLp;
		Button l;
		LinearLayout sub;
		functionButtons = new Button[functionCount];
		functionLabels = new String[functionButtons.length];
		for (int i = 0; i < functionButtons.length; i++)
		{			
			sub = new LinearLayout(context);
			lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
					);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			// A 3dp gap above each row, so a density of 2 gives 6 px.
			lp.topMargin = (int) (density * 3);
			
			functionLabels[i] = context.getString(functionNameIds[i]);				
	
			// button:
			l = new Button(context);
			functionButtons[i] = l;
			// A fixed width of 200dp, so a density of 1.5 gives 300 px.
			buttonLp = new LinearLayout.LayoutParams(
							(int) (200 * density),
							LinearLayout.LayoutParams.WRAP_CONTENT
					);
			buttonLp.gravity = Gravity.CENTER_HORIZONTAL;
			l.setBackgroundResource(R.drawable.btn_fxrackdialog);
			l.setOnClickListener(this);
			sub.addView(l, buttonLp);
	
			new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
					).gravity = Gravity.CENTER_VERTICAL;
					
			lt.addView(sub, lp);
		}	
		// Buttons in this layout are created without text, so this first pass sets their labels
		// and on/off backgrounds.
		updateButtonStates();
		
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				trackPanel.showContainer();
			}
		});		
	}

	/**
	 * Repaints every button: type 15 counts as on only when enabledCount has reached bandCount, so
	 * an equalizer with one band still disabled shows as off, while other types follow
	 * isInsertActive.
	 */
	private void updateButtonStates()
	{
		for (int i = 0; i < functionButtons.length; i++)
		{
			functionButtons[i].setText(functionLabels[i]);
			functionButtons[i].setTextColor(ContextCompat.getColor(context, R.color.black));
			// The background is reset first, and the checks below then overwrite it.
			functionButtons[i].setBackgroundResource(R.drawable.btn_fxrackdialog);
			// type 15 counts as active once all of its bands are enabled
			if (functionTypes[i] == 15)
			{
				ParametricEqualizer pe = (ParametricEqualizer) mixer.getInsertByType(15);
				if (pe.enabledCount >= ParametricEqualizer.bandCount)
					functionButtons[i].setBackgroundResource(R.drawable.btn_fxrackdialog_on);
				else
					functionButtons[i].setBackgroundResource(R.drawable.btn_fxrackdialog);
			}
			else if (mixer.isInsertActive( functionTypes[i] ) )
			{				
				functionButtons[i].setBackgroundResource(R.drawable.btn_fxrackdialog_on);	
			}
			else
			{
				functionButtons[i].setBackgroundResource(R.drawable.btn_fxrackdialog);
			}			
		}				
	}
	
	@Override
	public void onClick(View processSelected)
	{
		// Menu mode: every pick closes the dialog, so at most one insert is added each time it is
		// opened.
		if (this.hasEqualizerTwo == true)
		{
			if (processSelected == closeButton)
			{
				FxRackDialog.this.dismiss();
				trackPanel.showContainer();
			}
				else
			
			for (int i = 0; i < functionButtons.length; i++)
			{
				if (processSelected == functionButtons[i])
				{
					FxRackDialog.this.dismiss();
					
					Track effect = mixer.getInsertByType(functionTypes[i]);
					// For type 15, enableBand is called on the equalizer before the insert itself
					// is enabled.
					if (functionTypes[i] == 15)
					{			
						ParametricEqualizer pe = (ParametricEqualizer) effect;
						pe.enableBand();
					}
					effect.setEnabled(true);
					effect.disable();
					
					if(trackPanel != null) trackPanel.updateEffectSlot(functionTypes[i], mixer);
					mixer.cacheNames();
	
				}			
			}			
			// Returning keeps the toggle logic below from also running in menu mode.
			return;
		}
		
		if (processSelected == closeButton)
		{
			FxRackDialog.this.dismiss();
			trackPanel.showContainer();
			return;
		}
		else
		for (int i = 0; i < functionButtons.length; i++)
		{
			if (processSelected == functionButtons[i])
			{				
				Track effect = mixer.getInsertByType(functionTypes[i]);
				// For types other than 15, the new flag decides the next call: when it is now
				// enabled, disable() runs only while the engine is not running, and when it is now
				// disabled, enable() runs.
				effect.setEnabled(!effect.isEnabled());
				if (functionTypes[i] == 15)
				{
					if (effect.isEnabled())
					{
						ParametricEqualizer pe = (ParametricEqualizer) effect;
						pe.enableBand();
					}
				}
				else
				{
					if (effect.isEnabled())
					{
						if ( !mixer.getEngine().running )
							effect.disable();
					}
					else effect.enable();
				}	
				if(trackPanel != null) trackPanel.updateEffectSlot(functionTypes[i], mixer);
				mixer.cacheNames();
			}			
		}
		// This runs after every click that reaches this point, so the backgrounds always match the
		// mixer state after a toggle.
		updateButtonStates();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow();
	}

	/**
	 * Unlike the plain layout, the buttons here are labelled at creation and never repainted,
	 * because a pick closes the dialog; the centre button is labelled Cancel instead of Close.
	 */
	private void buildMenuLayout()
	{
		this.setContentView(R.layout.dialog_base_fx);

		LinearLayout lt = (LinearLayout) this.findViewById(R.id.dialog_main);

		TextView tv = (TextView) this.findViewById(R.id.title);
		tv.setText(R.string.addremovefx);
		tv.setVisibility(View.VISIBLE);
		closeButton = (Button) this.findViewById(R.id.centerbutton);
		closeButton.setText(com.renvonix.multitracker.R.string.cancelbutton);
		closeButton.setOnClickListener(this);
		closeButton.setVisibility(View.VISIBLE);
		
		float density = context.getResources().getDisplayMetrics().density;

		LinearLayout.LayoutParams lp;
		LinearLayout.LayoutParams buttonLp;
		LinearLayout sub;
		Button l;
		functionButtons = new Button[functionCount];
		functionLabels = new String[functionButtons.length];
		for (int i = 0; i < functionButtons.length; i++)
		{			
			sub = new LinearLayout(context);
			lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
					);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.topMargin = (int) (density * 3);
	
			functionLabels[i] = context.getString(functionNameIds[i]);			
			
			// button:
			l = new Button(context);
			functionButtons[i] = l;
			buttonLp = new LinearLayout.LayoutParams(
							(int) (200 * density),
							LinearLayout.LayoutParams.WRAP_CONTENT
					);
			buttonLp.gravity = Gravity.CENTER_HORIZONTAL;
			
			l.setBackgroundResource(R.drawable.btn_menubasic);
	
			l.setText(functionLabels[i]);
			l.setTextColor(context.getResources().getColor(R.color.black));
			
			// disable?:
			if (functionTypes[i] == 15)
			{
				ParametricEqualizer pe = (ParametricEqualizer) mixer.getInsertByType(15);
				// Uses the same full-band rule as updateButtonStates, but a fully enabled
				// equalizer button is disabled here instead of being drawn as on.
				if (pe.enabledCount >= ParametricEqualizer.bandCount)
					l.setEnabled(false);
			}
			else if (mixer.isInsertActive( functionTypes[i] ) )
				l.setEnabled(false);
			l.setOnClickListener(this);
			new TextView(context).setText(functionNameIds[i]);
			sub.addView(l, buttonLp);
					
			lt.addView(sub, lp);
		}	
		
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{ 				
				trackPanel.showContainer();
			}
		});		
	}
}
