/*
 * Button dialog offering to paste a session clip at the current position or at its clip position,
 * with a close footer; it serves as its own choice listener and dismisses itself after any button.
 */
package com.renvonix.multitracker.edit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ButtonDialog;

public final class PasteClipDialog extends ButtonDialog implements ButtonDialog.ChoiceListener
{
    Context context;
    EditSession editor;
    ClipFiles clip;
    
    public PasteClipDialog(Activity activity, EditSession editor, ClipFiles clip) 
    {
        super( activity );
        this.context = activity;
        this.editor = editor;
        setTitle( "PASTE SESSION CLIP" );
        // Room for the two row buttons is reserved before they are added.
        allocateRows( 2 );
        addSingleRowButton( R.string.edit_session_clip_pasteto_position );
        addSingleRowButton( R.string.edit_session_clip_pasteto_clipposition );
        addFooterButton( R.string.closebutton );
        choiceListener = this;
        this.clip = clip;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        if (w != null)
        {
            WindowManager.LayoutParams attributes = w.getAttributes();
            attributes.dimAmount = 0.0f;
            w.setAttributes(attributes);
        }
    }

    @Override
    public final void onRowButtonClicked(int row)
    {
    	// Row 1 passes true, the clip-position paste; row 0 passes false, the current position, as
    	// in ClipActionListener.
    	editor.pasteClip( clip , row == 1 ? true : false );
    	dismiss();
    }

    @Override
    public final void onChoice(int param) 
    {
    	// The footer button only closes the dialog.
    	dismiss();
    }
}
