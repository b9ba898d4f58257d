/*
 * Runs a screen that measures recording latency. It prepares an empty SyncTest session on the
 * shared AudioEngine, records a test pass, then lets the user review the result, nudge it and save
 * it as an offset preference. onCreate sets up the engine and wires the buttons. The engine
 * reports back through MessageHandler (play-state, stop and skip messages) and through onProgress,
 * which moves the playback cursor. The field mode carries the screen state: 0 shows instructions,
 * 2 is set while recording, and 1 is the review screen after the engine reports a stop.
 */
package com.renvonix.multitracker.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ButtonDialog;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.dialog3.SessionDialogs;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.ui.views.SyncRecordSampleDisplayView;

import java.io.File;
import java.lang.ref.WeakReference;

public class FixSyncActivity extends Activity implements AudioEngine.ProgressListener{

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//remember the volume level we had
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Kept so the music stream can be put back after a recording raises it; it is read again
		// on each record press.
		savedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Recording volume is 90% of the stream maximum, truncated: a maximum of 15 gives 13 (15 *
		// 0.9 = 13.5).
		maxVolume = (int)((float)mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*0.9f);
		
		AppSettings.applyStatusBarSetting(this);
		
		syncEngine = AudioEngine.getInstance(getApplicationContext());
		// The engine's recorder session is reused as the sync session, so its folder is pointed at
		// the test folder below.
		syncSession = syncEngine.recorder;

		// Cleared if the sync folder cannot be prepared; onCreate then stops early and onResume
		// finishes the activity.
		ready = true;
		
		//make sure a sync dir exists....
		{
			new SessionCreator();
			boolean created;
			// Without storage there is nowhere to record, so the error is reported and setup is
			// abandoned.
			if(!AppSettings.isStorageReady()){
				SessionDialogs.reportSessionError("Could not create sync session",
						"Storage is not accessible. That usually only happens if the phone is connected to a computer or if an sd-card is not available.",
						"Storage inaccessible.", syncSession, this);
				created = false;
			}else{
				// Reset first so that only a successful applySession in this call marks the
				// session as created.
				created = false;
				// The engine gets a fresh progress dialog for the session work below; it is
				// dismissed once that work ends, whether or not it succeeded.
				syncEngine.progressDialog = new ProgressDialog(this);
				syncSession.saveSettings(syncEngine, this, false);
				File syncDir = FileUtils.toFile(syncSession.rootPath + "/SyncTest");
				//start from an empty folder
				if(FileUtils.isExistingDir(syncDir)){
					// Old test recordings are removed so each calibration starts from an empty
					// folder; a missing folder is created instead.
					FileUtils.deleteContents(syncDir);
				}else{
					syncDir.mkdirs();
				}
				boolean sessionCreated;
				// The folder is checked again here because the mkdirs result is not used, so this
				// is where a failed creation is caught.
				if(FileUtils.isExistingDir(syncDir) && syncDir.canWrite()){
					syncSession.folderName = "SyncTest";
					syncSession.updatePaths();
					// The session is applied to the engine only after its folder name and paths
					// point at SyncTest.
					sessionCreated = SessionCreator.applySession(syncEngine, syncSession);
				}else{
					SessionDialogs.reportSessionErrorDetails("Could not create sync folder", "Failed to create a folder for synctest.",
							"Failed to create a folder for synctest\nFolder path:" + syncDir.getAbsolutePath() + " exists:"
							+ syncDir.exists() + " isDirectory:" + syncDir.isDirectory() + " canWrite:" + syncDir.canWrite(), syncSession,
							this);
					sessionCreated = false;
				}
				if(sessionCreated){
					created = true;
				}
				if(syncEngine.progressDialog != null){
					syncEngine.progressDialog.dismiss();
				}
			}
			
			if(!created){
				ready = false;
				Toast toast = Toast.makeText(this, "Failed to create sync folder", Toast.LENGTH_SHORT);
				toast.show();
			}else{
				new SessionCreator();
				// Timing is reset only for a session that was created successfully.
				SessionCreator.resetTiming(syncEngine);
			}
		}
		if(!ready){
			return;
		}

		// The engine's newSync and minRecording flags are stashed and forced on for the test;
		// leaving through back or the save dialog writes the stashed values back, while saving
		// keeps both on.
		savedRecordEnabled = syncEngine.newSync;
        savedPlayEnabled = syncEngine.minRecording;
		
        syncEngine.newSync = true;
        syncEngine.minRecording = true;
        
        
		// Rewinds to the start and puts the first two tracks at gain 100 before the audio track is
		// restarted.
		syncEngine.seekTo(0, true);

		syncEngine.gainTracks[0].setValue(100, false);
		syncEngine.gainTracks[1].setValue(100, false);
		syncEngine.restartAudioTrack();
		
		syncEngine.enableAllTracks();
		syncEngine.gainTracks[0].setRange(0,100);
		
		syncEngine.trackArray[0].refresh();
		syncEngine.trackArray[1].refresh();
		// The metronome click is switched off for the test; the saved value is put back by
		// releaseSession and by the stop message.
		savedMonitor = syncEngine.metronome.clickEnabled;
		syncEngine.metronome.clickEnabled = false;

		// Length passed to the display in samples, four seconds' worth: 44100 Hz gives 176400.
		int maxDuration = syncEngine.settings.sampleRate*4;

		stereoOffset = 0;
		
		int layout;
		layout = R.layout.fixsync2;
		
		setContentView(layout);
		
		((TextView)findViewById(R.id.title)).setText(R.string.secondscreen_sync);
		
		boolean landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;
		
		boolean xLarge = true;
		// Screens whose screen resource matches the default or landscape value count as not
		// extra-large.
		if(getResources().getInteger(R.integer.screen)==getResources().getInteger(R.integer.screen_default) || getResources().getInteger(R.integer.screen)==getResources().getInteger(R.integer.screen_landscape))
			xLarge = false;
		
		// On extra-large landscape screens the window is limited to 480 dp wide.
		if(xLarge && landscape){
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.mainesyncwindow);
			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)rl.getLayoutParams();
			float density = getResources().getDisplayMetrics().density;
			rlp.width = (int)(density*480);
		}
		
		
		syncEngine.progressListener = this;
		
		syncWindow = (RelativeLayout)findViewById(R.id.mainesyncwindow);
		sampleContainer = (FrameLayout)findViewById(R.id.sampledisplaylayoutcontainer);
		
		upButton = (Button) findViewById(R.id.buttonup);
		downButton = (Button) findViewById(R.id.buttondown);
		
		LinearLayout sl = (LinearLayout)View.inflate(this, R.layout.syncfix_sampledisplay_layout, null);
		sl.setBackgroundResource(R.drawable.syncblackpanel);
		
		// Phone landscape has little height, so the waveform view is set to 58 dp and placed in a
		// 45 dp tall slot; other layouts add it with default parameters.
		if(xLarge || !landscape){
			sampleContainer.addView(sl);
			
		}else{
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)sl.findViewById(R.id.recordsampledisplayview).getLayoutParams();
			float density = getResources().getDisplayMetrics().density;
			llp.height = (int)(density * 58);

			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(density * 45));
			
			sampleContainer.addView(sl,flp);
		}

		
		recordView = (SyncRecordSampleDisplayView)sl.findViewById(R.id.recordsampledisplayview);
		
		
		TextView offsetText = (TextView)sl.findViewById(R.id.time);

		TextView txt = (TextView)sl.findViewById(R.id.timetext);
		
		// Offset text and its label start hidden; offsetText is still handed to the display view
		// in init.
		offsetText.setVisibility(View.INVISIBLE);
		txt.setVisibility(View.INVISIBLE);

		recordView.init(this,syncEngine,offsetText,upButton,downButton,maxDuration,stereoOffset);
		
		bottomButtons = (LinearLayout)findViewById(R.id.bottombuttons1);
		
		instructionsLayout = (LinearLayout)findViewById(R.id.instructionslayout);
		instructionsLayout2 = (LinearLayout)findViewById(R.id.instructionslayout2);
		
		stepTwoText = (TextView)findViewById(R.id.instructionsstep2);
		
		stepTwoText.setText(R.string.dialog_fixsync_recdone_text1);
		stepTwoText.setMinLines(3);
		
		
		instructionsText = (TextView)findViewById(R.id.instructions);
		instructionsText.setText(R.string.dialog_fixsync_start_text1);
		
		instructionsLine2 = (TextView)findViewById(R.id.instructions2);
		instructionsText.setText(R.string.dialog_fixsync_start_text1_part2);
		

		playButton = (Button)findViewById(R.id.playbutton);
		// Replays the test from the start; presses while the engine thread runs are ignored.
		playButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) { 
				if( syncEngine.threadRunning) {
					return;
				}

				// Cursor state is cleared so onProgress draws the new pass from the left edge.
				recordView.pendingCount = 0;
				// -1 makes onProgress take a fresh start time for the cursor.
				recordView.lastUpdate = -1;
				recordView.cursorX = 0;
				if(recordView.cursorLocked){
					recordView.cursorLocked = false;
				}
				recordView.postInvalidate();
				
				syncEngine.seekTo(0,true);
				
				syncEngine.play(0);
			}
		});
		
		recordButton = (Button)findViewById(R.id.recbutton);
		recordButton.setText(getString(R.string.startrecordingbutton));
		recordButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) { 
		    	try{
					// Raises the music stream to maxVolume only when it is lower, so a louder user
					// setting is left alone; failures here are only logged.
					AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					savedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					if(maxVolume > savedVolume){
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
					}
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}

		    	syncEngine.setTrackCounters(6);
		    	
				// No new recording starts once releaseSession has begun.
				if(shuttingDown)
					return;
		    	
		        // A progress dialog that is still showing blocks a new start; the handler
		        // dismisses it when the engine reports back.
		        if(progressDialog == null || !progressDialog.isShowing()){
					syncEngine.startCalibration();
					hasUnsavedChanges = false;
					playbackActive = true;
					backRequested = false;
					recordView.setOffset(0);
				
					// Mode 2 hides the controls for the length of the recording; the engine's stop
					// message brings them back in mode 1.
					mode = 2;
					
					sampleContainer.setVisibility(View.INVISIBLE);
					instructionsLayout.setVisibility(LinearLayout.GONE);
					instructionsLayout2.setVisibility(LinearLayout.VISIBLE);
					stepTwoText.setText(R.string.progress_syncsetup_recording);
					stepTwoText.setVisibility(View.VISIBLE);
					instructionsLine2.setText(" ");

					recordButton.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.INVISIBLE);
				    okButton.setVisibility(View.INVISIBLE);
				    cancelButton.setVisibility(View.INVISIBLE);
				      
					upButton.setVisibility(View.INVISIBLE);
					downButton.setVisibility(View.INVISIBLE);
					helpButton.setVisibility(View.INVISIBLE);
					bottomButtons.setVisibility(View.INVISIBLE);
					
					recordView.setState(mode);
		        }
			}
		});
		
		
		okButton = (Button)findViewById(R.id.okbutton);
		okButton.setText(R.string.dialog_fixsync_done);
		
		// Marks the new sync mode as chosen, stores the measured offset and closes the screen.
		okButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) { 
				if(recordView!=null){
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FixSyncActivity.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("mNewSync", true);
					editor.putBoolean("minRec", true);
					editor.commit();
					
					syncEngine.newSync = true;
					syncEngine.minRecording = true;
					
					// The offset key depends on the mic channel count: 2 stores stereoOffset under
					// offset_stereo, and any other value (1 if unset) stores the negated display
					// offset under offset, so a 35 ms offset is saved as -35.
					int mModeStereo = prefs.getInt("micNrOfChannels", 1);
					
					if(mModeStereo==2){
						editor.putInt("offset_stereo", stereoOffset);
					}else{
						editor.putInt("offset", -recordView.getOffsetInMS());
					}	
					editor.commit();
				}
					
				finish(); 
			}
		});
		
		helpButton = (Button)findViewById(R.id.helpbutton);
		helpButton.setText(R.string.helpbutton);
		helpButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) { 
				float baseTS = getResources().getDimension(R.dimen.base_dialog_text11);
				ButtonDialog dlg = new ButtonDialog(FixSyncActivity.this);
				dlg.setTitleResource(R.string.helpbutton);
				dlg.addText(R.string.syncsetuphelp,baseTS);
				dlg.addFooterButton(R.string.okbutton);
				dlg.show();
			}
		});
		
		cancelButton = (Button)findViewById(R.id.cancelbutton);
		cancelButton.setText(R.string.dialog_fixsync_reset);
		// Reset returns to the instruction screen for the last known headset state and clears both
		// track recordings so the test can be recorded again.
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) { 
				applyHeadsetState(headsetPlugged);

				recordView.setOffset(0);
				
				//return to initial setup
				syncEngine.trackArray[1].selected = false;
				syncEngine.trackArray[0].clearRecording();
				syncEngine.trackArray[1].clearRecording();
				syncEngine.seekTo(0,true);
			}
		});
		
		// Engine messages now go to this activity's handler; releaseSession detaches it again.
		syncEngine.handler = uiHandler;
		
		// Starts as unplugged; the sticky broadcast below corrects it.
		headsetPlugged = false;
		applyHeadsetState(headsetPlugged);
			
		headsetReceiver = new BroadcastReceiver() {
			public void onReceive(Context ctx, Intent in) {
				int state = in.getIntExtra("state", -1);
				// Only a change of state is acted on, and a missing state extra (-1) counts as
				// plugged. The screen is redrawn only in mode 0, so a plug change mid-test keeps
				// the recording or review screen, while headsetPlugged still updates for the reset
				// button.
				if(state==0 && headsetPlugged == true){
					headsetPlugged = false;
					if(mode==0)
						applyHeadsetState(headsetPlugged);
				}else if(state!=0 && headsetPlugged == false){
					headsetPlugged = true;
					if(mode==0)
						applyHeadsetState(headsetPlugged);
				}
			}
		};
		
		
		// HEADSET_PLUG is sticky, so registerReceiver returns the last such broadcast, if there is
		// one.
		Intent intent = registerReceiver(headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
		if(intent!=null){
			//apply the current headset state right away
			headsetReceiver.onReceive(this, intent);
		}
		
	}
	
	
    /**
     * Stays null when onCreate stops early; otherwise it is unregistered in releaseSession.
     */
    private BroadcastReceiver headsetReceiver;

	
	/**
	 * releaseSession restores savedVolume only if the stream is still exactly at this level, so a
	 * volume the user changed meanwhile is kept.
	 */
	int maxVolume;
	int savedVolume;
	/**
	 * Set by releaseSession; it blocks new recordings and stops a late stop message from switching
	 * to review.
	 */
	boolean shuttingDown;
	
	/**
	 * Makes releaseSession do its work only once per resume, since both onPause and onDestroy call
	 * it.
	 */
	private boolean destroyed;
    
	/**
	 * Set on every resume so the next focus gain creates the activity's progress dialog.
	 */
	private boolean awaitingFocus;

	
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
        if(awaitingFocus == true){
			awaitingFocus = false;
			
			progressDialog = new ProgressDialog(this);
        }
	}


	@Override
	public void onResume() {
		super.onResume();	
		
		awaitingFocus = true;
		destroyed = false;
		
		// A failed setup in onCreate leaves ready false, so the activity closes as soon as it is
		// resumed.
		if(!ready)
			finish();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();

		releaseSession();

	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		releaseSession();
		// The screen does not outlive the foreground: engine state is restored and the activity is
		// finished on every pause.
		finish();
	}
	

    /**
     * Returns to the instruction screen (mode 0) with only the record button shown; the argument,
     * not the stored flag, chooses between the headset and no-headset texts.
     */
    private void applyHeadsetState(boolean headsetArrived){
		
		mode = 0;
		
		instructionsLayout.setVisibility(LinearLayout.VISIBLE);
		instructionsLayout2.setVisibility(LinearLayout.GONE);
		
    	sampleContainer.setVisibility(LinearLayout.GONE);
    	
		if(headsetArrived){
		
			instructionsText.setVisibility(View.VISIBLE);
			instructionsLine2.setVisibility(View.VISIBLE);

			instructionsText.setText(R.string.dialog_fixsync_start_text1_new);
			instructionsLine2.setText(R.string.dialog_fixsync_start_text1_part2_new);
			
		}else{
			instructionsText.setText(R.string.dialog_fixsync_start_text1_noheadphones);
			instructionsLine2.setText(" ");
		}
		
		cancelButton.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		recordButton.setVisibility(View.VISIBLE);
		upButton.setVisibility(View.GONE);
		downButton.setVisibility(View.GONE);
		helpButton.setVisibility(View.GONE);
		bottomButtons.setVisibility(View.GONE);

	}
	
	/**
	 * Replaces the step-two line that is shown in modes 1 and 2.
	 */
	public final void setStepText(String text){
		stepTwoText.setText(text);
	}
	
	AudioEngine syncEngine;
	private Session syncSession;
	
	/**
	 * Screen state: 0 for instructions, 2 for recording, 1 for review; read by the back handling
	 * and the headset receiver.
	 */
	int mode;                                                            
	
	/**
	 * Keeps onBackPressed from asking the engine to stop more than once.
	 */
	boolean backRequested;
	/**
	 * The engine's newSync and minRecording values from before this screen, written back when
	 * leaving without saving.
	 */
	private boolean savedRecordEnabled;
	private boolean savedPlayEnabled;
	/**
	 * Metronome click state from before the test.
	 */
	private boolean savedMonitor;
	boolean ready;
	
	/**
	 * Set on a record press and cleared by the stop message; while it is false in mode 1, back
	 * with unsaved changes brings up the save prompt.
	 */
	boolean playbackActive;
	public boolean hasUnsavedChanges;

	/**
	 * Last headset state taken from HEADSET_PLUG broadcasts.
	 */
	boolean headsetPlugged;
	
	private RelativeLayout syncWindow;
	FrameLayout sampleContainer;
	SyncRecordSampleDisplayView recordView;
	
	LinearLayout instructionsLayout;
	LinearLayout instructionsLayout2;
	
	private TextView instructionsText;
	TextView instructionsLine2;
	TextView stepTwoText;
	
	Button cancelButton;
	Button okButton;
	Button helpButton;
	
	Button recordButton;
	Button playButton;
	
	/**
	 * When true, the next stop message is consumed without switching to the review screen.
	 */
	private boolean ignoreNextStop;
	/**
	 * Counts back presses during recording; any press outside mode 2 resets it.
	 */
	private int backPressCount;

	Button upButton;
	Button downButton;
	
	/**
	 * Set to 0 in onCreate, passed to the display, and saved under offset_stereo for two-channel
	 * mics.
	 */
	private int stereoOffset;
	
	/**
	 * Created on the first focus gain after each resume and dismissed by the handler; while it
	 * shows, the record button does nothing.
	 */
	ProgressDialog progressDialog;
	
	LinearLayout bottomButtons;
	
	/**
	 * Holds the activity weakly so queued engine messages do not keep a finished activity in
	 * memory; messages are dropped once it is gone.
	 */
	private static final class MessageHandler extends Handler {

	    private final WeakReference<FixSyncActivity> activityRef;

	    public MessageHandler(FixSyncActivity fixSyncActivity) {
	      activityRef = new WeakReference<FixSyncActivity>(fixSyncActivity);
	    }

	    @Override
	    public final void handleMessage(final Message msg){
	      final FixSyncActivity activity = activityRef.get();
	      if(activity != null){
	    	  // The message kind is the int stored under action; a bundle without that key reads
	    	  // as 0, the stop case.
	    	  int type = msg.getData().getInt("action");
	  		
	    	  // Kinds 3 and 2 switch the play button between its active and normal images; 2 also
	    	  // dismisses the progress dialog.
	    	  if(type == 3){
	    		  activity.playButton.setBackgroundResource(R.drawable.btn_play_active);
	    	  }
	    	  
	    	  if(type == 2){
	    		  activity.playButton.setBackgroundResource(R.drawable.btn_play);
	    		 
	    		  if(activity.progressDialog!=null){
	    			  activity.progressDialog.dismiss();
	    		  }
	    		  
			  }
	    	  
	    	  // Kind 0 ends a pass: the volume is put back if recording raised it and the dialog
	    	  // closes, then, unless the activity is shutting down or one stop is to be skipped,
	    	  // the screen switches to review.
	    	  if(type == 0){
	    		  activity.playbackActive = false;
	    		  
	    		  
	    		  if(activity.maxVolume > activity.savedVolume){
	    				AudioManager mAudioManager;
	    				
	    				try{
	    					mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	    					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, activity.savedVolume, 0);
	    				}catch(Exception e){
	    					e.printStackTrace();
	    				}
	    		  }
	    		  
	    		  if(activity.progressDialog!=null){
	    			  activity.progressDialog.dismiss();
	    		  }
	    		  
	    		  
	    		  if(!activity.shuttingDown){
	    			  if(activity.ignoreNextStop){
	    				  activity.ignoreNextStop = false;
	    				  
	    			  }else{
	    			  
		    		      // Restores the click, deselects the recorded track and ends its
		    		      // calibration before the review controls are shown.
		    		      activity.syncEngine.metronome.clickEnabled = activity.savedMonitor;
		    		      activity.playButton.setBackgroundResource(R.drawable.btn_play);
		    		      activity.syncEngine.trackArray[1].selected = false;
		    		      activity.syncEngine.trackArray[1].calibrating = false;
		    		      activity.instructionsLayout.setVisibility(LinearLayout.GONE);
		    		      activity.instructionsLayout2.setVisibility(LinearLayout.VISIBLE);
		    		      
		    		      activity.stepTwoText.setText(" ");
		    		      activity.stepTwoText.setVisibility(View.VISIBLE);
		    		      
		    		      
		    		      activity.instructionsLine2.setText(" ");
		    			  
		    			  activity.sampleContainer.setVisibility(LinearLayout.VISIBLE);
		    			  
		    			  activity.recordButton.setVisibility(View.GONE);
		    			  
		    			  activity.playButton.setVisibility(View.VISIBLE);
		    		      activity.okButton.setVisibility(View.VISIBLE);
		    		      activity.cancelButton.setVisibility(View.VISIBLE);
		    		      activity.upButton.setVisibility(View.VISIBLE);
		    		      activity.downButton.setVisibility(View.VISIBLE);
		    		      activity.helpButton.setVisibility(View.VISIBLE);
		    		      activity.bottomButtons.setVisibility(View.VISIBLE);
		    		     
		    		      activity.mode = 1;
		    		      
		    			  activity.recordView.setState(activity.mode);
		    			  
		    			  // Applies the current offset and runs latency detection on what was just
		    			  // recorded.
		    			  if(activity.recordView!=null){
		    				  activity.recordView.applyOffset();
		    				  activity.recordView.detectLatency();
		    			  }
	    			  }
	    		  }
	    		  
	    	  }
	    	  
	    	  // Kind 6 only shows a toast saying the recording was skipped.
	    	  if(type == 6){
	    		  Toast toast = Toast.makeText(activity, R.string.toast_recordingskippedinsync,Toast.LENGTH_SHORT);
	    		  toast.show();
	    	  }
	    	  
	      }
	    }
	   }
	
	/**
     * Handler that receives messages from the audio engine
     */
    private final MessageHandler uiHandler = new MessageHandler(this);
	
	/**
	 * The first back press while the engine is busy asks it to stop. During recording, presses one
	 * to three are swallowed and the fourth restores the engine flags and leaves. Otherwise,
	 * unsaved changes bring up the save dialog in mode 0, or in mode 1 once playback has ended.
	 * Every other case restores the flags and leaves.
	 */
	@Override
	public void onBackPressed() {
		
		if(!backRequested){
			if(syncEngine.mode != 0)
			{
				backRequested = true;
				syncEngine.requestStop();
			}
		}
		
		if(mode == 2){
			backPressCount ++;
			if(backPressCount>3){
				
				if(syncEngine!=null){
					syncEngine.newSync = savedRecordEnabled;
		        }
		       
		        if(syncEngine!=null){
		        	syncEngine.minRecording = savedPlayEnabled;
		        }
		        
				super.onBackPressed();
				return;
			}	
			return;
	   }else{
		   backPressCount = 0;
		   
		   if(mode==0){
			   if(hasUnsavedChanges == true){
					showSaveDialog();
					return;
			   }else{
				   
				    if(syncEngine!=null){
				    	syncEngine.newSync = savedRecordEnabled;
				    }
				       
				    if(syncEngine!=null){
				    	syncEngine.minRecording = savedPlayEnabled;
				    }
				    
				    super.onBackPressed();
				    return;
			   }
			   
			   
		   }else if(playbackActive == false && mode == 1 && hasUnsavedChanges == true){
				showSaveDialog();
				return;
		   }else{
			   if(syncEngine!=null){
			    	syncEngine.newSync = savedRecordEnabled;
			   }
			       
			   if(syncEngine!=null){
			    	syncEngine.minRecording = savedPlayEnabled;
			   }
		        
			   super.onBackPressed();
			   return;
		   }
	   }
	}
	
	/**
	 * Asks whether to keep the measured offset. Result 0 saves like the OK button and finishes,
	 * and result 2 restores the engine flags and leaves. Cancelling the dialog does the same as 2,
	 * and any other result only dismisses it.
	 */
	private void showSaveDialog(){

		final OptionDialog dialog = new OptionDialog(this);
		dialog.showResourceRow(4,R.string.dialog_fixsync_save_title,R.string.dialog_fixsync_save_text,R.string.edit_commit_save,-1,R.string.dialog_fixsync_save_exit,new OptionDialog.ResultListener() {
			
			public void onResult(final int result,final int subresult) {
				dialog.dismiss();
				
				if(result==0){
					if(recordView!=null){
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FixSyncActivity.this);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("mNewSync", true);
						editor.putBoolean("minRec", true);
						editor.commit();
						
						syncEngine.newSync = true;
						syncEngine.minRecording = true;
						
						int mModeStereo = prefs.getInt("micNrOfChannels", 1);
						
						if(mModeStereo==2){
							editor.putInt("offset_stereo", stereoOffset);
						}else{
							editor.putInt("offset", -recordView.getOffsetInMS());
						}	
						editor.commit();
					}
					finish();
					return;
					
				}else if(result==2){
			    	syncEngine.newSync = savedRecordEnabled;
			    	syncEngine.minRecording = savedPlayEnabled;
				    FixSyncActivity.super.onBackPressed();
				}
				
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
		    	syncEngine.newSync = savedRecordEnabled;
		    	syncEngine.minRecording = savedPlayEnabled;
			        
				FixSyncActivity.super.onBackPressed();
			}
		});
		
		dialog.show();
		// The sync window is hidden while the dialog is open.
		syncWindow.setVisibility(View.INVISIBLE);
		
	}
	
	/**
	 * Undoes what onCreate and recording changed on the shared engine and on the device volume.
	 */
	private void releaseSession(){
		if(destroyed)
			return;
		
		// Set first so a record press or a stop message that arrives during the wait below does no
		// further work.
		shuttingDown = true;
		
		if(syncEngine!=null){
			try{
				// Waits for the engine thread with the app-wide timeout; a failure is only logged
				// and teardown continues.
				syncEngine.waitForThread(MultiTrackerActivity.threadTimeout);
	  		}catch(Exception e){
	  			e.printStackTrace();
	  		}
		}
        try{
        	AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == maxVolume){
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
			}
		}catch(Exception e){
    		e.printStackTrace();
    	}

		if(headsetReceiver!=null){
			unregisterReceiver(headsetReceiver);
		}
		
		if(syncWindow!=null){
			syncWindow.setVisibility(View.GONE);
		}
		// Dropping the view turns onProgress into a no-op from here on.
		recordView = null;
				
		// The engine handler is cleared only if it still points here, so a handler installed
		// elsewhere stays in place.
		if(syncEngine.handler == uiHandler)
			syncEngine.handler = null;
		
		syncEngine.metronome.clickEnabled = savedMonitor;
		syncEngine.restoreTrackStates();
		syncEngine.setTrackCounters(0);
		
		syncEngine.progressListener = null;
		
		destroyed = true;
	}

	/**
	 * Moves the playback cursor from the time elapsed since the pass started rather than from
	 * position, which matters only for the two reset codes -1 and -2. Redraws are limited to one
	 * per 20 ms, or 60 ms when screenFrameRate is 1, or 110 ms when it is 0.
	 */
	@Override
	public final void onProgress(int position) {
		if(recordView!=null) {
			SyncRecordSampleDisplayView view = recordView;
			//negative positions reset the cursor
			if(position == -2){
				view.cursorX = 0;
				if(view.cursorLocked){
					view.cursorLocked = false;
				}
				view.postInvalidate();
				return;
			}
			if(position == -1){
				if(view.cursorLocked){
					view.cursorLocked = false;
				}
				view.cursorX = 0;
				view.postInvalidate();
				return;
			}
			if(view.lastUpdate == -1){
				view.lastUpdate = System.currentTimeMillis();
			}
			//slower devices redraw less often
			int interval = 20;
			if(MultiTrackerActivity.screenFrameRate == 1){
				interval = 60;
			}
			int redrawInterval = MultiTrackerActivity.screenFrameRate == 0 ? interval + 90 : interval;
			if(System.currentTimeMillis() > view.lastTime + redrawInterval){
				view.lastTime = System.currentTimeMillis();
				// At 44100 Hz, 500 ms elapsed gives 22050 samples. The count is capped at six
				// seconds (264600) by setting it to 264596, and the cursor sits at that count
				// times pixelsPerSample.
				float elapsed = System.currentTimeMillis() - view.lastUpdate;
				view.maxOffset = view.timeline.sampleRate * 6;
				view.pendingCount = (int)(elapsed / 1000.0f * view.timeline.sampleRate);
				if(view.pendingCount > view.maxOffset){
					view.pendingCount = (int)(view.maxOffset - 4);
				}
				view.cursorX = view.pendingCount * view.pixelsPerSample;
				view.postInvalidate();
			}
		}
	}
	
}
