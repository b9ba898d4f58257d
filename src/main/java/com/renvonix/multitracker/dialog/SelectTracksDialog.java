/*
 * Builds a dialog of four checkbox rows, labelled track 1 to track 4, for choosing which tracks to
 * bounce. On OK it copies the checkbox states into a four-entry selection; if none is checked it
 * shows a toast, otherwise it opens BounceToTrackDialog with that selection and the engine's
 * recorder as the session. Every footer click closes this dialog.
 */
package com.renvonix.multitracker.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ButtonDialog;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.MultiTrackerActivity;

public final class SelectTracksDialog extends ButtonDialog
	implements View.OnClickListener
{
	public SelectTracksDialog(MultiTrackerActivity activity, Session prefs)
	{
		super(activity);
		this.prefs = prefs;
		
		// Entry b holds the checkbox for track b + 1, matching the label ids below.
		checkBoxes = new CheckBox[4];
		
		LinearLayout mainRow = (LinearLayout) findViewById(R.id.dialog_main);

		int ids[] = new int[] { R.string.track1, R.string.track2, R.string.track3, R.string.track4 };
		
		for (int b = 0; b < checkBoxes.length; b++)
		{
			// One inflated row per track, added in track order.
			LinearLayout inflatedLayout = (LinearLayout) View.inflate(getContext(), R.layout.dialog_checkbox_row, null);
			mainRow.addView(inflatedLayout);
			
			// set the button dimensions
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inflatedLayout.getLayoutParams();
			params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			
			// apply margins
			float scale = getContext().getResources().getDisplayMetrics().density;
			// Converts a 10 dp top margin to pixels; at density 2.0 it is 20 px.
			params.topMargin = (int) (10 * scale + 0.0f);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			// With a weight sum of 6, the checkbox gets weight 2 and the label weight 3 when spare
			// row width is shared out.
			inflatedLayout.setWeightSum(6);
			
			inflatedLayout.setLayoutParams(params);
			
			checkBoxes[b] = (CheckBox) inflatedLayout.findViewById(R.id.tracktoggle);
			TextView tv = (TextView) inflatedLayout.findViewById(R.id.clearbutton);
			
			tv.setText(ids[b]);
			
			params = (LinearLayout.LayoutParams) checkBoxes[b].getLayoutParams();
			params.weight = 2;
			params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			
			checkBoxes[b].setLayoutParams(params);
			
			params = (LinearLayout.LayoutParams) tv.getLayoutParams();
			params.weight = 3;
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			
			tv.setLayoutParams(params);
		}
		
		setTitleResource(R.string.dialog_title_selectbouncetracks);
				
		// set up footer buttons
		addFooterButton(R.string.okbutton);
		addFooterButton(R.string.cancelbutton);
	}
	
	@Override
	public final void onFooterButtonClicked(int index)
	{
		if (index == 0)
		{
			// if no tracks selected, show a message
			boolean[] selection = new boolean[4];
			// Stays true unless at least one box is found checked.
			boolean nothingSelected = true;
			
			for (int i = 0; i < 4; i++)
			{
				selection[i] = checkBoxes[i].isChecked();
				if (selection[i])
					nothingSelected = false;
			}
			if (nothingSelected)
				Toast.makeText(getContext(), R.string.toast_notrackselected, Toast.LENGTH_SHORT).show();
			else
			{
				// The recorder of the audio engine is passed as the Session the bounce dialog
				// checks before mixing.
				new BounceToTrackDialog((MultiTrackerActivity) activity, ((MultiTrackerActivity) activity).audioEngine.recorder, selection).show();
				dismiss();
			}
		}
		// Runs for every button, so the dialog closes whichever was clicked.
		dismiss();
	}
}
