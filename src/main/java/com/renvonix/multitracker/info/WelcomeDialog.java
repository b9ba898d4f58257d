/*
 * Walks the user through a numbered sequence of welcome pages in one reused text view, and can
 * also show a single update notice. The start page comes from the constructor's third argument.
 * The next button moves steps 0 to 4 forward, each step changing what showStep displays and
 * sometimes pausing, resuming or refreshing the activity's live mix and main panel. Any other step
 * dismisses the dialog and reports the step to the activity. Both buttons share one click-time
 * guard. Every dismissal pauses and then resumes the live mix.
 */
package com.renvonix.multitracker.info;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.MultiTrackerActivity;

public final class WelcomeDialog extends Dialog {

	private Button nextButton;
	private Button syncButton;
	
	private MultiTrackerActivity activity;
	/**
	 * Current page. 0 to 5 is the welcome sequence; 6 and 7 are the update notices. showStep shows
	 * no text for other values.
	 */
	int step=0;
	
	/**
	 * Time of the last accepted next click, or of construction. Shared by both button listeners as
	 * a one-second guard.
	 */
	long lastClickTime;
	private int clickDelayMs;
	
	public WelcomeDialog(final Context context, final MultiTrackerActivity activity, final int theme) {
		super(context, R.style.dialog);
		// The argument named theme chooses the start step, while the dialog style is always
		// R.style.dialog.
		step=theme;
		
		AudioEngine audioEngine = activity.audioEngine;
		this.activity=activity;

		// Only the update notices can be cancelled. Cancelling reports 7 to the activity,
		// whichever of the two was shown.
		if(step==6 || step==7) {
			this.setCancelable(true);
			this.setOnCancelListener(new OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					WelcomeDialog.this.activity.handleActionResult(7);
				}
				
			});
		} else {
			this.setCancelable(false);
		}
		
		setContentView(R.layout.dialog_welcome);
		findViewById(R.id.versionlayout).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
		findViewById(R.id.versioncompany).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
		findViewById(R.id.company).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
		
		nextButton = (Button)findViewById(R.id.closebutton);
		nextButton.setText(R.string.nextbutton);		
		syncButton = (Button)findViewById(R.id.startsyncbutton);			
		// showStep reads nextButton and syncButton, so it must run after both lookups.
		showStep();
		
		lastClickTime = System.currentTimeMillis();
		clickDelayMs = 1000;
		
		syncButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The sync button is visible only on step 4 and accepts a click only when more
				// than a second has passed since the last next click. It never updates
				// lastClickTime itself.
				if ((System.currentTimeMillis() - lastClickTime) > clickDelayMs) {
					WelcomeDialog.this.activity.handleActionResult(7);
					WelcomeDialog.this.activity.syncSetupShown = true;
					// Store the "showedsyncsetup" flag with commit, which writes synchronously,
					// before the sync test starts and the dialog closes.
					SharedPreferences.Editor sharededitor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					sharededitor.putBoolean("showedsyncsetup", true);
					sharededitor.commit();
					WelcomeDialog.this.activity.runSyncTest();	
					WelcomeDialog.this.dismiss();
				} 
			}
		});
		
		nextButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// ignore clicks that follow the previous one too quickly
				if ((System.currentTimeMillis() - lastClickTime) < clickDelayMs) {
					return;
				}
				lastClickTime = System.currentTimeMillis();
				
				if(step==0) {
					step=1;
					if(WelcomeDialog.this.activity.mainPanel != null && WelcomeDialog.this.activity.mainPanel.display != null) {
						WelcomeDialog.this.activity.mainPanel.display.invalidateAll();
					}
					showStep();
				} else if(step==1) {
					// Step 1 to 2 pauses the live mix and sets the main panel inactive with action
					// 2. Step 2 to 3 resumes the mix.
					WelcomeDialog.this.activity.pauseLiveMix();
					if(WelcomeDialog.this.activity.mainPanel != null) {
				    	WelcomeDialog.this.activity.mainPanel.active = false;
				    	WelcomeDialog.this.activity.mainPanel.action = 2;
				    	WelcomeDialog.this.activity.mainPanel.refresh2();
				    }				
					step=2;
					showStep();
				} else if(step==2) {
					step=3;
					WelcomeDialog.this.activity.resumeLiveMix();				
					showStep();
				} else if(step==3) {
					step=4;
					showStep();
				} else if(step==4) {
					step=5;
					showStep();
					WelcomeDialog.this.activity.mainPanel.refresh();
				} else {
					// On step 5, 6 or 7 the dialog closes and the current step number goes to
					// handleActionResult, e.g. 5 after the last welcome page.
					dismiss();
					WelcomeDialog.this.activity.handleActionResult(step);
				}
			}
		});
		

		// Runs on every dismissal, whether from a button or a cancel.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public final void onDismiss(DialogInterface dialog) {
				WelcomeDialog.this.activity.pauseLiveMix();
				WelcomeDialog.this.activity.resumeLiveMix();	
			}
		});	
	}
	
	final void showStep() {
		// Each call first resets the shared views: it hides the text and the sync button, restores
		// the next label and sets left gravity. Each branch then sets only what its page needs.
		findViewById(R.id.textview).setVisibility(View.GONE);
		findViewById(R.id.startsyncbutton).setVisibility(View.GONE);
		nextButton.setText(R.string.nextbutton);
		TextView text = (TextView)findViewById(R.id.textview);
		text.setGravity(Gravity.LEFT);	

		// Step 0 sets no text, so the view keeps whatever text dialog_welcome defines, centred.
		if(step==0) {
			text.setVisibility(View.VISIBLE);
			text.setTextColor(Color.WHITE);
			text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);	
		} else if(step==1) {
			text.setVisibility(View.VISIBLE);
			text.setTextColor(Color.WHITE);
			text.setText(R.string.dialog_welcome_text_1);			
		} else if(step==2) {
			text.setVisibility(View.VISIBLE);
			text.setTextColor(Color.WHITE);
			text.setText(R.string.dialog_welcome_text_2);
		} else if(step==3) {
			text.setVisibility(View.VISIBLE);
			text.setTextColor(Color.WHITE);
			text.setText(R.string.dialog_welcome_text_3a);			
		} else if(step==4) {
			text.setVisibility(View.VISIBLE);
			text.setTextColor(Color.WHITE);
			text.setText(R.string.dialog_welcome_text_3);
			nextButton.setText(R.string.welcome_later);
			syncButton.setVisibility(View.VISIBLE);
		} else if(step==5) {
			text.setVisibility(View.VISIBLE);
			text.setTextColor(Color.WHITE);
			text.setText(R.string.dialog_welcome_text_4);
			nextButton.setText(R.string.okbutton);
			syncButton.setVisibility(View.GONE);
		} else if(step==6) {
			text.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)text.getLayoutParams();
			layout.gravity = Gravity.CENTER_HORIZONTAL;
			text.setText("Update: "+activity.getText(R.string.versions_accumulatedchanges_text));
			nextButton.setText(R.string.showversionbutton);		
			nextButton.setText(R.string.okbutton);
		} else if(step==7) {
			text.setVisibility(View.VISIBLE);
			text.setText("Update: "+activity.getText(R.string.versions_current_text));
			nextButton.setText(R.string.showversionbutton);		
			nextButton.setText(R.string.okbutton);			
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    Window window = getWindow();
	    // A dimAmount of 0 keeps the activity behind at full brightness while the dialog is open.
	    if (window != null) {
	      WindowManager.LayoutParams params = window.getAttributes();
	      params.dimAmount = 0f;
	      window.setAttributes(params);
	    } 
		
	}
	
}
