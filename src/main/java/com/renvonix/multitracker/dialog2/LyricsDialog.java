/*
 * Edits a session's notes as free text and stores them back into the session and into a text.txt
 * file in its folder on OK or cancel. The constructor loads track.notes with the cursor at the end
 * and raises the keyboard. Both exit paths lead into saveText.
 */
package com.renvonix.multitracker.dialog2;

import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;

public final class LyricsDialog
  extends ButtonDialog
  implements View.OnClickListener
{
  MultiTrackerActivity activity2;
  Button backButton;
  EditText lyricsText;
  /**
   * Set on the first save, so the notes are copied and written at most once per dialog.
   */
  private boolean saved;
  Session track;
  
  public LyricsDialog(final MultiTrackerActivity activity, final Session track)
  {
    super(activity);
    activity2 = activity;
    this.track = track;
    setContentView(R.layout.lyrics);
    final TextView textView = (TextView)findViewById(R.id.title);
    if (textView != null) {
      textView.setText(R.string.secondscreen_lyrics);
    }
    lyricsText = (EditText)findViewById(R.id.lyrictext);
    lyricsText.setGravity(Gravity.TOP);
    lyricsText.setText(this.track.notes);
    lyricsText.setSelection(lyricsText.getText().toString().length());
    ((InputMethodManager)activity2.getSystemService("input_method")).showSoftInput(lyricsText, 1);
    backButton = ((Button)findViewById(R.id.backbutton));
    backButton.setText(R.string.okbutton);
    backButton.setOnClickListener(this);
  }
  
  private void saveText()
  {
    final InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService("input_method");
    final EditText lyricsText = this.lyricsText;
    // The keyboard is hidden on every call, even when the save itself is skipped.
    inputMethodManager.hideSoftInputFromWindow(lyricsText.getWindowToken(), 0);
    
    if (!saved)
    {
      saved = true;
  
      track.notes = lyricsText.getText().toString();
      Session track = this.track;
      String track2 = track.notes;
       // An empty note still replaces track.notes but writes no file, leaving any earlier text.txt
       // as it was. The file name is added straight onto getFolderPath(), so that path needs a
       // trailing separator.
       if (track2 != null && !track2.equals("")) {
    	      FileUtils.writeTextAndScan(track2, track.getFolderPath() + "text.txt", track.context);
    	 }
    }
  }
  
  public final void cancel()
  {
    // Back press goes through here, so cancelling still saves the typed notes.
    super.cancel();
    saveText();
  }
  
  public final void onClick(final View v)
  {
    if (v == backButton)
    {
      saveText();
      dismiss();
    }
  }
}
