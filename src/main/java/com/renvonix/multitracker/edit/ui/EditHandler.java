/*
 * Routes messages posted to this Handler onto EditController actions, mostly keyed by
 * message.what. A message whose data bundle carries action 17 is handled first and only updates
 * the progress dialog's value. Messages 4 and 13 share lastActionTime, so together they run at
 * most once per 20 ms and extra ones are dropped. Codes not matched by any branch are ignored.
 */
package com.renvonix.multitracker.edit.ui;

import android.os.Handler;
import android.os.Message;

import com.renvonix.multitracker.edit.EditController;

public final class EditHandler extends Handler {
    private EditController editActivity;
    private long lastActionTime;
    /**
     * Public static and mutable; handleMessage compares message.what with the current values, so
     * changing them changes which code stops the timeline (10) and which shows the error toast
     * (5).
     */
    public static int zoomOutMessage = 10;
    public static int zoomInMessage = 5;

    public EditHandler(EditController editActivity) {
        this.editActivity = editActivity;
    }
    @Override
    public final void handleMessage(Message message) {
        // getData supplies an empty bundle when none was set, so ordinary messages read action 0
        // here and fall through to the what checks.
        if(message.getData().getInt("action") == 17){
            int progress = message.getData().getInt("amount");
            if(editActivity.progressDialog != null) {
            	editActivity.progressDialog.setProgress(progress);
            }
        }else if (message.what == 0) {
            // The dialog may already be gone, so a failing dismiss is caught and logged instead of
            // escaping the handler.
            try{
            	if(editActivity.progressDialog != null) {
            		editActivity.progressDialog.dismiss();
            	}
            }catch(Exception e){e.printStackTrace();}
        }else if(message.what == 27) {
            try{
            	editActivity.onPositionChanged();
            	editActivity.zoomIn();
            }catch(Exception e){e.printStackTrace();}
        }else if(message.what == 28) {
            try{
	        	editActivity.onPositionChanged();
	        	editActivity.zoomIn();
            }catch(Exception e){e.printStackTrace();}
        }else if (message.what == 1) {
            editActivity.updateSelectionMarkers();
        	editActivity.zoomOut();
		}else if (message.what == 4) {
			// Drops this event if message 4 or 13 ran within the last 20 ms; the timestamp is
			// taken before the work runs.
			if (System.currentTimeMillis() > lastActionTime + 20) {
				lastActionTime = System.currentTimeMillis();
	            editActivity.updateSelectionMarkers();
	        	editActivity.zoomOut();
			}
        }else if(message.what == zoomInMessage) {
        	editActivity.showErrorToast();
    	}else if (message.what == zoomOutMessage) {//10
            editActivity.stopTimeline();
        }else if (message.what == 24) {//24
        	editActivity.pauseTimeline();
        	editActivity.onPositionChanged();
        	editActivity.zoomOut();
        }else if (message.what == 11) {//11
        	// Only the title changes here; the dialog stays open.
        	if(editActivity.progressDialog != null) {editActivity.progressDialog.setTitle("Pasting ...");}
        	editActivity.setPlayingState(false);
        }else if (message.what == 12) {//12
        	editActivity.setPlayingState(false);
        	editActivity.showEditButtons();
        	editActivity.showHelp();
		}else if (message.what == 13) {//13
			if (System.currentTimeMillis() > lastActionTime + 20) {
				lastActionTime = System.currentTimeMillis();
	        	editActivity.updateEndMarker();
	        	editActivity.zoomOut();
			}
		}else if (message.what == 14) {//14
        	editActivity.hideEditButtons();
        }else if (message.what == 25) {//25
            editActivity.selectAll();
        }else if (message.what == 15) {//15
        	// Dismisses any open progress dialog before asking to confirm the exit.
        	if(editActivity.progressDialog != null) {editActivity.progressDialog.dismiss();}
            editActivity.confirmExit();
        }else if (message.what == 18) {//18
        	editActivity.getPlayPosition();
        }else if (message.what == 20 || message.what == 21 || message.what == 22 || message.what == 23){//20-23
            // no action for these messages
        }else if(message.what == 29){//29
       		editActivity.updateWave();
       		editActivity.hideEditButtons();
       		// Dismiss is guarded separately so a failure there does not undo the wave update or
       		// hidden buttons above.
       		try{if(editActivity.progressDialog != null) {editActivity.progressDialog.dismiss();}}catch(Exception e){e.printStackTrace();}
        }else if(message.what == 30){//30
        	editActivity.scrollToStart();
        }else if(message.what == 31){//31
        	editActivity.showControls();
        }else if(message.what == 32){//32
        	editActivity.selectToEnd();
        }else if(message.what == 34){//34
        	editActivity.hideControls();
        }
    }
}
