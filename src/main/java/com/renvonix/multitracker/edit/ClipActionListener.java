/*
 * Acts on a choice from the clip action list that ClipListDialog opens. Entries 0 and 1 paste the
 * clip through the list dialog's editor and close the list. Entry 2 opens an OK/cancel
 * confirmation whose result goes to ClipDeleteListener. The action list itself is dismissed after
 * any choice.
 */
package com.renvonix.multitracker.edit;

import android.content.DialogInterface;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.OptionDialog;

final class ClipActionListener implements DialogInterface.OnClickListener
{
	final ClipListDialog listDialog;
	final ClipFiles clip;
	
	ClipActionListener (final ClipListDialog parentDialog, ClipFiles clipFiles ) 
	{
		this.listDialog = parentDialog;
		this.clip = clipFiles;
	}
	
	@Override
	public final void onClick( DialogInterface dialog, int which )
	{   
       if ( which == 0 )
       {
    	   // false goes with the current-position entry; index 1 passes true for the original clip
    	   // position.
    	   listDialog.editor.pasteClip( clip , false );
    	   listDialog.dismiss();
       }
       
       else if ( which == 1 )
       {
    	   listDialog.editor.pasteClip( clip , true );
    	   listDialog.dismiss();
       }

	   else if ( which == 2 )
       {
		   OptionDialog od = new OptionDialog( listDialog.context );
		   
		   od.showTextRow
		   ( 
			0, 
			listDialog.getContext().getString( R.string.dialog_confirmcleartrack_title ), 
			listDialog.getContext().getString( R.string.dialog_confirmdeletefile_text ) + " " + clip.name + " ?", 
			listDialog.getContext().getString( R.string.okbutton ), 
			null,
			listDialog.getContext().getString( R.string.cancelbutton ),
			new ClipDeleteListener(this.listDialog , this.clip , od) 
		   );
		   
		   od.show();
       }
       
       dialog.dismiss();
	}
}
