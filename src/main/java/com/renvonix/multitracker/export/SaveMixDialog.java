/*
 * Asks for a name and saves the current live mix as a file in the session's LIVEMIX folder. The
 * constructor reads the existing mix names once, chooses the title and the starting name, builds
 * the name field and connects the buttons. The OK handler rejects an empty name, the name the
 * dialog was opened with, and any listed name before writing. FileUtils.saveLiveExport writes the
 * file content from the engine's action handler. The engine is reached through the controller, and
 * the session directory through that engine's recorder. OK closes the dialog only after the file
 * is written.
 */
package com.renvonix.multitracker.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.undo.FileNameUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class SaveMixDialog extends Dialog
  {
  /**
   * Supplies the session directory. It is taken from project.engine.recorder.
   */
  Session storage;
  LiveMixController project;
  AudioEngine session;
  

  /**
   * MIX is the starting name for a new mix. LIVEMIX is the subfolder of the session directory that
   * holds saved mixes.
   */
  public static String MIX_NAME = "MIX";
  public static String LIVE_MIX_FOLDER = "LIVEMIX";
  /**
   * A snapshot taken in the constructor. The duplicate check on OK uses this list, not the folder
   * as it is at click time.
   */
  private ArrayList<String> existingMixNames;
  
  private String enteredName = "";
  private String originalName = "";
  EditText nameField;
  Context context;
  
  public SaveMixDialog(Context context,LiveMixController project,String existingMixName)
    {
    super(context,R.style.dialog);
    this.context = context;
    this.project = project;
    this.session = project.engine;
    this.storage = session.recorder;
    existingMixNames = listMixNames(storage);
    // A null existingMixName means a new mix. A non-null name means saving a copy under a new
    // name.
    final String title = existingMixName == null ? "SAVE MIX" : "SAVE MIX AS";
    if (existingMixName == null) 
      {
      this.originalName = MIX_NAME;
      enteredName = new String(originalName);
      // originalName is cleared after the copy, so the same-name check never fires for a new mix.
      // The field still starts with MIX.
      originalName = null;
      }
    else 
      { 
      originalName = existingMixName;
      // The starting name is built by uniqueSuffixName from the existing name and the listed
      // names, with null as the second argument.
      enteredName = FileNameUtils.uniqueSuffixName(existingMixName, null,existingMixNames);
      }
        
    setContentView(R.layout.saveprojectdialog);
    
    TextView tv = (TextView) findViewById(R.id.title);
    tv.setText(title);
    tv.setVisibility(View.VISIBLE);
    
    LinearLayout mainLayout = ((LinearLayout) findViewById(R.id.dialog_main));
    // The field is inflated on its own and appended to the dialog's main layout.
    nameField = (EditText) View.inflate(getContext(), R.layout.dialog_edittext, null);
    mainLayout.addView(nameField);
    
    nameField.setText(enteredName);
    // All text is selected so that typing replaces the suggested name.
    nameField.selectAll();

    nameField.requestFocus();
    InputMethodManager ims = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
    ims.getInputMethodList();
    // SHOW_FORCED opens the keyboard while the dialog is being built. The OK and Cancel paths hide
    // it again.
    ims.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    
    Button oksaveButton = ((Button) findViewById(R.id.leftbutton));
    Button cancelButton = ((Button) findViewById(R.id.rightbutton));
    oksaveButton.setVisibility(View.VISIBLE);
    oksaveButton.setText(R.string.okbutton);
    cancelButton.setVisibility(View.VISIBLE);
    cancelButton.setText(R.string.cancelbutton);

    oksaveButton.setOnClickListener(new View.OnClickListener()
      { 
      @Override
      public void onClick(View v)
        {
        
        enteredName = nameField.getText().toString();
        // The name is trimmed before any check, so a name made only of spaces counts as empty.
        enteredName = enteredName.trim();
        
        if (enteredName.length() <= 0)
          {
          AlertDialog.Builder tooshortAB = new AlertDialog.Builder(getContext());
          tooshortAB.setTitle(R.string.dialog_tooshortname_title);
          tooshortAB.setMessage(R.string.dialog_tooshortname_text);
          tooshortAB.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener()
            {
            public void onClick(DialogInterface dialog, int id)
              {
              dialog.dismiss();
              }
            });
          tooshortAB.create();
          tooshortAB.show();
          }
        else
          {
          // Saving a copy under the same name the dialog was opened with is refused.
          if (enteredName.equals(originalName))
            {
            AlertDialog.Builder samenameAB = new AlertDialog.Builder(getContext());
            samenameAB.setTitle(R.string.dialog_samename_title);
            samenameAB.setMessage(R.string.dialog_samename_text);
            samenameAB.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener()
              {
              public void onClick(DialogInterface dialog, int id)
                {
                dialog.dismiss();
                }
              });
            samenameAB.create();
            samenameAB.show();
            }
          else
            {
            // ArrayList.contains uses String.equals, so the match is exact and case-sensitive.
            // Neither button of this alert saves. OK only closes the alert, Cancel also hides the
            // keyboard, and this dialog stays open so another name can be entered.
            if (existingMixNames.contains(enteredName))
              {
              AlertDialog.Builder overwriteAB = new AlertDialog.Builder(getContext());
              overwriteAB.setTitle(R.string.dialog_overwrite_title);
              overwriteAB.setMessage(R.string.dialog_overwrite_text);
              overwriteAB.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int id)
                  {
                  dialog.dismiss();
                  }
                });
              overwriteAB.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener()
                {
                public void onClick(DialogInterface dialog, int id)
                  {
                  InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                  dialog.dismiss();
                  }
                });
              overwriteAB.create();
              overwriteAB.show();
              }
            else
              {
              // The LIVEMIX folder is created if needed before the file is made inside it.
              String dir = storage.getSessionDir()+"/"+LIVE_MIX_FOLDER;
              FileUtils.makeDirs(dir);
              try
                {
                File f = FileUtils.createFileIn(dir, enteredName);
                FileUtils.saveLiveExport(f,session.actionHandler);
                }
              catch (IOException e)
                {
                // A failed write is logged and reported. The dialog stays open so the user can
                // try again.
                e.printStackTrace();
                AlertDialog.Builder saveErrorAB = new AlertDialog.Builder(getContext());
                saveErrorAB.setTitle(title);
                saveErrorAB.setMessage("The mix could not be saved.");
                saveErrorAB.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener()
                  {
                  public void onClick(DialogInterface dialog, int id)
                    {
                    dialog.dismiss();
                    }
                  });
                saveErrorAB.create();
                saveErrorAB.show();
                return;
                }
              // This is reached only when the save succeeded, because the catch block returns.
              InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
              dismiss();
              }
            }
          }
        }
      });
      
        cancelButton.setOnClickListener(new View.OnClickListener()
          { 
          @Override
          public void onClick(View v)
            {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
            dismiss();
            }
          });
    // Cancelling with Back or a touch outside the dialog runs no extra code here.
    setOnCancelListener(new DialogInterface.OnCancelListener()
          {
          public void onCancel(DialogInterface dialog)
            {
            }
          });
  }
  
  /**
   * The plain files in LIVEMIX are the existing mixes, as SavedMixesDialog lists them. A
   * missing or unreadable folder gives an empty list. The list is read once, so folders created
   * while the dialog is open are not seen.
   */
  private static ArrayList<String> listMixNames(Session storage)
    {
    ArrayList<String> names = new ArrayList<String>();
    File dir = FileUtils.toFile(storage.getSessionDir()+"/"+LIVE_MIX_FOLDER);
    if (dir.exists())
      {
      final File[] files = dir.listFiles();
      if (files != null && files.length > 0)
        {
        for (int i = 0; i < files.length; i++)
          {
          if (!files[i].isDirectory())
            {
            names.add(files[i].getName());
            }
          }
        }
      }
    return names;
    }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    // make the background dimming filter less heavy
    Window window = getWindow();
    // getWindow can return null, and in that case the default dimming is kept.
    if (window != null)
      {
      WindowManager.LayoutParams wlp = window.getAttributes();
      // dimAmount runs from 0.0 to 1.0, so 0.0 removes the dimming behind the dialog entirely.
      wlp.dimAmount = 0.0f;
      window.setAttributes(wlp);
      }
    }
  }
