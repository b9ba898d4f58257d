/*
 * Shows a numeric input dialog for changing the frequency of one band of a parametric equalizer.
 * The field is pre-filled with the band's current frequency text, focused and fully selected, and
 * the soft keyboard is forced open. Choice 0 parses the text, sets the band frequency and
 * refreshes the frequency button on the effect panel. Every choice, and a cancel, hides the
 * keyboard and closes the dialog.
 */
package com.renvonix.multitracker.dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.effects.ParametricEqualizer;
import com.renvonix.multitracker.effects2.EqualizerFx;

public final class FrequencyDialog extends ButtonDialog
{
	/**
	 * Kept as a field so that hideKeyboardAndDismiss can use its window token.
	 */
	EditText inputField;
	
	public FrequencyDialog( Context ctx, final ParametricEqualizer pe, final int band, final EqualizerFx eqFx )
	{
		super( ctx );
		
		this.setTitleText("FREQUENCY");
		
		LinearLayout lt = (LinearLayout) this.findViewById(R.id.dialog_main);
		inputField = (EditText)View.inflate(this.getContext(), R.layout.dialog_edittext, null);
		// A plain number class without the decimal flag, so the keyboard offers whole digits.
		inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
		lt.addView(inputField);

		inputField.setText(pe.getFrequencyText(band));
		inputField.setSelection(0);			
		
		// show the keyboard
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputField.requestFocus();
		// Selecting everything means the first digit typed replaces the old value.
		if (inputField.getText()!=null) inputField.selectAll();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		addFooterButton( R.string.okbutton );
		addFooterButton( R.string.cancelbutton );
		// onChoice treats choice 0 as OK, the first footer button added above, and any other
		// choice only closes.
		choiceListener = new ButtonDialog.ChoiceListener() {
			@Override 
			public void onChoice( int choice )
			{			
				if ( choice == 0 )
				{
					String valueStr = inputField.getText().toString();
					// An empty field skips the update, so OK then just closes the dialog; text
					// such as "1000" is parsed to 1000.0.
					if (valueStr != null && valueStr.length()>0)
					{
						double newFrequency = Double.parseDouble(valueStr);
						pe.setBandFrequency(band, newFrequency);
						eqFx.refreshFrequencyButton();
					}
				}
				hideKeyboardAndDismiss();
			}
		};
	
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{				
				hideKeyboardAndDismiss();
				dialog.dismiss();
			}
		});
	}
	
	public void hideKeyboardAndDismiss()
	{
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
		this.dismiss();
	}

}
