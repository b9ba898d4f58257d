/*
 * Dialog listing saved clips with their modification times. Tapping a row records it as
 * selectedClip and opens a paste/delete list whose choices ClipActionListener carries out; OK
 * starts a copy through the editor and close dismisses. deleteClip, reached from the delete
 * confirmation, removes a clip's files and folder and drops it from the adapter.
 */
package com.renvonix.multitracker.edit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.main.ViewUtils;

import java.io.File;
import java.util.ArrayList;

public final class ClipListDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener
{
    EditSession editor;
    ClipFiles selectedClip;
    ClipAdapter clipAdapter;
    
    Context context;
    
	private Button closeButton;
    private Button okButton;
    
    public static String sessionClipPrefix = "SESSION_CLIP";
    public static String trackClipPrefix = "CLIP_TRACK_";
    
    public static String clipMarker = "CLIP";
    public static String propertiesSuffix = "_PROPERTIES";
    public static String volumeSuffix = "_VOL";
    public static String stereoSuffix = "_STEREO";
    public static String monoSuffix = "_MONO";

    protected ClipListDialog( Context context ) { super( context ); }

	@Override
	public final void onCreate( Bundle savedInstanceState )
	{
	    super.onCreate( savedInstanceState );
	    Window w = this.getWindow();
	    
	    if ( w != null )
	    {
	        WindowManager.LayoutParams attributes = w.getAttributes();
	        // A dim amount of 0 leaves the screen behind the dialog undimmed.
	        attributes.dimAmount = 0.0f;
	        w.setAttributes( attributes );
	    }
	}
	
	private final class ClipAdapter extends ArrayAdapter<ClipFiles> 
	{
	    private ArrayList<ClipFiles> clips;

	    protected ClipAdapter( Context context ) { super( context, 0 ); }
	    
	    @Override
	    public final View getView( int position, View convertView, ViewGroup parent )
	    {
	        View v = convertView;
	        
	        // Row views are inflated only when no recycled view is passed in.
	        if ( v == null )
	        {
	            LayoutInflater vi = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	            v = vi.inflate( R.layout.files_row, parent, false );
	        }

	        TextView nameView = ( TextView ) v.findViewById( R.id.nametext );
	        nameView.setText( getItem( position ).name );

	        TextView dateView = ( TextView ) v.findViewById( R.id.datetext );
	        String lastModifiedDate = ViewUtils.createTimestamp( getItem( position ).mainFile.lastModified() ).toString();
	        // Keeps the timestamp text up to its first dot, dropping the fractional seconds; with
	        // no dot indexOf returns -1 and substring throws.
	        dateView.setText( lastModifiedDate.substring( 0, lastModifiedDate.indexOf( "." ) ) );

	        return v;
	    }
	}

    @Override
    public final void onItemClick( AdapterView<?> parent, View v, int position, long id )
    {
        ClipFiles clip = this.clipAdapter.getItem( position );
        this.selectedClip = clip;

        // Entry order fixes the which values 0, 1 and 2 that ClipActionListener tests.
        String[] actionList = new String[] { "PASTE TO CURRENT POSITION" , "PASTE TO ORIGINAL CLIP POSITION" , "DELETE" };

        AlertDialog.Builder listAdb = new AlertDialog.Builder( getContext() );
        listAdb.setTitle( clip.name );
        listAdb.setItems( actionList , new ClipActionListener( ClipListDialog.this , clip ) );
        listAdb.show();
    }

    @Override
    public final void onClick(View v)
    {
        if ( v == this.okButton )
        {
        	editor.startCopy();
            this.dismiss();
        }

        if ( v == this.closeButton )
        {
        	this.dismiss();
        }
    }

    // Deletes the clip's files and folder and removes it from the list.
    void deleteClip( ClipFiles clip )
    {
  	  // The folder comes from firstFile, which must be non-null, while each of the other files is
  	  // checked for null.
  	  File folder = clip.firstFile.getParentFile();

  	  if (clip.mainFile != null) { clip.mainFile.delete(); }
  	  if (clip.fileOne  != null) { clip.fileOne.delete(); }
  	  if (clip.fileTwo  != null) { clip.fileTwo.delete(); }
  	  if (clip.fileThree != null) { clip.fileThree.delete(); }
  	  if (clip.fileFour != null) { clip.fileFour.delete(); }
  	  
  	  // File.delete removes a directory only when it is empty, so the folder remains if anything
  	  // else is in it.
  	  folder.delete();
  	  this.clipAdapter.remove(clip);
  	  this.clipAdapter.notifyDataSetChanged();
    }
    
    @Override
    public final boolean onLongClick( View v )
    {
    	// Returning true marks every long click as handled without doing anything.
    	return true;
    }
}
