/*
 * Sets up the track choices and the mixdown-or-separate choice on the export screen, using a view
 * that already exists in the activity instead of inflating a new one. createView fills the
 * activity's shared checkedTracks array and sets its exportMode. After that, the check-box and
 * radio listeners keep both values matched to the widgets. ExportScreen's constructor calls
 * createView, so this override runs inside super(activity) and takes the place of the base setup.
 * The base class's name field and its OK and Cancel buttons are therefore not set up by this
 * class.
 */
package com.renvonix.multitracker.export;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.file.SwitchFolderActivity;
import com.renvonix.multitracker.main.AppSettings;

public final class ExportOptionsScreen extends ExportScreen implements CompoundButton.OnCheckedChangeListener
  {
  /**
   * createView runs from the super constructor before this class's field initializers, which is
   * why these fields have none. An initializer would run afterwards and overwrite what createView
   * stored.
   */
  TextView folderLabel;
  Button browseButton;
  public CheckBox[] trackChecks;
  private static final int[] CHECKBOX_IDS = { 
    R.id.trackcheck1,
    R.id.trackcheck2,
    R.id.trackcheck3,
    R.id.trackcheck4 
  };
  RadioGroup separateGroup;
  private RadioButton mixdownButton;
  
  public ExportOptionsScreen(ExportActivity activity)
    {
    super(activity);
    }
  
  @Override
  public void createView()
    {
    screenView = activity.findViewById(R.id.container2);
    
    // When the export folder is the app's media path, the label keeps only the part from the app
    // name onward. Any "emulated/" segment is then removed, so ".../emulated/0/x" shows as
    // ".../0/x".
    String folder = activity.exportFolder;
    if (folder.equals(AppSettings.getMediaPath()))
      {
      folder = folder.substring(folder.indexOf(AppSettings.getAppName()));
      }
    folder = folder.replace("emulated/", "");
    folderLabel = (TextView) screenView.findViewById(R.id.foldername);
    folderLabel.setText(folder);
    folderLabel.setVisibility(View.GONE);
    browseButton = (Button) screenView.findViewById(R.id.browsebutton);
    browseButton.setOnClickListener(this);
    browseButton.setText(R.string.exportdialog_change);
    // This text replaces the string resource set on the line before, so the button shows the
    // folder while the separate label stays hidden.
    browseButton.setText("FOLDER: "+folder);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) browseButton.getLayoutParams();
    params.width = LinearLayout.LayoutParams.MATCH_PARENT;
    params.weight = 2;
    // This is 5 dp in pixels, so at density 2.0 the top margin is 10 px. The cast needs the
    // button's parent to be a LinearLayout.
    params.topMargin = (int)(5*activity.getResources().getDisplayMetrics().density);
    browseButton.setLayoutParams(params);

    
    trackChecks = new CheckBox[CHECKBOX_IDS.length];
    activity.checkedTracks = new boolean[CHECKBOX_IDS.length];

    // The value is -2 when the extra is absent. Any negative value checks all four tracks. A value
    // of 2 checks only the third track, giving [false, false, true, false]. A value of 4 or more
    // leaves no track checked.
    int selectedTrack = activity.getIntent().getIntExtra("selectedTrack",-2);
    
    for (int i = 0; i < trackChecks.length; i++) 
      {
      trackChecks[i] = (CheckBox) screenView.findViewById(CHECKBOX_IDS[i]);
      if (selectedTrack < 0)
        {
        trackChecks[i].setChecked(true);
        activity.checkedTracks[i] = true;
        }
      else
        {
        if (selectedTrack == i)
          {
          trackChecks[i].setChecked(true);
          activity.checkedTracks[i] = true;
          }
        else
          {
          trackChecks[i].setChecked(false);
          activity.checkedTracks[i] = false;
          }
        }
      // The listener is attached after setChecked, so setting the starting state does not run
      // onCheckedChanged.
      trackChecks[i].setOnCheckedChangeListener(this);
      }
    
    separateGroup = (RadioGroup) screenView.findViewById(R.id.separatefilegroup);
    
    // When the separate-tracks feature is off, the note stays shown and the radio group keeps the
    // visibility it has in the layout.
    if (activity.getResources().getBoolean(R.bool.hasSeparateTracksExport))
      {
      TextView tv = (TextView) screenView.findViewById(R.id.notetext);
      tv.setVisibility(View.GONE);
      updateSeparateVisibility(activity.checkedTracks);
      }
    
    mixdownButton = (RadioButton) screenView.findViewById(R.id.mixedownbutton);
    RadioButton sepButton = (RadioButton) screenView.findViewById(R.id.separatedbutton);
    if (activity.exportMode == 0)
      {
      mixdownButton.setChecked(true);
      }
    else
      {
      sepButton.setChecked(true);
      }
    
    // This is set after the starting radio check, so it fires only on later changes. Any choice
    // other than mixdown is stored as mode 1.
    separateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
      {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId)
        {
        if (mixdownButton.isChecked())
          {
          activity.exportMode = 0;
          }
        else
          {
          activity.exportMode = 1;
          }
        }
      });
    }
  
  /**
   * Counts the checked tracks and shows the mixdown/separate choice only when two or more are
   * checked. With one of four checked, the group is hidden. INVISIBLE keeps the group's space, so
   * the layout does not move.
   */
  private void updateSeparateVisibility(boolean[] checkedTracks)
    {
    int count = 0;
    for (int i = 0; i < checkedTracks.length; i++)
      {
      if (checkedTracks[i]) 
        {
        count++;
        }
      }
    if (count > 1)
      {
      separateGroup.setVisibility(View.VISIBLE);
      }
    else
      {
      separateGroup.setVisibility(View.INVISIBLE);
      }
    }

  @Override
  public void onClick(View v)
    {
    if (v == browseButton)
      {
      Intent switchIntent = new Intent(activity,SwitchFolderActivity.class);
      // Request code 1. Android delivers the chosen folder to the activity's result callback, not
      // to this screen.
      activity.startActivityForResult(switchIntent,1);
      }
    }
  
  @Override
  public void onCheckedChanged(CompoundButton v, boolean isChecked)
    {
    // Finds the sender's track index by object identity and updates the shared array at that
    // index. It then refreshes the activity's note text and the radio group's visibility, and
    // stops at the first match.
    for (int i = 0; i < trackChecks.length; i++)
      {
      if (v == trackChecks[i])
        {
        activity.checkedTracks[i] = isChecked;
        activity.updateNoteText();
        updateSeparateVisibility(activity.checkedTracks);
        break;
        }
      }
    }
  }
