/*
 * Handles the answer of the delete confirmation built in ClipActionListener: button 0 deletes the
 * clip through ClipListDialog.deleteClip, and the confirmation dialog is dismissed whichever
 * button was chosen.
 */
package com.renvonix.multitracker.edit;

import com.renvonix.multitracker.dialog2.OptionDialog;

final class ClipDeleteListener implements OptionDialog.ResultListener
{
	final ClipListDialog listDialog;
	final ClipFiles clip;
	final OptionDialog confirmDialog;
	
	ClipDeleteListener(ClipListDialog clipListDialog, ClipFiles clip, OptionDialog confirmDialog) 
	{
		listDialog = clipListDialog;
		this.clip = clip;
		this.confirmDialog = confirmDialog;
	}
	
	@Override
	public final void onResult( int selectedButton, int extra )
	{
	      if ( selectedButton == 0 )
	      {
	    	  this.listDialog.deleteClip(this.clip);
	      }
	      
	      this.confirmDialog.dismiss();
	}
}
