/*
 * Builds a per-track action menu inside a host container and runs the chosen action on the track
 * picked by index from the audio engine's track array. The constructor clears the container and
 * fills it with a title that opens a rename dialog, an optional channel toggle, six action buttons
 * in three rows of two, and a cancel button. Undo and redo state is looked up once in the
 * constructor, before the buttons are built, because the undo button's label and enabled state
 * depend on it. Each action button routes its click through onClick(int), which first deselects
 * the track on the live mix controller and then opens a dialog, activity or panel for the action.
 * Renames come back through onResult.
 */
package com.renvonix.multitracker.secondscreen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ImportTrackDialog;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.dialog2.PasteTrackDialog;
import com.renvonix.multitracker.dialog2.TextInputDialog;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.dialog3.SessionDialogs;
import com.renvonix.multitracker.edit.EditActivityLandscape;
import com.renvonix.multitracker.edit.EditActivityPortrait;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.UndoEntry;
import com.renvonix.multitracker.playback.UndoFiles;
import com.renvonix.multitracker.ui.ScreenMetrics;
import com.renvonix.multitracker.ui.views.PlainButton;
import com.renvonix.multitracker.ui.views.TrackNameTextButton;
import com.renvonix.multitracker.undo.RedoTask;
import com.renvonix.multitracker.undo.UndoTask;

/**
 * Serves both as the click listener for the menu and as the callback for the rename dialog opened
 * from the title.
 */
public final class TrackMenu implements View.OnClickListener, TextInputDialog.ResultCallback
{

   /**
    * Action codes run from 1 to 7 and are shared by MenuButton labels and the dispatch in
    * onClick(int). The protected constructor keeps outside code from creating instances.
    */
   public static final class MenuAction
   {
      protected MenuAction()
      {

      }
      /**
       * Any code outside 1 to 7 gets an empty label in MenuButton and is ignored by onClick(int).
       */
      public static final int CLEAR  = 1;
      public static final int COPY   = 2;
      public static final int IMPORT = 3;
      public static final int EXPORT = 4;
      public static final int FXRACK = 5;
      public static final int EDIT   = 6;
      public static final int UNDO   = 7;

   }

   /**
    * Inner class, so it reads the outer canUndo, canRedo and activity fields; those must be set
    * before any MenuButton is built.
    */
   final class MenuButton implements OnClickListener
   {
      Button button;
      int    action;
      /**
       * Registers itself as the click listener, picks the label from the action code, and styles
       * the button.
       */
      MenuButton(Button b,
                 int action)
         {

         button = b;
         button.setOnClickListener(this);
         this.action = action;

         int resid;
         switch(action)
            {
         case MenuAction.CLEAR:
            resid = R.string.secondscreen_clear;
            break;
         case MenuAction.COPY:
            resid = R.string.secondscreen_copy;
            break;
         case MenuAction.IMPORT:
            resid = R.string.secondscreen_import;
            break;
         case MenuAction.EXPORT:
            resid = R.string.secondscreen_export;
            break;
         case MenuAction.UNDO:
            resid = R.string.undo;
            break;
         case MenuAction.EDIT:
            resid = R.string.secondscreen_edit;
            break;
         case MenuAction.FXRACK:
            resid = R.string.fxrack;
            break;
         default:
            resid = R.string.empty;
            }

         // The UNDO check only runs when canUndo is false. If a redo entry exists the label
         // becomes "redo", but the action code stays UNDO, and confirmUndoRedo then takes its redo
         // branch.
         button.setText(resid);
         if(action == MenuAction.UNDO && !canUndo)
            {
            //we have nothing to undo. Disable the button or change to redo.
            if(canRedo)
               b.setText(activity.getResources().getString(R.string.redo));
            else
               {
               b.setTextColor(Color.GRAY);
               b.setEnabled(false);
               }
            }

         // Styling comes after the UNDO check, so this text colour replaces the grey set above.
         // Only the disabled state remains for an empty undo history.
         button.setBackgroundResource(R.drawable.btn_menubasic);
         button.setTextColor(ContextCompat.getColor(activity, R.color.dialog_button));
         button.setGravity(Gravity.CENTER);
         button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
         }

