/*
 * Edits an MP3 file's artist and song title in its ID3v2 tag. The constructor reads the existing
 * values into two text fields. Save writes them back only when either value differs from what was
 * read, reusing the MP3File opened at construction or reopening the file if that open failed. Save
 * also stores the artist text in default shared preferences under artistName whether or not the
 * tag changes, and a file with no ID3v2 tag gets a new version 2.4 tag.
 */
package com.renvonix.multitracker.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;

import java.io.File;
import java.io.IOException;

import org.farng.mp3.MP3File;
import org.farng.mp3.TagException;
import org.farng.mp3.TagOptionSingleton;
import org.farng.mp3.id3.AbstractID3v2;
import org.farng.mp3.id3.FrameBodyTIT2;
import org.farng.mp3.id3.FrameBodyTPE1;
import org.farng.mp3.id3.ID3v2_4;
import org.farng.mp3.id3.ID3v2_4Frame;

public final class TagEditDialog extends Dialog implements View.OnClickListener {

	private File file;
	private TextView artistLabel;
	private EditText artistInput;
	private TextView titleLabel;
	private EditText titleInput;
	private int buttonCount;
	private Button[] buttons;

	/**
	 * Slots filled in order by addButton: index 0 is left, 1 is center and 2 is right. onClick
	 * relies on Save taking slot 0 and Cancel slot 1.
	 */
	int[] buttonIds = new int[] {R.id.leftbutton, R.id.centerbutton, R.id.rightbutton,};
	/**
	 * Values read from the tag, kept so Save can tell whether anything changed; empty when the
	 * file had no tag or could not be read.
	 */
	private String artist;

	private String songTitle;

	private final Activity owner;

