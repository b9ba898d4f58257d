/*
 * Shows a dialog for naming the live mix export and choosing WAV or MP3, and suggests a name that
 * does not clash with the names already in the last used export folder. When OK is pressed, the
 * dialog checks whether an audio file with that name already exists there. If one does, an alert
 * asks for confirmation and then deletes the old file before exporting. startExport saves the
 * chosen format to shared preferences, shows a progress dialog on the session's activity and
 * starts the matching background export task with the engine's sample rate, channel count and
 * export file. Cancelling through the button or the back key refreshes the session display.
 */
package com.renvonix.multitracker.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.export.ExportActivity;
import com.renvonix.multitracker.export.batch.Mp3FileExportTask;
import com.renvonix.multitracker.export.batch.WavExportTask;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.undo.FileNameUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The dialog is its own click and cancel listener, so onClick tells OK from Cancel by comparing
 * the clicked view with the stored button fields.
 */
public final class ExportDialog extends Dialog implements
												DialogInterface.OnCancelListener,
												View.OnClickListener
{
	private Button   okButton;
	private Button   cancelButton;
	private EditText nameField;
	private RadioButton wavButton;
	
	/**
	 * Filled once in the constructor from exportFolder and used only to make the suggested name
	 * unique.
	 */
	public ArrayList<String> existingFiles;
	/**
	 * Read from the "lastUsedExportFolder" preference, falling back to the media path; both the
	 * overwrite check and the final export path are built from it.
	 */
	private String                  exportFolder;

	private LiveMixController session;
	
	/**
	 * Set from the trimmed field text in onClick and read by startExport, so startExport must only
	 * run after OK has stored it.
	 */
	private String fileName;

	public ExportDialog( Context ctx, String fileName, LiveMixController session )
	{
		super(ctx, R.style.dialog);
		
		this.setContentView(R.layout.exportfile);

		TextView tv = (TextView) this.findViewById(R.id.title);
		tv.setText(R.string.secondscreen_live_export_wavmp3);
		
		this.session = session;		
		
		wavButton =  (RadioButton) this.findViewById(R.id.formatbutton1);		
		RadioButton mp3Button =  (RadioButton) this.findViewById(R.id.formatbutton2);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
			
        // The format is stored as 0 for WAV and any other value for MP3, so on first use the
        // default 0 selects WAV.
        int type = settings.getInt("lastUsedFormat",0);
        
        if (type == 0)
        	wavButton.setChecked(true);
        else
        	mp3Button.setChecked(true);
        
    	exportFolder = settings.getString("lastUsedExportFolder", AppSettings.getMediaPath() );
    	// let's be nice here: if the file path still points to the export dir, reset it to the media dir
    	if (exportFolder.equals( AppSettings.getExportPath()))
    		exportFolder = AppSettings.getMediaPath();
    	
		existingFiles = FileNameUtils.listFileNames( exportFolder );
		
		// The suggestion is derived from the passed-in name, checked against the names already
		// listed in the folder.
		String mixName = FileNameUtils.uniqueSuffixName(fileName, null, existingFiles );
		nameField = (EditText) this.findViewById(R.id.enternamefield);
		nameField.setText(mixName);
		
		// This is the yes/okay button:
		okButton = (Button) this.findViewById(R.id.okbutton);
		okButton.setText(R.string.okbutton);
		// The same LayoutParams object is applied to both buttons, so they get the same fill width
		// and weight of 3.
		final LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)okButton.getLayoutParams();
		llp.width = LinearLayout.LayoutParams.FILL_PARENT;
		llp.weight = 3;
		// Converts 20dp to pixels, so a density of 2.0 gives 40 px of padding on each side.
		int pixels = (int)(ctx.getResources().getDisplayMetrics().density  * 20);
		okButton.setPadding(pixels, 0, pixels, 0);
		okButton.setLayoutParams(llp);
		okButton.setOnClickListener(this);

		// This is the no/cancel button:
		cancelButton = (Button) this.findViewById(R.id.cancelbutton);
		cancelButton.setPadding(pixels, 0, pixels, 0);
		cancelButton.setLayoutParams(llp);
		cancelButton.setText(R.string.cancelbutton);
		cancelButton.setOnClickListener(this);
		
		this.setOnCancelListener(this);
		
		
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		session.updateDisplay();
	}

	@Override
	public void onClick(View v)
	{
		if ( v == okButton )
		{
			// Trimming keeps leading or trailing spaces out of the file name used for both the
			// existence check and the export path.
			fileName = nameField.getText().toString();
			fileName = fileName.trim();

			if ( ExportActivity.audioFileExists(exportFolder, fileName))
			{ 
				// The old file is only deleted after the user confirms in the positive button
				// below.
				final File file = new File(exportFolder+"/"+fileName);
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
				builder.setTitle(R.string.dialog_overwrite_title);
				builder.setMessage(R.string.dialog_overwrite_text2);
				builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Order matters here: close the alert, delete the old file, close this
						// dialog, then export, which still reads fileName and wavButton from this
						// instance.
						dialog.dismiss();
						file.delete();
						ExportDialog.this.dismiss();
						startExport();
					}					
				});
				builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Declining only closes the alert, so the export dialog stays open and the
						// user can enter another name.
						dialog.dismiss();
					}					
				});
				builder.create();
				builder.show();
			}
			else
			{				
				this.dismiss();
				startExport(); 
			}
		}
		else if (v == cancelButton)
		{ 		
			dismiss();
			// dismiss() does not fire the cancel listener, so the display refresh from onCancel is
			// repeated here.
			session.updateDisplay();
		}
	}
	
	final void startExport()
	{
		boolean exportWAV = true;
		
		exportWAV = wavButton.isChecked() ? true:false;

		// Uses the same encoding the constructor reads back: 0 for WAV and 1 for MP3.
		int type = exportWAV ? 0 : 1;
		
		// Store type in shared prefs
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor mEditor = settings.edit();
		mEditor.putInt("lastUsedFormat", type );
		// commit writes the preference synchronously before the export starts.
		mEditor.commit();	
		
		// The progress dialog is built on the session's activity, because this dialog has already
		// been dismissed by the time it is shown.
		final ProgressDialog progressDialog = new ProgressDialog(session.activity);
		progressDialog.setTitle(R.string.progress_exporting_file_title);
		// This button only closes the progress dialog and does not stop the task itself.
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				session.activity.getString(R.string.progress_exporting_button),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						progressDialog.dismiss();
					}
				});
		progressDialog.show();
		
		// No extension is added here; a folder F and the name mix1 give F/mix1.
		String exportPath = exportFolder + "/" + this.fileName;
		if (type == 0)
		{
			new WavExportTask(session.activity, session, this.fileName, session.engine.settings.sampleRate,
					session.engine.settings.channelCount, session.engine.exportFile, exportPath, progressDialog)
					.execute(new Integer[0]);
			// Returning keeps the MP3 task below from also being started for a WAV export.
			return;
		}
		new Mp3FileExportTask(session.activity, session, this.fileName, session.engine.settings.sampleRate,
				session.engine.settings.channelCount, session.engine.exportFile, exportPath, progressDialog)
				.execute(new Integer[0]);
	}
}