      @Override
      public void onClick(View v)
         {

         // Forwards the stored action code rather than the view, so the outer dispatch does not
         // need to know which Button was pressed.
         TrackMenu.this.onClick(this.action);
         }

      }
   /**
    * Read by onClick(View), which compares the clicked view against each element by index.
    */
   protected PlainButton[]                                                  buttons;
   MultiTrackerActivity                                                     activity;
   Track2                                                    track;
   float                                                                    density;
   LiveMixController                                                        mixController;
   TextView                                                                 titleView;
   /**
    * Set to true only when the engine has undo enabled. onClick(View) uses it to choose which
    * index skips requestStop.
    */
   boolean                                                                  extended      = false;
   /**
    * At most one of canUndo and canRedo becomes true. Undo wins when both entries exist.
    */
   boolean                                                                  canUndo       = false;
   boolean                                                                  canRedo       = false;
   /**
    * Entries looked up once at construction. If the history changes while the menu is open, the
    * menu keeps showing the old entries.
    */
   UndoEntry                                                                undoAction, redoAction;

   private ScreenMetrics layoutConfig;

   private AudioEngine song;

   /**
    * selectedTrack indexes song.trackArray directly, so it must be a valid index. The container is
    * cast to LinearLayout further down, so any other ViewGroup type throws ClassCastException.
    */
   public TrackMenu(MultiTrackerActivity activity,
                    int selectedTrack,
                    ViewGroup container,
                    LiveMixController mixController,
                    ScreenMetrics metrics)
      {

      // Clears any previously shown menu or panel so that repeated calls replace the content
      // instead of stacking it.
      container.removeAllViews();
      layoutConfig = metrics;
      this.activity = activity;
      this.mixController = mixController;
      song = this.activity.audioEngine;
      track = song.trackArray[selectedTrack];

      int[] actions = {MenuAction.CLEAR,
                       MenuAction.COPY,
                       MenuAction.IMPORT,
                       MenuAction.EXPORT,
                       MenuAction.FXRACK,
                       MenuAction.EDIT};
      // Same layout as actions, but the fifth slot is UNDO instead of FXRACK. With undo enabled,
      // the FX rack cannot be reached from these buttons.
      int[] undoActions = {MenuAction.CLEAR,
                           MenuAction.COPY,
                           MenuAction.IMPORT,
                           MenuAction.EXPORT,
                           MenuAction.UNDO,
                           MenuAction.EDIT};
      extended = false;
      if(song.undoEnabled)
         {
         extended = true;
         // Slot 0 is looked up for the undo entry and slot 1 for the redo entry. A null result
         // means there is nothing of that kind.
         undoAction = UndoFiles.findUndoFile(0,
                                                        track);
         redoAction = UndoFiles.findUndoFile(1,
                                                        track);
         if(undoAction != null)
            canUndo = true;
         else if(redoAction != null)
            canRedo = true;
         // Swapped before the button loop below, which reads actions[i] for i from 0 to 5.
         actions = undoActions;
         }

      //Background panel
      LinearLayout background = new LinearLayout(this.activity);
      background.setBackgroundResource(R.drawable.trackmenu_back);
      android.view.ViewGroup.LayoutParams layoutParams;
      layoutParams = new android.view.ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
                                                             LayoutParams.WRAP_CONTENT);
      ((LinearLayout) container).addView(background,
                                         layoutParams);