	/**
	 * Null when opening the file threw, in which case Save falls back to writeTags.
	 */
	private MP3File tagFile;
	
	
	public TagEditDialog(Activity activity, File file) {
		super(activity, R.style.dialog);
		
		this.owner = activity;
		setContentView(R.layout.dialog_base);
		buttons = new Button[3];

		
		this.file = file;
		artist = ""; 
		songTitle = "";
		// A read failure is only logged; the dialog still opens, with empty fields.
		try
		{
			tagFile = new MP3File(file);
			if(tagFile.hasID3v2Tag())
			{
				AbstractID3v2 tag = tagFile.getID3v2Tag();
				if(tag != null)
				{
					artist = tag.getLeadArtist();
					if(artist == null) {
						artist = "";
					}
					songTitle = tag.getSongTitle();
					if(songTitle == null) {
						songTitle = "";
					}
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TagException e) {
			e.printStackTrace();
		}
		
		LinearLayout root = (LinearLayout)this.findViewById(R.id.dialog_main);
		
		LinearLayout artistView = (LinearLayout) View.inflate(getContext(), R.layout.dialog_edittext_plus_title, null);
		artistLabel = (TextView)artistView.findViewById(R.id.textview);
		artistLabel.setVisibility(View.VISIBLE);
		artistLabel.setText("Artist");
		artistInput = (EditText)artistView.findViewById(R.id.edittext);
		artistInput.setText(artist);
		root.addView(artistView);
		
		LinearLayout titleView = (LinearLayout) View.inflate(getContext(), R.layout.dialog_edittext_plus_title, null);
		titleLabel = (TextView)titleView.findViewById(R.id.textview);
		titleLabel.setVisibility(View.VISIBLE);
		titleLabel.setText("Song title");
		titleInput = (EditText)titleView.findViewById(R.id.edittext);
		titleInput.setText(songTitle);
		
		root.addView(titleView);
				
		addButton(R.string.savebutton);
		addButton(R.string.cancelbutton);		
		// Cancelling by back press or outside touch hides the soft keyboard before the dialog
		// closes.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				TagEditDialog.this.artist = null;
				hideKeyboardAndDismiss();
				dialog.dismiss();
			}
		});
	

	}

	/**
	 * Fills the next free slot from buttonIds, so at most three buttons fit.
	 */
	private void addButton(int titleResourceId) {
		buttons[buttonCount] = (Button) findViewById(buttonIds[buttonCount]);
		buttons[buttonCount].setText(titleResourceId);
		buttons[buttonCount].setOnClickListener(this);
		buttons[buttonCount].setVisibility(View.VISIBLE);
		buttonCount ++;
	}

	@Override
	public void onClick(View v) {
		// The clicked view's index in buttons picks the action, so the switch cases follow the
		// order of the addButton calls.
		for(int i = 0; i < buttonCount; i++) {
			if(v == buttons[i]) {
				switch (i) {
				case 0: // save
					String str = artistInput.getText().toString();
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(owner).edit();
					editor.putString("artistName", str);
					editor.commit();

					String songStr = titleInput.getText().toString();
					// Comparing against the values read at construction avoids rewriting the file
					// when nothing changed.
					if(!str.equals(artist) || !songStr.equals(songTitle)) { // did change
						if(tagFile != null) {
							if(!writeTagsToFile(tagFile, str, songStr)) {
								Toast.makeText(getContext(), "Setting mp3 tags failed", Toast.LENGTH_SHORT).show();
							}
						} else {
							if(!writeTags(file, str, songStr)) {
								Toast.makeText(getContext(), "Setting mp3 tags failed", Toast.LENGTH_SHORT).show();								
							}
						}
					}
					hideKeyboardAndDismiss();
					break;
				case 1: // cancel
					hideKeyboardAndDismiss();
					break;
				default:
					break;
				}
				break;
			}
		}
	}
	
	public void hideKeyboardAndDismiss() {
		// Both fields sit in the dialog's window, so artistInput's window token hides the keyboard
		// whichever field has focus.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(artistInput.getWindowToken(), 0);
		dismiss();		
	}

	/**
	 * Replaces the artist (TPE1) and title (TIT2) frames in the existing ID3v2 tag and saves the
	 * file. Returns false if saving throws, and passes a file with no tag to writeNewTags.
	 */
	private static boolean writeTagsToFile(MP3File mp3file, String str, String songStr) {
		AbstractID3v2 tag = mp3file.getID3v2Tag();
		if(tag != null) {
			try {
				tag.setFrame(new ID3v2_4Frame(new FrameBodyTPE1((byte) 0, str)));
				tag.setFrame(new ID3v2_4Frame(new FrameBodyTIT2((byte) 0, songStr)));
				mp3file.setID3v2Tag(tag);
				mp3file.save();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TagException e) {
				e.printStackTrace();
			}
			return false;
		} else {
			return writeNewTags(mp3file, str, songStr);
		}
	}

	// file has no tag yet: create a new one
	private static boolean writeNewTags(MP3File mp3file, String str, String songStr) {
		try {
			ID3v2_4 tag = new ID3v2_4();
			tag.setFrame(new ID3v2_4Frame(new FrameBodyTPE1((byte) 0, str)));
			tag.setFrame(new ID3v2_4Frame(new FrameBodyTIT2((byte) 0, songStr)));
			mp3file.setID3v2Tag(tag);
			// The option is set on a shared singleton, so it stays in effect for later tag saves
			// in the same process.
			TagOptionSingleton.getInstance().setId3v2PaddingWillShorten(false);
			mp3file.save();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TagException e) {
			e.printStackTrace();
		}
		return false;
	}	
	// edit mp3 file tag
	public static boolean writeTags(File file, String str, String songStr) {
		// Returns false when the file cannot be opened or parsed; otherwise returns the result of
		// writeTagsToFile.
		MP3File mp3file = null;
		boolean got = true;
		try
		{
			mp3file = new MP3File(file);
		} catch (IOException e) {
			got = false;
			e.printStackTrace();
		} catch (TagException e) {
			got = false;
			e.printStackTrace();
		}
		if(got)
		{
			return writeTagsToFile(mp3file, str, songStr);
		}
		return got;
	}

	
}
