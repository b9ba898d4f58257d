/*
 * Builds a dialog whose body is put together at run time: callers add text rows, buttons laid out
 * two per row, and up to three footer buttons into the dialog_main container of the inflated
 * layout. Row and footer buttons are kept in arrays and counted by rowIndex and footerIndex. The
 * dialog itself is their single click listener and maps a clicked view back to its index. A row
 * click dismisses by default, while a footer click goes to a ChoiceListener if one is set.
 * allocateRows must be called before the first row button, sized for every row button that will be
 * added.
 */
package com.renvonix.multitracker.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;

public class ButtonDialog extends Dialog implements View.OnClickListener {

	protected Button[]				rowButtons;
	protected Button[]				footerButtons;
	public Button					firstButton;
	public Button					secondButton;
	public Button					thirdButton;
	public Button					fourthButton;
	protected ChoiceListener		choiceListener;
	public com.renvonix.multitracker.dialog3.Session	prefs;
	public CheckBox[]				checkBoxes;
	/**
	 * Footer slot order: index 0 is the left button, 1 the center, 2 the right, so footer buttons
	 * fill in that order.
	 */
	int[]							footerIds = { R.id.leftbutton, R.id.centerbutton, R.id.rightbutton };
	public Button extraButton;
	/**
	 * Count of footer and row buttons added so far; they also bound the loops in onClick so
	 * unfilled array slots are never compared.
	 */
	int	footerIndex,
		rowIndex = 0;
	/**
	 * The row layout most recently inflated; a row button with an odd index goes into its second
	 * slot.
	 */
	LinearLayout			li;
	public Activity activity;




	/**
	 * Uses dialog_base_new as content, while the other two constructors use dialog_base; only the
	 * Activity constructor sets the activity field.
	 */
	public ButtonDialog(Context context) {

		super(context, R.style.dialog);
		this.setContentView(R.layout.dialog_base_new);
		this.footerButtons=new Button[3];
	}

