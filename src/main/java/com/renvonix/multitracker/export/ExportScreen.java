/*
 * Builds the main export view: output format, file name, the batch-export and more-options
 * buttons, and OK and Cancel. The constructor calls createView, which a subclass may override, and
 * onClick handles OK and Cancel. Values pass through fields on ExportActivity. createView copies
 * the launching intent's extras and the derived folder name into it. OK writes the format and file
 * name back, then either asks about overwriting or calls returnResult. The last-used format and
 * the export mode are kept in the default SharedPreferences between runs.
 */
package com.renvonix.multitracker.export;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.undo.FileNameUtils;

import java.io.File;
import java.util.ArrayList;

public class ExportScreen implements View.OnClickListener
  {
  /**
   * The owning activity. Every choice made here is stored on its fields rather than in this
   * object.
   */
  ExportActivity activity;
  Context context;
  public View screenView;
  private RadioButton wavButton;
  private EditText nameField;
  Button advancedButton;
  private Button okButton;
  private Button cancelButton;
  /**
   * The names already present in the export folder, read once in createView.
   */
  public ArrayList<String> existingFolders;
  
  public ExportScreen(ExportActivity activity) 
    { 
    this.activity = activity;
    this.context = (Context)activity;
    // This is a virtual call, so a subclass's createView runs here, before that subclass's own
    // field initializers.
    createView();
    }
  
  public void createView()
    {
    screenView = View.inflate(activity,R.layout.exportscreen,null);
    
    TextView title = (TextView) screenView.findViewById(R.id.title);
    title.setText(R.string.secondscreen_createwavmp3);
    
    TextView noteText1 = (TextView) screenView.findViewById(R.id.notetext1);
    // With the feature on, the note is shown only for a session export, and its text follows
    // exportMode. Outside a session export, the layout's visibility is left unchanged.
    if (activity.getResources().getBoolean(R.bool.hasSeparateTracksExport))
      {
      if (activity.exportingSession)
        {
        noteText1.setVisibility(View.VISIBLE);
        if (activity.exportMode == 0)
          {
          noteText1.setText(R.string.exportnotetext);
          }
        else
          {
          noteText1.setText(R.string.exportseparatetracks);
          }
        }
      }
    else
      {
      noteText1.setVisibility(View.GONE);
      }
    
    Button batchExport = (Button) screenView.findViewById(R.id.batchexport);
    // The rules change the button's existing params object in place, putting it at the left edge
    // below container2.
    RelativeLayout.LayoutParams leftLP = (RelativeLayout.LayoutParams) batchExport.getLayoutParams();
    leftLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
    leftLP.addRule(RelativeLayout.BELOW,R.id.container2);
    batchExport.setText("BATCH_EXPORT");
    batchExport.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        Intent intent = new Intent(activity,BatchExportSelectActivity.class);
        activity.startActivity(intent);
        // Finishing this activity hands control to batch selection instead of returning to this
        // dialog.
        activity.finish();
        }
      });
    if (activity.getResources().getBoolean(R.bool.hasBatchExport) == false)
      {
      batchExport.setVisibility(View.GONE);
      }
    else
      {
      batchExport.setVisibility(View.VISIBLE);
      }
    
    advancedButton = (Button) screenView.findViewById(R.id.advanced_pointer);
    RelativeLayout.LayoutParams rightLP = (RelativeLayout.LayoutParams) advancedButton.getLayoutParams();
    rightLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
    rightLP.addRule(RelativeLayout.BELOW,R.id.container2);
    advancedButton.setText(R.string.dialog_export_more);
    advancedButton.setOnClickListener(new View.OnClickListener()
      {
      @Override
      public void onClick(View v)
        {
        activity.toggleMoreOptions(advancedButton);
        }
      });
    
    wavButton = (RadioButton) screenView.findViewById(R.id.formatbutton1);
    RadioButton mp3button = (RadioButton) screenView.findViewById(R.id.formatbutton2);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    // A stored 0, which is also the default, selects WAV. Any other stored value selects MP3.
    int lastUsedFormat = prefs.getInt("lastUsedFormat",0);
    if (lastUsedFormat == 0)
      {
      wavButton.setChecked(true);
      }
    else
      {
      mp3button.setChecked(true);
      }
    
    Intent intent = activity.getIntent();
    activity.sessionName = intent.getStringExtra("sessionName");
    activity.defaultName = intent.getStringExtra("defaultName");
    // The selectedTrackName extra is stored as sessionPath. uniqueSuffixName combines it with the
    // session name and the existing folder names to give the name that fills the field.
    activity.sessionPath = intent.getStringExtra("selectedTrackName");
    existingFolders = FileNameUtils.listFileNames(activity.exportFolder);
    activity.baseFolder = FileNameUtils.uniqueSuffixName(activity.sessionName,activity.sessionPath,existingFolders);
    
    nameField = (EditText) screenView.findViewById(R.id.enternamefield);
    nameField.setText(activity.baseFolder);
    
    okButton = (Button) screenView.findViewById(R.id.okbutton);
    okButton.setText(R.string.okbutton);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) okButton.getLayoutParams();
    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
    params.weight = 3;
    // This is 20 dp in pixels, so at density 1.5 each side gets 30 px of padding.
    int padding = (int)(20*activity.getResources().getDisplayMetrics().density);
    okButton.setPadding(padding,0,padding,0);
    okButton.setLayoutParams(params);
    okButton.setOnClickListener(this);
    cancelButton = (Button) screenView.findViewById(R.id.cancelbutton);
    cancelButton.setPadding(padding,0,padding,0);
    // This is the same params object the OK button uses. Both buttons share width MATCH_PARENT and
    // weight 3, and a later change to one applies to both.
    cancelButton.setLayoutParams(params);
    cancelButton.setText(R.string.cancelbutton);
    cancelButton.setOnClickListener(this);
    }

  @Override
  public void onClick(View v)
    {
    if (v == okButton)
      {
      // Format 0 is WAV and format 1 is MP3.
      if (wavButton.isChecked())
        {
        activity.format = 0; 
        }
      else
        {
        activity.format = 1; 
        }
      
      // The preferences are committed before the folder and overwrite checks, so the choices are
      // kept even if the export stops below. commit writes synchronously. ExportStarter later
      // reads exportMode from these preferences, not from the intent.
      SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(activity).edit();
      prefs.putInt("lastUsedFormat",activity.format);
      prefs.putString("lastUsedExportFolder",activity.exportFolder);
      prefs.putInt("exportMode",activity.exportMode);
      prefs.commit();
      
      activity.fileName = nameField.getText().toString();
      activity.fileName = activity.fileName.trim();
      
      // If the folder is not writable, only the toast appears. The dialog stays open and the
      // keyboard stays up.
      File out = new File(activity.exportFolder);
      if (!out.canWrite())
        {
        Toast.makeText(activity,"The app does not have write-permissions in this folder",Toast.LENGTH_SHORT).show();
        return;
        }
      
      // If the file already exists, the overwrite dialog's listeners decide what happens next.
      // Otherwise the keyboard is hidden and the activity returns its result at once.
      if (ExportActivity.audioFileExists(activity.exportFolder,activity.fileName))
        {
        AlertDialog.Builder overwriteAB = new AlertDialog.Builder(activity);
        overwriteAB.setTitle(R.string.dialog_overwrite_title);
        overwriteAB.setMessage(R.string.dialog_overwrite_text2);
        overwriteAB.setPositiveButton(R.string.okbutton, new ExportConfirmListener(activity));
        overwriteAB.setNegativeButton(R.string.cancelbutton, new ExportCancelListener(activity));
        overwriteAB.create();
        overwriteAB.show();
        }
      else
        {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameField.getWindowToken(),0);
        activity.returnResult();
        }
      }
    else if (v == cancelButton)
      {
      // Cancel closes the activity without writing any preferences.
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(nameField.getWindowToken(),0);
      activity.finish();
      }
    }
  }
