/*
 * Lets the user choose the edit timeline format between time and bar, which map to format values 0
 * and 2 on the EditControlsPanel. A horizontal radio group and an explanation text are added to
 * the base dialog's main layout, and the button matching the panel's current timeFormat is
 * preselected. Tapping a radio button applies that mode through setTimeFormatAndRefresh and closes
 * the dialog at once. The Close footer button applies the checked mode again, if one is checked,
 * before closing.
 */
package com.renvonix.multitracker.dialog2;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.edit.ui.EditControlsPanel;

public final class EditModeDialog extends ButtonDialog implements View.OnClickListener {

	EditControlsPanel editModeListener;
	
	public EditModeDialog(final Context context, EditControlsPanel listener) { 
		super(context, (byte) 0);
		editModeListener = listener;
		LinearLayout root = (LinearLayout)this.findViewById(R.id.dialog_main);
		setTitleResource(R.string.editModeDialogTitle);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT
		);						
		textParams.gravity = Gravity.CENTER_HORIZONTAL;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(			
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT
		);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		
		RadioGroup group = new RadioGroup(getContext());
		root.addView(group, params);
		
		String[] labels = {context.getString(R.string.editModeTime), context.getString(R.string.editModeBar)};
		// modes[i] is the format value for labels[i]; labels, modes and buttons must all stay the
		// same length.
		final int[] modes = {0, 2};
		final RadioButton[] buttons = new RadioButton[2];
		group.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// 10 dp side margins converted to pixels; at density 2.0 that is 20 px on each side.
		paramsLeft.setMargins((int)(10*context.getResources().getDisplayMetrics().density), 0, (int)(10*context.getResources().getDisplayMetrics().density), 0);
		
		LayoutInflater inflater = getLayoutInflater();
		for(int i = 0; i< 2; i++) {
			buttons[i] = (RadioButton) inflater.inflate(R.layout.radiobutton, null, false);
			buttons[i].setText(labels[i]);
			buttons[i].setTextColor(Color.BLACK);
			group.addView(buttons[i], paramsLeft);
		}

		// Preselection runs before the change listener is attached below, so it neither applies a
		// mode nor closes the dialog. If timeFormat matches neither value, no button starts
		// checked.
		for(int i = 0; i< 2; i++) {
			if(this.editModeListener.timeFormat == modes[i]) {
				buttons[i].setChecked(true);
				break;
			}
		}

		
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// apply the selected mode right away and close
				for(int b = 0; b < buttons.length; b++ ) {
					// A radio group checks at most one button, so at most one mode is applied per
					// change.
					if(buttons[b].isChecked()) {
						editModeListener.setTimeFormatAndRefresh(modes[b]);
						dismiss();
					}
				}
			}
		});
		
		
		TextView text = new TextView(context);
		text.setText(R.string.editModeExplanation);
		text.setTextColor(ContextCompat.getColor(context, R.color.black));
		LinearLayout.LayoutParams textParams2 = new LinearLayout.LayoutParams(			
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT
		);
		textParams2.gravity = Gravity.CENTER_VERTICAL;
		// 5 dp of padding on every side, converted to pixels.
		int explainPadding = (int)(5 * context.getResources().getDisplayMetrics().density); 
		text.setPadding(explainPadding, explainPadding, explainPadding, explainPadding);
		
		root.addView(text, textParams2);
		

		addFooterButton(R.string.closebutton);
		// Close calls setTimeFormatAndRefresh again even when the choice is unchanged, then
		// dismisses. If no button is checked, it only dismisses.
		choiceListener = new ChoiceListener() {
			
			@Override
			public void onChoice(int button) {
				for(int b = 0; b < buttons.length; b++ ) {
					if(buttons[b].isChecked()) {
						editModeListener.setTimeFormatAndRefresh(modes[b]);
					}
				}
				dismiss();
			}
		};


	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

	}

	
}
