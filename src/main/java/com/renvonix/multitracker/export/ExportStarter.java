/*
 * Starts an export from the result intent of the export dialog. startExport reads the format,
 * paths, file name and four track flags, creates the output directory if needed, and checks free
 * space on external storage before opening a progress dialog. The export mode comes from the
 * default SharedPreferences rather than the intent. Together with the format, it selects one of
 * four background tasks. Each task gets the engine's sample rate and channel count, the
 * checked-track flags and the progress dialog.
 */
package com.renvonix.multitracker.export;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.export.batch.Mp3ExportTask;
import com.renvonix.multitracker.export.batch.Mp3MixdownExportTask;
import com.renvonix.multitracker.export.batch.WavExportTask2;
import com.renvonix.multitracker.export.batch.WavTracksExportTask;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioConfig;
import com.renvonix.multitracker.playback.AudioEngine;

public final class ExportStarter
  {
  public MultiTrackerActivity activity;
  public AudioEngine session;
  
  public ExportStarter(MultiTrackerActivity activity,AudioEngine session)
    {
    this.activity = activity;
    this.session = session;
    }
  
  public void startExport(Intent data)
    {
    // Format 0 is WAV and any other value is MP3. A missing check extra counts as an unchecked
    // track.
    int format = data.getIntExtra("format",0);
    String completePath = data.getStringExtra("completepath");
    String fileName = data.getStringExtra("filename");
    String dirName = data.getStringExtra("dirname");
    
    boolean check1 = data.getBooleanExtra("check1",false);
    boolean check2 = data.getBooleanExtra("check2",false);
    boolean check3 = data.getBooleanExtra("check3",false);
    boolean check4 = data.getBooleanExtra("check4",false);
    boolean[] checkedTracks = { 
      check1, 
      check2, 
      check3, 
      check4 };
    
    int tracksCount = 0; 

    for (int i = 0; i < checkedTracks.length; i++) 
      {
      if (checkedTracks[i]) tracksCount++; 
      }

    // This only chooses the progress dialog's title. The task type comes from the stored mode.
    boolean showSeparatedOptions = tracksCount > 1;
    
    if (!FileUtils.dirExists(dirName))
      {
      FileUtils.makeDirs(dirName);
      }
      
    boolean freeSpaceOk = true;
    AudioConfig settings = session.settings;
    Context context = (Context)activity;
    // The threshold in bytes is 30*60 times the sample rate, so 44100 Hz gives 79,380,000 bytes.
    long SIZE_BYTES = 30*60*settings.sampleRate;
    
    // Free space is measured on the external storage root, not on dirName.
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    
    // The long getters exist from API 18 (JELLY_BEAN_MR2). Older devices use the int versions.
    @SuppressLint("NewApi")
    long blockSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSizeLong() : stat.getBlockSize();
    @SuppressLint("NewApi")
    long availableBlocks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
    long availableBytes = blockSize * availableBlocks;
    
    // A result of 0 bytes fails the first test, so the export goes ahead. Only a positive amount
    // below the threshold shows tip 4 and skips the export.
    if (availableBytes > 0 && availableBytes < SIZE_BYTES)
      {
      Dialogs.showTipForStep((Activity)context, 4);
      freeSpaceOk = false;
      }

    if (freeSpaceOk)
      {
      final ProgressDialog progressDialog = new ProgressDialog(activity);
      if (showSeparatedOptions) progressDialog.setTitle(R.string.progress_exportingsession_title);
      else progressDialog.setTitle(R.string.progress_exporting_title);
      // This button only cancels the dialog. The task is given the same dialog object.
      progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.progress_exporting_button), new DialogInterface.OnClickListener()
        {
        public void onClick(DialogInterface dialog, int id)
          {
          progressDialog.cancel();
          }
        });
      progressDialog.show();
      
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      // ExportScreen writes this value when OK is pressed. Mode 0 is mixdown and any other value
      // is separate tracks.
      int exportMode = prefs.getInt("exportMode",0);
      if (exportMode == 0)
        {
        if (format == 0)
          {
          // The mixdown tasks get completePath. The separate-track tasks below get dirName
          // instead.
          new WavExportTask2(
              activity, 
              settings.sampleRate,
              settings.channelCount,
              fileName, 
              completePath, 
              checkedTracks,
              progressDialog).execute();
          }
        else
          {
          new Mp3MixdownExportTask(
              activity, 
              settings.sampleRate,
              settings.channelCount,
              fileName, 
              completePath, 
              checkedTracks,
              progressDialog).execute();
          }
        }
      else
        {
        if (format == 0)
          {
          new WavTracksExportTask(
              activity, 
              settings.sampleRate,
              settings.channelCount,
              fileName, 
              dirName, 
              checkedTracks,
              progressDialog).execute();
          }
        else
          {
          new Mp3ExportTask(
              activity, 
              settings.sampleRate,
              settings.channelCount,
              fileName, 
              dirName, 
              checkedTracks,
              progressDialog).execute();
          }
        }
      }
    }
  }
