/*
 * Shows the live mix menu, with options to replay and edit the mix, save the recorded mix actions,
 * save them under a new name, or export the mix to an audio file. Each option dismisses this
 * dialog before acting. SAVE is only offered when the ActionHandler is marked changed or holds new
 * playback actions for any of its four tracks. Saving drops pending actions from the per-track
 * saved lists, promotes the saved track states to initial, merges new actions into the saved lists
 * and writes the handler to the mix file in the recorder's live mix folder. SAVE AS and EXPORT MIX
 * open SaveMixDialog and ExportDialog for the session, and cancelling refreshes the session
 * display.
 */
package com.renvonix.multitracker.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.export.SaveMixDialog;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.ActionHandler;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.secondscreen.LiveMixController;


public final class LiveExportDialog extends Dialog
{		
	/**
	 * Shared by all the button handlers, which reach the engine and its ActionHandler through it.
	 */
	private LiveMixController session;

	public LiveExportDialog( Context ctx, LiveMixController session )
	{		
		super(ctx, R.style.dialog);
		this.setContentView(R.layout.live_export_dialog );
		this.session = session;

		TextView tv = (TextView) this.findViewById(R.id.title);
		tv.setText(R.string.secondscreen_live_export);
		tv.setVisibility(View.VISIBLE);		
		
		LinearLayout lt = (LinearLayout) this.findViewById(R.id.dialog_main);
		LinearLayout rowView = (LinearLayout)View.inflate(this.getContext(), R.layout.dialog_row, null);
		lt.addView(rowView);
		
		tv.setText(R.string.secondscreen_live_export);
		tv.setVisibility(View.VISIBLE);
	    			
		TextView explanation = (TextView) View.inflate(ctx, R.layout.dialog_maintext, null);
		explanation.setText("Change panning, volumes, and fx while exporting to a file");
		
		explanation.setText("Mix down to a file while playing tracks, so you can adjust volumes, fx, panning during mixdown.\n");
			
			// A vertical column holding the options in this order: play, save (only when there are
			// changes), save as, export.
			LinearLayout sublt = new LinearLayout(ctx);
			sublt.setOrientation(LinearLayout.VERTICAL);
			lt.addView(sublt);
	
		    
			Button playMixButton = (Button) View.inflate(ctx, R.layout.button, null);
			playMixButton.setText("PLAY/EDIT MIX");
			playMixButton.setOnClickListener(new View.OnClickListener(){
			    @Override
			    public void onClick(View v) {
			    	LiveExportDialog.this.dismiss();
			    	// The replay is armed from the start, wherever the mix ended.
			    	LiveExportDialog.this.session.engine.rewindTo(0);
			    	LiveExportDialog.this.session.setLiveMix(1);
			    }                
			});	
			sublt.addView(playMixButton);
			
			Button saveMixButton = (Button) View.inflate(ctx, R.layout.button, null);
			saveMixButton.setText("SAVE");
			saveMixButton.setOnClickListener(new View.OnClickListener(){
			    @Override
			    public void onClick(View v) {
			    	LiveExportDialog.this.dismiss();
			    	LiveMixController controller = LiveExportDialog.this.session;
			    	ActionHandler handler = controller.engine.actionHandler;
			    	// drop the actions that could not be replayed from the replay lists (trackNSavedActions,
			    	// which nextAction reads and saveLiveExport writes)
			    	if (handler.pendingActions != null)
			    	{
			    		for (ValueQuintet action : handler.pendingActions)
			    		{
			    			if (action.second == 0)
			    			{
			    				handler.track1SavedActions.remove(action);
			    				// Each action belongs to exactly one track, so the remaining
			    				// checks are skipped.
			    				continue;
			    			}
			    			if (action.second == 1)
			    			{
			    				handler.track2SavedActions.remove(action);
			    				continue;
			    			}
			    			if (action.second == 2)
			    			{
			    				handler.track3SavedActions.remove(action);
			    				continue;
			    			}
			    			if (action.second == 3)
			    			{
			    				handler.track4SavedActions.remove(action);
			    			}
			    		}
			    	}
			    	Log.d("J4T", "saveChanges, track1NewActions:" + handler.playbackTrack1.size() + " track2NewActions:" + handler.playbackTrack2.size());
			    	Log.d("J4T", "saveChanges, track3NewActions:" + handler.playbackTrack3.size() + " track4NewActions:" + handler.playbackTrack4.size());
			    	// The saved track states become the new initial states before the action lists
			    	// are merged.
			    	handler.initialTrack1 = handler.savedTrack1;
			    	handler.initialTrack2 = handler.savedTrack2;
			    	handler.initialTrack3 = handler.savedTrack3;
			    	handler.initialTrack4 = handler.savedTrack4;
			    	// merge the new actions into the saved ones
			    	if (handler.track1SavedActions.isEmpty())
			    		handler.track1SavedActions = handler.playbackTrack1;
			    	else if (!handler.playbackTrack1.isEmpty())
			    		handler.track1SavedActions = handler.mergeActions(handler.playbackTrack1, handler.track1SavedActions);
			    	if (handler.track2SavedActions.isEmpty())
			    		handler.track2SavedActions = handler.playbackTrack2;
			    	else if (!handler.playbackTrack2.isEmpty())
			    		handler.track2SavedActions = handler.mergeActions(handler.playbackTrack2, handler.track2SavedActions);
			    	if (handler.track3SavedActions.isEmpty())
			    		handler.track3SavedActions = handler.playbackTrack3;
			    	else if (!handler.playbackTrack3.isEmpty())
			    		handler.track3SavedActions = handler.mergeActions(handler.playbackTrack3, handler.track3SavedActions);
			    	if (handler.track4SavedActions.isEmpty())
			    		handler.track4SavedActions = handler.playbackTrack4;
			    	else if (!handler.playbackTrack4.isEmpty())
			    		handler.track4SavedActions = handler.mergeActions(handler.playbackTrack4, handler.track4SavedActions);
			    	Log.d("J4T", "end saveChanges, track1SavedActions:" + handler.track1SavedActions.size() + " track2SavedActions:" + handler.track2SavedActions.size());
			    	Log.d("J4T", "end saveChanges, track3SavedActions:" + handler.track3SavedActions.size() + " track4SavedActions:" + handler.track4SavedActions.size());
			    	Log.d("J4T", "UIACTIONHANDEL saveChanges");
			    	// The folder is created first so that writing the mix file does not fail on a
			    	// missing directory.
			    	String folder = controller.engine.recorder.getFolderPath() + "/" + SaveMixDialog.LIVE_MIX_FOLDER;
			    	FileUtils.makeDirs(folder);
			    	try
			    	{
			    		// SAVE always targets the same MIX_NAME file in the live mix folder.
			    		FileUtils.saveLiveExport(FileUtils.toFile(folder + "/" + SaveMixDialog.MIX_NAME), controller.engine.actionHandler);
			    	}
			    	catch (Exception e)
			    	{
			    		e.printStackTrace();
			    		// A failure is only reported by a toast; the handler's lists have already
			    		// been merged in memory by this point.
			    		Toast.makeText(controller.getContext(), "The mix could not be saved", Toast.LENGTH_LONG).show();
			    	}
			    }                
			});	
			
			ActionHandler uah = this.session.engine.actionHandler;
			// Changes count as present when the handler is flagged changed or any of the four
			// playback lists holds new actions; otherwise there is nothing to save and the button
			// is left out.
			boolean changes = uah.changed || uah.playbackTrack1.isEmpty()==false || uah.playbackTrack2.isEmpty()==false || uah.playbackTrack3.isEmpty()==false || uah.playbackTrack4.isEmpty()==false;
			if (changes) sublt.addView(saveMixButton);
	
			Button saveAsMixButton = (Button) View.inflate(ctx, R.layout.button, null);
			saveAsMixButton.setText("SAVE AS");
			saveAsMixButton.setOnClickListener(new View.OnClickListener(){
			    @Override
			    public void onClick(View v) {
			    	LiveExportDialog.this.dismiss();
			    	LiveMixController controller = LiveExportDialog.this.session;
			    	// The handler's current file name is passed on to SaveMixDialog.
			    	new SaveMixDialog(controller.getContext(), controller, controller.engine.actionHandler.fileName).show();
			    }                
			});	
			sublt.addView(saveAsMixButton);
			
			Button exportMixButton = (Button) View.inflate(ctx, R.layout.button, null);
			exportMixButton.setText("EXPORT MIX");
			exportMixButton.setOnClickListener(new View.OnClickListener(){
			    @Override
			    public void onClick(View v) {
			    	LiveExportDialog.this.dismiss();
			    	LiveMixController controller = LiveExportDialog.this.session;
			    	// ExportDialog receives MIX_NAME as its base name and derives a name from it
			    	// that is not already used in its export folder.
			    	new ExportDialog(controller.getContext(), SaveMixDialog.MIX_NAME, controller).show();
			    }                
			});	
			sublt.addView(exportMixButton);
			
			
			final Button rightButton = (Button) this.findViewById(R.id.rightbutton);
			final Button leftButton = (Button) this.findViewById(R.id.leftbutton);			
			rightButton.setVisibility(View.GONE);
			rightButton.setText(R.string.startrecordingbutton);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setText(R.string.cancelbutton);
			
			rightButton.setOnClickListener(new View.OnClickListener(){
			    @Override
			    public void onClick(View v) {
			    	LiveExportDialog.this.dismiss();
			    	
			    }                
			});	 	
	
			leftButton.setOnClickListener(new View.OnClickListener(){
			    @Override
			    public void onClick(View v) {
			    	// dismiss() does not fire the cancel listener below, so the display refresh is
			    	// repeated here.
			    	LiveExportDialog.this.dismiss();
			    	LiveExportDialog.this.session.updateDisplay();
			    }                
			});	  
				
	  
			this.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {	          	        	
		        	LiveExportDialog.this.session.updateDisplay();
		        }
		    });
			
			// 4dp converted to pixels, so a density of 2 gives a height of 8 px.
			int pixels = (int)(getContext().getResources().getDisplayMetrics().density  * 4);			
			float tPixels = getContext().getResources().getDimension(R.dimen.font_recstart);
			// getDimension returns pixels and setTextSize(float) takes sp, so the value is divided
			// by density first; for example, 36 px at density 2 gives 18.
			float textPixels = tPixels/getContext().getResources().getDisplayMetrics().density;
			rightButton.setTextSize(textPixels);
			rightButton.setHeight(pixels);
			leftButton.setTextSize(textPixels);
			leftButton.setHeight(pixels);
						
			
	}
	
}