	public ButtonDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity=activity;
		this.setContentView(R.layout.dialog_base);
		this.footerButtons=new Button[3];
	}

	public ButtonDialog(Context context, byte bone) {

		super(context, R.style.dialog);
		this.setContentView(R.layout.dialog_base);
		this.footerButtons=new Button[3];
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final Window window = this.getWindow();
		if (window != null) {
			
			final WindowManager.LayoutParams layoutParams = window.getAttributes();
			// A dimAmount of 0 turns off the dimming of the content behind the dialog.
			layoutParams.dimAmount = 0;
			window.setAttributes(layoutParams);
		}
	}
	
	
      /**
       * Replaces the array but does not reset rowIndex; adding more row buttons than rowCount
       * throws ArrayIndexOutOfBoundsException.
       */
      final public void allocateRows(int rowCount) {
		  
		  this.rowButtons = new Button[rowCount];
      }
	
	
      final public void addRowButton(int stringResourceId) {

		  // Example: three calls put index 0 in button1 of a new row, index 1 in button2 of that
		  // same row, and index 2 in button1 of a second row.
		  if (rowIndex % 2 == 0) { // even index starts a new row of two buttons
			  final LinearLayout parent = (LinearLayout)this.findViewById(R.id.dialog_main);
			  this.li = (LinearLayout)View.inflate(this.getContext(), R.layout.dialog_buttonrow, null);
			  parent.addView(this.li);
			  
			  this.rowButtons[rowIndex] = (Button)this.li.findViewById(R.id.button1);
		  } else { // odd index fills the second slot of the current row
			  this.rowButtons[rowIndex] = (Button)this.li.findViewById(R.id.button2);
		  }
		  
		  this.rowButtons[rowIndex].setOnClickListener(this);
		  this.rowButtons[rowIndex].setText(stringResourceId);
		  this.rowButtons[rowIndex++].setVisibility(View.VISIBLE);
      }

      /**
       * Hides the row's second slot but still advances rowIndex by one, so the parity a later
       * addRowButton sees depends on how many buttons came before, not on how many rows exist.
       */
      final public void addSingleRowButton(int stringResourceId) {
		  
		  final LinearLayout parent = (LinearLayout)this.findViewById(R.id.dialog_main);
		  this.li = (LinearLayout)View.inflate(this.getContext(), R.layout.dialog_buttonrow, null);
		  parent.addView(this.li);
		  this.rowButtons[rowIndex] = (Button)this.li.findViewById(R.id.button1);
		  this.li.findViewById(R.id.button2).setVisibility(View.GONE);		  
		  this.rowButtons[rowIndex].setVisibility(View.VISIBLE);
		  this.rowButtons[rowIndex].setText(stringResourceId);
		  this.rowButtons[rowIndex++].setOnClickListener(this);
      }
	
      /**
       * Each call takes the next of left, center, right; a fourth call runs past the three-slot
       * arrays and throws.
       */
      final public void addFooterButton(int stringResourceId) {

		  this.footerButtons[this.footerIndex] = (Button)this.findViewById(this.footerIds[this.footerIndex]);
		  this.footerButtons[this.footerIndex].setText(stringResourceId);
		  this.footerButtons[this.footerIndex].setOnClickListener(this);
		  this.footerButtons[this.footerIndex++].setVisibility(View.VISIBLE);
      }
	
      final public void setTitleText(String text) {
		  
		  final TextView textView = (TextView)this.findViewById(R.id.title);
		  textView.setText(text);
      }
      
      final public void setTitleResource(int resourceId) {
    	  
    	  final TextView textView = (TextView)this.findViewById(R.id.title);
		  textView.setText(resourceId);
      }
      
      final public void setTextResource(int stringResourceId) {
    
    	  TextView text = addTextRow();
		  text.setText(stringResourceId);
      }
      
      final public void styleText(int stringResourceId, Typeface style, float textSize) {
    	  
    	  // Divides by screen density and then scales by 1.5; for example, textSize 30 at density
    	  // 2.0 gives 30 / 2 * 1.5 = 22.5, which setTextSize reads as sp.
    	  final float textSizeDp = (float) (textSize / this.getContext().getResources().getDisplayMetrics().density * 1.5);
    	  
    	  TextView text = addTextRow();
    	  text.setText(stringResourceId);
    	  text.setGravity(Gravity.CENTER_HORIZONTAL);
    	  // A non-null typeface is always applied in its bold form.
    	  if (style != null)
    		  text.setTypeface(style, Typeface.BOLD);
    	  if (textSizeDp != -1)
			  text.setTextSize(textSizeDp);
      }
      
      final public TextView addText(int rString, float textSizeDp) {
    	  
    	  // Same conversion as styleText, e.g. 24 at density 1.5 gives 24 / 1.5 * 1.5 = 24.
    	  final float textSize = (float) (textSizeDp / this.getContext().getResources().getDisplayMetrics().density * 1.5);
    	  
    	  TextView text = addTextRow();
    	  text.setText(rString);
    	  if (textSize != -1)
			  text.setTextSize(textSize);
    	  return text;
      }
      
      /**
       * Each call inflates a fresh dialog_text layout and appends it to dialog_main, so text rows
       * appear in call order among any button rows; both the TextView and its parent are made
       * visible.
       */
      final TextView addTextRow() {

		  final LinearLayout parent = (LinearLayout)this.findViewById(R.id.dialog_main);
		  final LinearLayout linear1 = (LinearLayout)View.inflate(this.getContext(), R.layout.dialog_text, null);
		  final TextView textView = (TextView)linear1.findViewById(R.id.text1);
		  textView.setVisibility(View.VISIBLE);
		  ((View)textView.getParent()).setVisibility(View.VISIBLE);
		  parent.addView(linear1);
		  return textView;
      }
      

      /**
       * Receives the row index, not a view id; subclasses can override it to act on the choice,
       * and the default only dismisses.
       */
      public void onRowButtonClicked(int buttonId) {

		  this.dismiss();
      }
	
      /**
       * With a listener set, the dialog stays open and the listener gets the footer index (0 left,
       * 1 center, 2 right); closing the dialog is then up to the listener.
       */
      public void onFooterButtonClicked(int buttonId) {

		  if (this.choiceListener != null) this.choiceListener.onChoice(buttonId);
		  else this.dismiss();
      }
      
	  public void onClick(View view) {

		  // Row buttons are checked first and only up to rowIndex, so unfilled slots are skipped.
		  for (int i = 0; i < this.rowIndex; i++) {
			  if (view == this.rowButtons[i]) {
				  this.onRowButtonClicked(i);
				  break;
			  }
		  }
		  for (int i = 0; i < this.footerIndex; i++) {
			  if (view == this.footerButtons[i]) {
				  this.onFooterButtonClicked(i);
				  return;
			  }
		  }
	  }

	/**
	 * Receives the index of the clicked footer button.
	 */
	public interface ChoiceListener {
		public void onChoice(int choice);
	}
}
