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

/**
 * Dialog offering live mixdown choices for a LiveMixController. Every mix button dismisses the
 * dialog before handing control to the controller.
 */
public final class LiveExportDialog2
  extends Dialog
{
  private LiveMixController host;
  
  public LiveExportDialog2(final Context paramContext, LiveMixController paramLiveMixController)
  {
    super(paramContext, R.style.dialog);
    setContentView(R.layout.live_export_dialog);
    this.host = paramLiveMixController;
    TextView textview = (TextView)findViewById(R.id.title);
    textview.setText(R.string.secondscreen_live_export);
    textview.setVisibility(View.VISIBLE);
    LinearLayout linearlayout = (LinearLayout)findViewById(R.id.dialog_main);
    LinearLayout rowLayout = (LinearLayout)View.inflate(getContext(), R.layout.dialog_row, null);
    linearlayout.addView(rowLayout);
    
    textview.setText(R.string.secondscreen_live_export);
    textview.setVisibility(View.VISIBLE);
    
    TextView descriptionView = (TextView)View.inflate(paramContext, R.layout.dialog_maintext, null);
    descriptionView.setText("Change panning, volumes, and fx while exporting to a file");
    descriptionView.setText("Mix down to a file while playing tracks, so you can adjust volumes, fx, panning during mixdown.\n");
    
    rowLayout.addView(descriptionView);
    
    LinearLayout l2 = new LinearLayout(paramContext);
    l2.setOrientation(1);
    
    linearlayout.addView(l2);
    
    Button b1 = (Button)View.inflate(paramContext, R.layout.button, null);
    b1.setText("NEW MIX");
    b1.setOnClickListener(new View.OnClickListener() {
    	public final void onClick(final View v) {
    		dismiss();
    		// The argument pairs with the button label: 0 for NEW MIX here, and 1 for PLAY/EDIT
    		// MIX below.
    		host.setLiveMix(0);
    		return; 
     	}
    });
    l2.addView(b1);
    
   Button b2= (Button)View.inflate(paramContext, R.layout.button, null);
   b2.setText("PLAY/EDIT MIX");
   b2.setOnClickListener(new View.OnClickListener() {
    	public final void onClick(final View v) {
    		dismiss();
    		 host.setLiveMix(1);
    		return; 
     	}
    });
    l2.addView(b2);
   
   Button b3= (Button)View.inflate(paramContext, R.layout.button, null);
    b3.setText("OPEN MIX");
    b3.setOnClickListener(new View.OnClickListener() {
    	public final void onClick(final View v) {
    		dismiss();
    		 // The saved-mixes dialog is built on the controller's context, because this dialog
    		 // has just been dismissed.
    		 final LiveMixController liveMixController = host;
             new SavedMixesDialog(liveMixController.getContext(), liveMixController).show();
    		return; 
     	}
    });
    l2.addView(b3);
    
    final Button b4= (Button)View.inflate(paramContext, R.layout.button, null);
    b4.setText("EXPORT MIX");
    b4.setOnClickListener(new View.OnClickListener() {
    	public final void onClick(final View v) {
    		dismiss();
    		new ExportDialog(host.getContext(), SaveMixDialog.MIX_NAME, host).show();
    		return; 
     	}
    });
    l2.addView(b4);
    
    // The cast holds only because descriptionView was already added to rowLayout, a LinearLayout.
    // Before that addView its layout params would not be LinearLayout params.
    LinearLayout.LayoutParams lv = (LinearLayout.LayoutParams)descriptionView.getLayoutParams();
    lv.width = LinearLayout.LayoutParams.MATCH_PARENT;
    
    lv.weight = 3;
    // 10dp converted to pixels, so at density 2.0 each side margin is 20px.
    lv.leftMargin = (int) (10*paramContext.getResources().getDisplayMetrics().density);
    lv.rightMargin = (int) (10*paramContext.getResources().getDisplayMetrics().density);

    descriptionView.setLayoutParams(lv);
    
    final Button rightButton = (Button)findViewById(R.id.rightbutton);
    final Button leftButton = (Button)findViewById(R.id.leftbutton);
    rightButton.setVisibility(View.GONE);
    rightButton.setText(R.string.startrecordingbutton);
    
    leftButton.setVisibility(View.VISIBLE);
    leftButton.setText(R.string.cancelbutton);
    // dismiss() does not fire the cancel listener, so this button has to stop the export itself.
    leftButton.setOnClickListener(new View.OnClickListener() {
      public final void onClick(final View v) {
        dismiss();
        host.engine.cancelExport();
      }
    });
    // Back key or an outside tap also stops the export. Only the mix buttons leave it running.
    setOnCancelListener(new OnCancelListener() {
    	 public final void onCancel(final DialogInterface di) {
    		 host.engine.cancelExport();
     	} 
    });
    
    float d = 0;
    float v = 0;
    d= getContext().getResources().getDisplayMetrics().density;
    // The dimension comes back in pixels and setTextSize takes scaled units, so it is divided by
    // density. At density 3, 42px becomes 14.
    v = getContext().getResources().getDimension(R.dimen.font_recstart) / getContext().getResources().getDisplayMetrics().density;
    leftButton.setTextSize(v);
    // 4dp in pixels, for example 12px at density 3.
    leftButton.setHeight( (int) (4.0F * d));
  }
  
  
}
