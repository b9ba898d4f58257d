/*
 * Shows a menu for live mixdown to a file. Four stacked buttons either switch the
 * LiveMixController into a live-mix mode or open the saved-mixes or export dialog, and a cancel
 * button stops a running export. Each action button dismisses this dialog before acting, so the
 * follow-up dialog or mode change starts with this one already gone. The controller passed in is
 * the only shared state; its engine gets cancelExport from both the cancel button and a back-press
 * cancel.
 */
package com.renvonix.multitracker.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.export.SaveMixDialog;
import com.renvonix.multitracker.export.SavedMixesDialog;
import com.renvonix.multitracker.secondscreen.LiveMixController;

public final class LiveExportDialog2
  extends Dialog
{
  private LiveMixController host;
  
  public LiveExportDialog2(final Context context, LiveMixController controller)
  {
    super(context, R.style.dialog);
    setContentView(R.layout.live_export_dialog);
    this.host = controller;
    TextView titleView = (TextView)findViewById(R.id.title);
    titleView.setText(R.string.secondscreen_live_export);
    titleView.setVisibility(View.VISIBLE);
    LinearLayout mainLayout = (LinearLayout)findViewById(R.id.dialog_main);
    LinearLayout rowLayout = (LinearLayout)View.inflate(getContext(), R.layout.dialog_row, null);
    mainLayout.addView(rowLayout);
    
    titleView.setText(R.string.secondscreen_live_export);
    titleView.setVisibility(View.VISIBLE);
    
    TextView descriptionView = (TextView)View.inflate(context, R.layout.dialog_maintext, null);
    descriptionView.setText("Change panning, volumes, and fx while exporting to a file");
    descriptionView.setText("Mix down to a file while playing tracks, so you can adjust volumes, fx, panning during mixdown.\n");
    
    rowLayout.addView(descriptionView);
    
    // Vertical column that holds the four action buttons, added to the main layout after the
    // description row.
    LinearLayout buttonColumn = new LinearLayout(context);
    buttonColumn.setOrientation(LinearLayout.VERTICAL);
    
    mainLayout.addView(buttonColumn);
    
    Button newMixButton = (Button)View.inflate(context, R.layout.button, null);
    newMixButton.setText("NEW MIX");
    newMixButton.setOnClickListener(new View.OnClickListener() {
    	public final void onClick(final View v) {
    		dismiss();
    		// NEW MIX passes 0 and PLAY/EDIT MIX below passes 1; these are the only two values
    		// this dialog sends to setLiveMix.
    		host.setLiveMix(0);
    		return; 
     	}
    });
    buttonColumn.addView(newMixButton);
    
   Button playMixButton= (Button)View.inflate(context, R.layout.button, null);
   playMixButton.setText("PLAY/EDIT MIX");
   playMixButton.setOnClickListener(new View.OnClickListener() {
    	public final void onClick(final View v) {
    		dismiss();
    		 host.setLiveMix(1);
    		return; 
     	}
    });
    buttonColumn.addView(playMixButton);
   
   Button openMixButton= (Button)View.inflate(context, R.layout.button, null);
    openMixButton.setText("OPEN MIX");
    openMixButton.setOnClickListener(new View.OnClickListener() {
    	public final void onClick(final View v) {
    		dismiss();
             // Built on the controller's context and given the controller itself, because this
             // dialog has already been dismissed.
             new SavedMixesDialog(host.getContext(), host).show();
    		return; 
     	}
    });
    buttonColumn.addView(openMixButton);
    
    final Button exportMixButton= (Button)View.inflate(context, R.layout.button, null);
    exportMixButton.setText("EXPORT MIX");
    exportMixButton.setOnClickListener(new View.OnClickListener() {
    	public final void onClick(final View v) {
    		dismiss();
    		// ExportDialog gets the fixed SaveMixDialog.MIX_NAME as its name, together with the
    		// same controller.
    		new ExportDialog(host.getContext(), SaveMixDialog.MIX_NAME, host).show();
    		return; 
     	}
    });
    buttonColumn.addView(exportMixButton);
    
    // getLayoutParams is non-null here only because addView above gave the view default
    // LinearLayout params; View.inflate with a null root leaves a view without any, so moving this
    // before addView would throw a NullPointerException.
    LinearLayout.LayoutParams descriptionParams = (LinearLayout.LayoutParams)descriptionView.getLayoutParams();
    descriptionParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
    
    // Weight 3, with 10dp margins on each side; at density 2.0 each margin is 20px.
    descriptionParams.weight = 3;
    descriptionParams.leftMargin = (int) (10*context.getResources().getDisplayMetrics().density);
    descriptionParams.rightMargin = (int) (10*context.getResources().getDisplayMetrics().density);

    descriptionView.setLayoutParams(descriptionParams);
    
    final Button rightButton = (Button)findViewById(R.id.rightbutton);
    final Button leftButton = (Button)findViewById(R.id.leftbutton);
    // Only the left button stays visible, and it acts as cancel.
    rightButton.setVisibility(View.GONE);
    rightButton.setText(R.string.startrecordingbutton);
    
    leftButton.setVisibility(View.VISIBLE);
    leftButton.setText(R.string.cancelbutton);
    leftButton.setOnClickListener(new View.OnClickListener() {
      public final void onClick(final View v) {
        // dismiss() does not fire the OnCancelListener below, so the cancel button calls
        // cancelExport itself.
        dismiss();
        host.engine.cancelExport();
      }
    });
    // Covers cancellation by back press, which bypasses the cancel button's listener.
    setOnCancelListener(new OnCancelListener() {
    	 public final void onCancel(final DialogInterface di) {
    		 host.engine.cancelExport();
     	} 
    });
    
    float density = getContext().getResources().getDisplayMetrics().density;
    // The dimension is in pixels and setTextSize(float) takes sp, so dividing by density converts
    // it: a 36px dimension at density 2.0 gives 18. The height below is 4dp, which is 12px at
    // density 3.0.
    float textSize = getContext().getResources().getDimension(R.dimen.font_recstart) / getContext().getResources().getDisplayMetrics().density;
    leftButton.setTextSize(textSize);
    leftButton.setHeight( (int) (4.0F * density));
  }
  
  
}
