/*
 * Renames a file on disk while the user edits only the part of its name before the last dot. The
 * constructor splits off the extension, fills the editor and records the parent folder and
 * modification time. The OK handler adds the extension back, moves the file and, only on success,
 * updates the FileItem and calls confirm.
 */
package com.renvonix.multitracker.dialog2;

import android.app.Activity;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.file.FileItem;
import com.renvonix.multitracker.file.FileUtils;

import java.io.File;

public final class FileRenameDialog
  extends TextInputDialog
{
  String extension;
  FileItem fileEntry;
  File file;
  long lastModified;
  String parentPath;
  
  public FileRenameDialog(final Activity activity, final FileItem fileEntry)
  {
    // The activity is cast to ResultCallback, so it must implement that interface; mode -1 keeps
    // the default-name checkbox out.
    super(activity, (ResultCallback)activity, -1, fileEntry.name);
    this.fileEntry = fileEntry;
    setTitleResource(R.string.changefilename);
    
    text = this.fileEntry.name;
    // Only a dot after the first character splits the name: "take1.wav" gives base "take1" and
    // extension ".wav", while ".hidden" is edited whole.
    if (text.lastIndexOf(".") > 0)
    {
      extension = text.substring(text.lastIndexOf("."));
      text = text.substring(0, text.lastIndexOf("."));
    }
    editor.setText(text);
    editor.selectAll();
    
    file = new File(this.fileEntry.path);
    parentPath = file.getParent();
    lastModified = file.lastModified();
  }
  
  public final void onFooterButtonClicked(int buttonId)
  {
    switch (buttonId)
    {
    case 0: 
    {
      text = editor.getText().toString();
      if (extension != null) {
        text += extension;
      }
      boolean succeeded = true;
      if (!text.equals(fileEntry.name))
      {
        File target = FileUtils.toFile(parentPath + "/" + text);
        if (target.exists())
        {
          Toast.makeText(context, R.string.toast_name_exists, Toast.LENGTH_SHORT).show();
          succeeded = false;
        }
        else
        {
          File source = FileUtils.toFile(parentPath + "/" + fileEntry.name);
          // The modification time read at construction is written back onto the source just before
          // the move.
          source.setLastModified(lastModified);
          if (!FileUtils.moveFile(source, target))
          {
            Toast.makeText(context, R.string.toast_somethinwentwrong_while_renamingfile, Toast.LENGTH_SHORT).show();
            succeeded = false;
          }
        }
      }
      // A name clash or failed move leaves succeeded false, so the dialog stays open without
      // confirm; an unchanged name never touches the disk.
      if (succeeded)
      {
        fileEntry.name = text;
        confirm();
        return;
      }
      break;
    }
    case 1: 
      text = null;
      confirm();
      break;
    default: 
      break;
    }
  }
}
