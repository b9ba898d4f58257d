/*
 * Shows a dialog with a title, content rows and up to three buttons (left, center, right), all
 * taken from the dialog_base layout and shown only when they are given text. One of the show
 * methods fills it: showList adds one clickable line per string and reports the chosen position,
 * while showResourceRow and showTextRow add a message row with button labels taken from resources
 * or from strings. Button clicks reach the ResultListener as an index 0, 1 or 2 together with the
 * rowId that the show method stored. Strings and margins are resolved through the activity when
 * one was passed to the constructor, and otherwise through the context.
 */
package com.renvonix.multitracker.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;

public class OptionDialog extends Dialog implements
		View.OnClickListener {

	protected Button leftButton;
	protected Button centerButton;
	protected Button rightButton;
	/**
	 * Only the (Activity, boolean) constructor can set this to true; while it is false, onCreate
	 * sets dimAmount to 0 so the screen behind the dialog is not dimmed.
	 */
	protected boolean dimBackground;
	protected ResultListener resultListener;
	/**
	 * Passed back with every button result so the caller can tell which request the dialog
	 * answered; showList sets it to -1.
	 */
	private int rowId;
	/**
	 * Each constructor sets either context or activity, and the show methods branch on activity
	 * being null to choose which one resolves resources.
	 */
	Context context;
	Activity activity;

	public OptionDialog(Activity activity) {

		super(activity, R.style.dialog);
		this.activity = activity;
		this.setContentView(R.layout.dialog_base);
	}

	public OptionDialog(Context context) {

		super(context, R.style.dialog);
		this.context = context;
		this.setContentView(R.layout.dialog_base);
	}

	public OptionDialog(Context context, byte bone) {

		super(context, R.style.dialog);
		this.context = context;
		this.dimBackground = false;
		this.setContentView(R.layout.dialog_base);
	}

	public OptionDialog(Activity activity, boolean dimBackground) {

		super(activity, R.style.dialog);
		this.activity = activity;
		this.dimBackground = dimBackground;
		this.setContentView(R.layout.dialog_base);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		if (window != null) {
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			if (!dimBackground) layoutParams.dimAmount = 0;
			window.setAttributes(layoutParams);
		}
	}

	final public void setTitleText(String title) {

		final TextView titleText = (TextView) this.findViewById(R.id.title);
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(title);
	}
  final public void setLeftButtonText(String text) {
	  
	  // Registers this dialog as the click listener, so onClick can report index 0 for this
	  // button.
	  this.leftButton = (Button) this.findViewById(R.id.leftbutton);
	  this.leftButton.setVisibility(View.VISIBLE);
	  this.leftButton.setText(text);
	  this.leftButton.setOnClickListener(this);
  }
  final public void setRightButtonText(String text) {
	  
	  this.rightButton = (Button) this.findViewById(R.id.rightbutton);
	  this.rightButton.setVisibility(View.VISIBLE);
	  this.rightButton.setText(text);
	  this.rightButton.setOnClickListener(this);
  }

	/**
	 * Private and reached only through the show methods; clicks on this button report index 1.
	 */
	private void setCenterButtonText(String text) {

		this.centerButton = (Button) this.findViewById(R.id.centerbutton);
		this.centerButton.setVisibility(View.VISIBLE);
		this.centerButton.setText(text);
		this.centerButton.setOnClickListener(this);
	}

	private void setMessageText(String text) {

		final TextView messageText = (TextView) this.findViewById(R.id.text1);
		messageText.setVisibility(View.VISIBLE);
		messageText.setText(text);
	}

	/**
	 * Compares the clicked view with the stored buttons, and a button never set is null, so it
	 * cannot match. Nothing here dismisses the dialog, and with no listener a click does nothing.
	 */
	public void onClick(View view) {

		if (resultListener != null) {
			if (view == leftButton)
				resultListener.onResult(0, rowId);
			else if (view == centerButton) resultListener.onResult(1, rowId);
			else if (view == rightButton) resultListener.onResult(2, rowId);
		}
	}

	public interface ResultListener {

		public void onResult(int whichButton, int rowId);
	}

	public interface ItemListener {

		public void onItemClick(int position);
	}

	/**
	 * topText labels the center button, so a click on it reports index 1 with rowId -1. A row
	 * click reports its position and then dismisses the dialog. With an empty array, only the
	 * title and the center button are set.
	 */
	public final void showList(String title, String topText, final String[] rows, ResultListener resultListener, final ItemListener itemListener) {

		final LinearLayout parent = (LinearLayout) this.findViewById(R.id.dialog_main);
		// Zero padding lets the lined rows reach the edges of the container.
		parent.setPadding(0, 0, 0, 0);

		if (rows.length > 0) {
			TextView[] textViews = new TextView[rows.length];
			LinearLayout linear1;
			for (int i = 0; i < rows.length; i++) {
				linear1 = (LinearLayout) View.inflate(this.getContext(), R.layout.dialog_row_lined, null);
				parent.addView(linear1);
				textViews[i] = (TextView) linear1.findViewById(R.id.textview);
				textViews[i].setText(rows[i]);

				// All row listeners share this one array, and it is read at click time, when the
				// loop has filled every slot; clicking the third of three rows finds j = 2.
				final TextView textViews1[] = textViews;
				textViews[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						for (int j = 0; j < textViews1.length; j++) {
							if (v == textViews1[j]) {
								itemListener.onItemClick(j);
								dismiss();
							}
						}
					}
				});
			}
		}

		this.setTitleText(title);
		this.setCenterButtonText(topText);
		this.resultListener = resultListener;
		this.rowId = -1;
	}

	/**
	 * Adds a message row and sets title, message and the optional buttons
	 * from string resources; a button resource of -1 leaves that button hidden.
	 */
	public final void showResourceRow(int rowId, int titleResource, int messageResource, int leftButtonResource, int centerButtonResource, int rightButtonResource, ResultListener resultListener) {

		final LinearLayout parent = (LinearLayout) this.findViewById(R.id.dialog_main);

		// custom-row
		final LinearLayout linear1 = (LinearLayout) View.inflate(this.getContext(), R.layout.dialog_row, null);
		parent.addView(linear1);

		final TextView textView = (TextView) View.inflate(this.getContext(), R.layout.dialog_maintext, null);
		linear1.addView(textView);

		// The message view fills the row with weight 3; its margins are 10 dp converted to pixels,
		// e.g. 20 px on each side at density 2.0.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.weight = 3;
		// Resources come from the activity when it is set, otherwise from the context given to the
		// constructor.
		if (activity != null) {
			params.leftMargin = (int) (10 * activity.getResources().getDisplayMetrics().density);
			params.rightMargin = (int) (10 * activity.getResources().getDisplayMetrics().density);
			textView.setLayoutParams(params);

			this.setTitleText(activity.getResources().getString(titleResource));
			this.setMessageText(activity.getResources().getString(messageResource));
			if (leftButtonResource != -1) this.setLeftButtonText(activity.getResources().getString(leftButtonResource));
			if (centerButtonResource != -1) this.setCenterButtonText(activity.getResources().getString(centerButtonResource));
			if (rightButtonResource != -1) this.setRightButtonText(activity.getResources().getString(rightButtonResource));
		}
		else {
			params.leftMargin = (int) (10 * context.getResources().getDisplayMetrics().density);
			params.rightMargin = (int) (10 * context.getResources().getDisplayMetrics().density);
			textView.setLayoutParams(params);

			this.setTitleText(context.getResources().getString(titleResource));
			this.setMessageText(context.getResources().getString(messageResource));
			if (leftButtonResource != -1) this.setLeftButtonText(context.getResources().getString(leftButtonResource));
			if (centerButtonResource != -1) this.setCenterButtonText(context.getResources().getString(centerButtonResource));
			if (rightButtonResource != -1) this.setRightButtonText(context.getResources().getString(rightButtonResource));
		}

		// Replaces any listener and rowId from an earlier show call, so the dialog reports only
		// for the most recent request.
		this.resultListener = resultListener;
		this.rowId = rowId;
	}
	
	 /**
	  * String version of showResourceRow, where a null label leaves its button untouched instead
	  * of a resource id of -1.
	  */
	 public final void showTextRow(int rowId, String title, String message, String leftText, String centerText, String rightText, ResultListener resultListener) {
		  
		  final LinearLayout parent = (LinearLayout)this.findViewById(R.id.dialog_main);
		  
		  // custom-row
		  final LinearLayout linear1 = (LinearLayout)View.inflate(this.getContext(), R.layout.dialog_row, null);
		  parent.addView(linear1);
		  
		  final TextView textView = (TextView)View.inflate(this.getContext(), R.layout.dialog_maintext, null);
		  linear1.addView(textView);
		  
		  LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textView.getLayoutParams();
    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
			  params.weight = 3;
			  // Same 10 dp margin conversion as in showResourceRow.
			  if(activity!=null) {
				params.leftMargin = (int)(10 * activity.getResources().getDisplayMetrics().density);
				params.rightMargin = (int)(10 * activity.getResources().getDisplayMetrics().density);
			  } else {
				params.leftMargin = (int)(10 * context.getResources().getDisplayMetrics().density);
				params.rightMargin = (int)(10 * context.getResources().getDisplayMetrics().density);
			  }
		  textView.setLayoutParams(params);
		  
		  this.setTitleText(title);
		  // Sets the message directly rather than through setMessageText, with the same effect of
		  // showing text1 and filling it.
		  final TextView textView1 = (TextView)this.findViewById(R.id.text1);
		  textView1.setVisibility(View.VISIBLE);
		  textView1.setText(message);
		  if(leftText!=null) this.setLeftButtonText(leftText);
		  if(centerText!=null) this.setCenterButtonText(centerText);
		  if(rightText!=null) this.setRightButtonText(rightText);
		  
		  this.resultListener = resultListener;
		  this.rowId = rowId;
	 }
}