      RelativeLayout layout = new RelativeLayout(this.activity);
      background.addView(layout,
                         new android.view.ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
                                                                 LayoutParams.WRAP_CONTENT));

      // Used to turn dp values into pixels. For example, with density 1.5, 15 * 1.5 + 0.5 = 23 px
      // after int truncation. The +0.5f rounds to the nearest pixel, and the places without it
      // truncate.
      density = activity.getResources().getDisplayMetrics().density;

      //***** Menu Track title *****
      titleView = new TextView(this.activity);
      titleView.setTextColor(ContextCompat.getColor(this.activity, R.color.computergreen));
      titleView.setPadding((int) (25 * density),
                           (int) (1 * density),
                           (int) (25 * density),
                           (int) (1 * density));
      titleView.setBackgroundColor(0xff000000);
      titleView.setId(R.id.trackmenutitleid);
      titleView.setMaxLines(1);
      titleView.setGravity(Gravity.CENTER_HORIZONTAL);
      // Shows the name as it is now. onResult updates this view after a rename.
      titleView.setText(track.trackName);
      titleView.setTypeface(Typeface.DEFAULT,
                            Typeface.BOLD);
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            activity.getResources().getDimensionPixelSize(R.dimen.dialog_header));
      titleView.setClickable(true);
      titleView.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public final void onClick(View v)
               {

               // Passes the track level and the displayed text as the starting value. The result
               // comes back through this class's onResult.
               new TextInputDialog(TrackMenu.this.activity,
                                   TrackMenu.this,
                                   track.getLevel(),
                                   titleView.getText().toString()).show();
               }
         });

      RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                  LayoutParams.WRAP_CONTENT);
      // -1 is RelativeLayout.TRUE, which turns on the boolean rules centre-horizontal and
      // align-parent-top.
      layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL,
                            -1);
      layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP,
                            -1);
      // Small screens drop the vertical margins here and in the blocks below so that the whole
      // menu fits.
      if(layoutConfig.isSmall)
         layoutParams2.topMargin = 0;
      else
         layoutParams2.topMargin = (int) (15 * density + 0.5f);
      layout.addView(titleView,
                     layoutParams2);

      //***** Menu Track number *****
      if(song.channelSwitch)
         {
         // Created only when the engine's channelSwitch flag is set. It is anchored to the right
         // edge next to the title.
         final Button numberButton = new Button(this.activity);
         RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                     LayoutParams.WRAP_CONTENT);
         layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                               -1);
         if(layoutConfig.screenType == layoutConfig.screenLandscape)
            layoutParams3.topMargin = (int) (2 * density + 0.5f);
         else
            layoutParams3.topMargin = (int) (5 * density + 0.5f);
         layoutParams3.rightMargin = (int) (25 * density + 0.5f);
         numberButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                  activity.getResources().getDimensionPixelSize(R.dimen.dialog_header));
         // Concatenation with "" turns the int id into display text.
         numberButton.setText("" + track.getRootId());
         layout.addView(numberButton,
                        layoutParams3);
         numberButton.setOnClickListener(new OnClickListener()
            {
               @Override
               public final void onClick(View v)
                  {

                  //cycle between values 1 and 2
                  int value = (track.getRootId() == 1 ? 2 :
                               1);
                  // Flips between the two channel values: 1 becomes 2, and any other value,
                  // including 2, becomes 1. The label is then refreshed from the track.
                  track.setId(value);
                  numberButton.setText("" + track.getRootId());
                  }
            });
         }

      //***** Menu Container *****
      LinearLayout container2 = new LinearLayout(this.activity);
      container2.setOrientation(LinearLayout.VERTICAL);
      container2.setId(R.id.trackmenumaincontainerid);
      container2.setPadding(0,
                            0,
                            0,
                            (int) (10 * density));
      RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                                                                  LayoutParams.WRAP_CONTENT);
      // Placed below the title by id, which is why the title was given R.id.trackmenutitleid.
      layoutParams4.addRule(RelativeLayout.BELOW,
                            titleView.getId());
      if(layoutConfig.isSmall)
         layoutParams4.topMargin = 0;
      else
         layoutParams4.topMargin = (int) (25 * density + 0.5f);
      container2.setBackgroundColor(ContextCompat.getColor(activity, R.color.dialog_buttoncontainer_back));
      layout.addView(container2,
                     layoutParams4);

      LinearLayout horizOrientationLayout = new LinearLayout(activity);
      RelativeLayout.LayoutParams layoutParams4b = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                   LayoutParams.WRAP_CONTENT);
      layoutParams4b.addRule(RelativeLayout.CENTER_HORIZONTAL,
                             -1);
      // The cancel row sits below the button grid, which requires container2 to have an id.
      layoutParams4b.addRule(RelativeLayout.BELOW,
                             container2.getId());
      if(layoutConfig.isSmall)
         layoutParams4b.topMargin = 0;
      else
         layoutParams4b.topMargin = (int) (10 * density);
      layout.addView(horizOrientationLayout,
                     layoutParams4b);

      // One LayoutParams is shared by all three rows. It centres each row and sets the gap above
      // it.
      LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                              LayoutParams.WRAP_CONTENT);
      // Fixed 100 dp button width, shared by every action button, with 20 dp on each side.
      LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams((int) (100 * density),
                                                                              LayoutParams.WRAP_CONTENT);
      layoutParams6.weight = 0f;
      layoutParams5.gravity = Gravity.CENTER;
      if(layoutConfig.isSmall)
         layoutParams5.topMargin = (int) (3 * density);
      else
         layoutParams5.topMargin = (int) (10 * density);
      layoutParams6.leftMargin = (int) (20 * density);
      layoutParams6.rightMargin = (int) (20 * density);

      MenuButton[] menuButtons = new MenuButton[6];
      // The index advances twice per pass, so this builds three rows: (0,1), (2,3) and (4,5). The
      // i < 6 check keeps the second add from going past the array if the count were odd.
      for(int i = 0; i < 6; i++)
         {
         LinearLayout horizontalLayout = new LinearLayout(activity);
         horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
         // Each button is inflated fresh from R.layout.button with no parent, then handed to
         // MenuButton, which attaches the listener and sets the label.
         menuButtons[i] = new MenuButton((Button) View.inflate(this.activity,
                                                               R.layout.button,
                                                               null),
                                         actions[i]);
         horizontalLayout.addView(menuButtons[i].button,
                                  layoutParams6);
         i++;
         if(i < 6)
            {
            menuButtons[i] = new MenuButton((Button) View.inflate(this.activity,
                                                                  R.layout.button,
                                                                  null),
                                            actions[i]);
            horizontalLayout.addView(menuButtons[i].button,
                                     layoutParams6);
            }
         container2.addView(horizontalLayout,
                            layoutParams5);
         }

      //***** Cancel Button *****
      LinearLayout container5 = new LinearLayout(activity);
      container5.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                              LayoutParams.WRAP_CONTENT);
      layoutParams8.weight = 0f;
      layoutParams8.gravity = Gravity.CENTER;
      LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                              LayoutParams.WRAP_CONTENT);
      if(layoutConfig.isSmall)
         layoutParams9.topMargin = (int) (3 * density);
      else
         layoutParams9.topMargin = (int) (10 * density);
      if(layoutConfig.isSmall)
         layoutParams9.bottomMargin = (int) (3 * density);
      else
         layoutParams9.bottomMargin = (int) (10 * density);

      Button cancelButton = (Button) View.inflate(this.activity, R.layout.button, null);
      cancelButton.setTextColor(ContextCompat.getColor(this.activity, R.color.dialog_button));
      cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                               18);
      // Overrides the 18 dp size set just above when the screen is small.
      if(layoutConfig.isSmall)
         cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                  14);
      cancelButton.setBackgroundResource(R.drawable.btn_menubasic);
      LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                              LayoutParams.WRAP_CONTENT);
      layoutParams7.gravity = Gravity.CENTER_HORIZONTAL;
      // Setting width after construction replaces WRAP_CONTENT with a fixed 90 dp.
      layoutParams7.width = (int) (90 * density);
      container5.addView(cancelButton,
                         layoutParams7);
      horizOrientationLayout.addView(container5,
                                     layoutParams9);
      cancelButton.setText(R.string.cancelbutton);
      cancelButton.setOnClickListener(new OnClickListener()
         {
            @Override
            public final void onClick(View v)
               {

               // Cancel only deselects the track. It does nothing else here, and any removal of
               // this menu is left to the mix controller.
               TrackMenu.this.mixController.deselectTrack(track);
               }
         });

      }

   /**
    * Deselects first, so the menu is dismissed before the dialog or activity for the action
    * appears. An unknown code is ignored after the deselect.
    */
   final void onClick(int value)
      {

      mixController.deselectTrack(track);
      switch(value)
         {
      case MenuAction.CLEAR:
         confirmClearTrack();
         break;
      case MenuAction.COPY:
         copyTrack();
         break;
      case MenuAction.IMPORT:
         importTrack();
         break;
      case MenuAction.EXPORT:
         exportTrack();
         break;
      case MenuAction.UNDO:
         confirmUndoRedo();
         break;
      case MenuAction.EDIT:
         openEditor();
         break;
      case MenuAction.FXRACK:
         openFxRack();
         break;
         }
      }

   /**
    * Ends early when storage or the session folder cannot be used. checkStorageAndSession has
    * already shown an error in that case.
    */
   final void confirmClearTrack()
      {

      if(!checkStorageAndSession("Could not delete track",
                                 song.recorder,
                                 activity))
         {
         return;
         }

      final OptionDialog dialog = new OptionDialog(activity);
      OptionDialog.ResultListener listener = new OptionDialog.ResultListener()
         {
            @Override
            public final void onResult(int which,
                                       int buttonIndex)
               {

               // Runs the clear only when which equals 0, the value passed as the first argument
               // to showTextRow. Any other result only dismisses the dialog.
               if(which == 0)
                  {
                  // Undo data is saved before anything is deleted, so the clear can be undone. The
                  // argument 2 is passed unchanged to saveUndo.
                  if(song.undoEnabled)
                     track.saveUndo(2);
                  //keep the flag across the clear
                  boolean wasArmed = track.armed2;
                  // The order matters. The track state is reset, then its files are deleted, the
                  // session properties are written, and a new file is prepared. Only after that
                  // are the timer, the engine state and the view refreshed.
                  track.onReset();
                  track.deleteFiles();
                  song.recorder.writeProperties(song,
                                       activity);
                  track.prepareFile();
                  song.updateTimer();
                  song.refreshState();
                  track.notifyView();
                  // onReset clears the armed2 flag, so the value saved above is put back after the
                  // reset.
                  if(wasArmed)
                     track.armed2 = true;
                  activity.onTrackCleared(track);
                  }
               // Dismissed for every result, whether or not the clear ran.
               dialog.dismiss();
               }
         };

      dialog.showTextRow(0,
                         activity.getString(R.string.dialog_confirmcleartrack_title),
                         activity.getString(R.string.dialog_confirmcleartrack_text),
                         activity.getString(R.string.okbutton),
                         null,
                         activity.getString(R.string.cancelbutton),
                         listener);
      dialog.show();
      }

   /**
    * Static so other screens can reuse it. Returns true only when storage is ready and the session
    * directory is writable. Otherwise it shows an error through SessionDialogs, labelled with
    * actionName, and returns false.
    */
   public static boolean checkStorageAndSession(String actionName,
                                                Session songInfo,
                                                android.content.Context context)
      {

      if(!AppSettings.isStorageReady())
         {
         //sd-card/storage is not accessible
         SessionDialogs.reportSessionError(actionName,
                                           "Storage is not accessible. That usually only happens if the phone is connected to a computer or if an sd-card is not available.",
                                           "Storage inaccessible.",
                                           songInfo,
                                           context);
         return false;
         }
      else if(!FileUtils.isWritableDir(songInfo.getSessionDir()))
         {
         // The session folder check runs only after the storage check passes. This uses the
         // detailed report variant, with the same text for message and title.
         SessionDialogs.reportSessionErrorDetails(actionName,
                                                  "Session folder not accessible.",
                                                  "Session folder not accessible.",
                                                  songInfo,
                                                  context);

         return false;
         }
      return true;
      }

   final void copyTrack()
      {

      // The array holds one flag per level, with only this track's level set. A level outside 0 to
      // 3 throws ArrayIndexOutOfBoundsException.
      boolean[] flags = new boolean[4];
      flags[track.getLevel()] = true;
      PasteTrackDialog pasteDlg = new PasteTrackDialog(activity,
                                                       activity.audioEngine.recorder,
                                                       flags);
      pasteDlg.show();

      }

   /**
    * Only passes the track level. The activity handles the export itself.
    */
   final void exportTrack()
      {

      activity.openExport(track.getLevel());
      }

   final void openFxRack()
      {

      activity.mainPanel.showFxRack(track);
      }

   /**
    * Does nothing when a main panel exists and is not idle, so the editor never opens during a
    * busy state.
    */
   final void openEditor()
      {

      int selectedTrack = track.getLevel();
      if(activity.mainPanel == null || activity.mainPanel.isIdle())
         {
         // Current settings are written and committed synchronously before the editor starts, so
         // the new activity reads up-to-date preferences.
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
         SharedPreferences.Editor prefEditor = prefs.edit();
         activity.savePreferences(prefEditor);
         prefEditor.commit();
         Intent intent;
         // The stored "fixedOrientation" string is parsed as an int, and a non-numeric value
         // throws NumberFormatException. A value of 1 opens the landscape editor. The default
         // "999" and every other number open portrait.
         if(Integer.parseInt(prefs.getString("fixedOrientation",
                                             "999")) == 1)
            intent = new Intent(activity,
                                EditActivityLandscape.class);
         else
            intent = new Intent(activity,
                                EditActivityPortrait.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         // The editor receives the track level as "selectedTrack" and is told not to show a resume
         // message.
         intent.putExtra("selectedTrack",
                         selectedTrack);
         intent.putExtra("mustShowResumeMessage",
                         false);
         activity.startActivity(intent);
         }
      }

   /**
    * Chooses undo when canUndo is set and redo otherwise. The redo branch calls
    * redoAction.describe(), so it needs a non-null redoAction.
    */
   final void confirmUndoRedo()
      {

      if(canUndo)
         {
         AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
         // The entry's description fills the format argument of R.string.undo_button, and a "?" is
         // appended to make the confirmation question.
         String text = undoAction.describe();
         alertBuilder.setMessage(activity.getResources().getString(R.string.undo_button,
                                                                   text) + "?");
         alertBuilder.setNegativeButton(R.string.cancelbutton,
                                        new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface icicle,
                                         int which)
                  {

                  icicle.dismiss();
                  }
            });

         alertBuilder.setPositiveButton(R.string.okbutton,
                                        new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface icicle,
                                         int which)
                  {

                  icicle.dismiss();
                  // The undo itself runs as an UndoTask started only after the user confirms. The
                  // Integer array is empty because the task receives its data through the
                  // constructor.
                  if(undoAction != null)
                     new UndoTask(activity,
                                  track,
                                  undoAction).execute(new Integer[0]);
                  }
            });
         alertBuilder.show();
         }
      else
         {
         // Mirrors the undo branch, but uses R.string.redo_button and a RedoTask.
         AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
         String text = redoAction.describe();
         alertBuilder.setMessage(activity.getResources().getString(R.string.redo_button,
                                                                   text) + "?");
         alertBuilder.setNegativeButton(R.string.cancelbutton,
                                        new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface icicle,
                                         int which)
                  {

                  icicle.dismiss();
                  }
            });

         alertBuilder.setPositiveButton(R.string.okbutton,
                                        new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface icicle,
                                         int which)
                  {

                  icicle.dismiss();
                  if(redoAction != null)
                     new RedoTask(activity,
                                  track,
                                  redoAction).execute(new Integer[0]);
                  }
            });
         alertBuilder.show();
         }

      }

   /**
    * Maps indexes 0 to 6 to the actions in the same order as the actions array built in the
    * constructor: clear, copy, import, export, FX rack, edit, undo. No action is mapped to index
    * 7.
    */
   @Override
   public final void onClick(View v)
      {

      for(int i = 0; i < buttons.length; i++)
         {
         if(v == buttons[i])
            {
            // Playback is stopped before every action except index 2, import, and the index chosen
            // by extended, which is 7 when extended and 6 otherwise.
            if(i != 2 && i != (extended == true ? 7 : 6))
               song.requestStop();
            mixController.deselectTrack(track);
            switch(i)
               {
            case 0:
               confirmClearTrack();
               break;
            case 1:
               copyTrack();
               break;
            case 2:
               importTrack();
               break;
            case 3:
               exportTrack();
               break;
            case 4:
               openFxRack();
               break;
            case 5:
               openEditor();
               break;
            case 6:
               confirmUndoRedo();
               break;
            default:
               break;
               }
            }
         }
      }

   /**
    * Rename callback from TextInputDialog. A null name means the dialog was cancelled, and nothing
    * changes.
    */
   @Override
   public final void onResult(String trackName,
                              boolean removeExtension)
      {

      if(trackName != null)
         {
         // The arm button is looked up by the track's level, so armButtons must have an entry at
         // that index.
         final TrackNameTextButton trackNameTextButton = mixController.armButtons[track.getLevel()].nameButton;
         trackNameTextButton.setName(trackName);
         trackNameTextButton.track.renameTrack(trackName,
                                                        true,
                                                        trackNameTextButton.getContext());
         // Invalidation is posted to the button's message queue, so the redraw happens on the UI
         // thread after the rename.
         trackNameTextButton.post(new Runnable()
            {
               public void run()
                  {

                  trackNameTextButton.invalidate();
                  }
            });
         titleView.setText(trackName);
         // Stores the name under "trackname0" followed by level + 1. For example, level 2 gives
         // the key "trackname03".
         if(removeExtension == true)
            {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString("trackname0" + (track.getLevel() + 1),
                                 trackName);
            prefEditor.commit();
            }
         }
      }

   /**
    * Reads the "importOptionOne" preference. The value "1" opens ImportTrackDialog for this track.
    * Anything else, or a failed read, passes the track level to the activity's own import.
    */
   final void importTrack()
      {

      boolean subview = false;
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      // getString throws ClassCastException if the key holds a value that is not a String. The
      // catch leaves subview false, so the activity import is used.
      try
         {
         String importOptionOne = prefs.getString("importOptionOne",
                                                  "0");
         if(importOptionOne.equals("1") == true)
            subview = true;
         }
      catch(Exception e)
         {
         e.printStackTrace();
         }
      if(subview == true)
         {
         ImportTrackDialog importTrackDlg = new ImportTrackDialog(track,
                                                                                       song,
                                                                                       activity);
         importTrackDlg.show();
         }
      else
         activity.importTrack(track.getLevel());
      }

   }
