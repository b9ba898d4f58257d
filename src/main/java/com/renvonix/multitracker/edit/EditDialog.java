/*
 * Builds an edit menu of paired buttons, one per edit function, and turns a tap into work on the
 * shared EditSession. Each FunctionButton holds a function code. Its click handler reads the
 * session's track, worker, view and undo store, points the worker's session and screen fields at
 * them, and then starts a background task, opens another dialog or shows a toast. Progress calls
 * go through worker.screen, so task paths assign that field before calling them. The dialog closes
 * after every handled function; only the empty-track refusal leaves it open.
 */
package com.renvonix.multitracker.edit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.ButtonDialog;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.edit.task.ApplyEditTask2;
import com.renvonix.multitracker.edit.task.CutEditTask;
import com.renvonix.multitracker.edit.task.DeleteSegmentTask;
import com.renvonix.multitracker.edit.task.ExportRegionTask;
import com.renvonix.multitracker.edit.task.RecordTakeTask;
import com.renvonix.multitracker.edit.task.ReapplyEditTask;
import com.renvonix.multitracker.edit.task.ResetEditTask;
import com.renvonix.multitracker.edit.task.TrimSegmentTask;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;

public final class EditDialog extends ButtonDialog implements View.OnClickListener {
   EditSession editor;
   /**
    * Order sets the button layout: consecutive ids share a row, so CLEAR and CUT sit together,
    * then COPY and PASTE, and so on, with UNDO alone last.
    */
   private int[]  functionIds = {EditFunction.CLEAR,
                                 EditFunction.CUT,
                                 EditFunction.COPY,
                                 EditFunction.PASTE,
                                 EditFunction.CLIP_COPY,
                                 EditFunction.CLIP_PASTE,
                                 EditFunction.FADE_IN,
                                 EditFunction.FADE_OUT,
                                 EditFunction.NORMALIZE,
                                 EditFunction.AMPLIFY,
                                 EditFunction.RENDER_FX,
                                 EditFunction.TRIM,
                                 EditFunction.UNDO};


   /**
    * Creates every button and its label up front; nothing is added later, so the dialog is ready
    * to show once this returns.
    */
   public EditDialog(EditActivity activity, Session prefs, EditSession editor) {
   super(activity);

   this.prefs  = prefs;
   this.editor = editor;
   LinearLayout ll = (LinearLayout) findViewById(R.id.dialog_main);
   ll.setOrientation(LinearLayout.VERTICAL);
   float	   density = this.activity.getResources().getDisplayMetrics().density;


   // Sized from EditFunction.values(), but indexed into functionIds, so the two arrays must stay
   // the same length or the loop reads past functionIds.
   FunctionButton[] buttons = new FunctionButton[EditFunction.values().length];
   for (int i = 0; i < buttons.length; i++) {
	LinearLayout row = new LinearLayout(this.activity);
	row.setOrientation(LinearLayout.HORIZONTAL);
	// Built with FILL_PARENT width, then both sizes are overwritten with WRAP_CONTENT so the row
	// hugs its buttons and the CENTER_HORIZONTAL gravity can centre it.
	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	rowParams.width     = LinearLayout.LayoutParams.WRAP_CONTENT;
	rowParams.height    = LinearLayout.LayoutParams.WRAP_CONTENT;
	rowParams.topMargin = (int) (density * 10.0F);
	rowParams.gravity   = Gravity.CENTER_HORIZONTAL;
	ll.addView(row, rowParams);

	Button b = (Button) View.inflate(this.activity, R.layout.button, null);
	buttons[i] = new FunctionButton(b, functionIds[i]);
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	row.addView(b, lp);
	// Margins are set on the same params object after addView, and the second button in the row
	// reuses lp, so both buttons get the 5dp side margins.
	lp.leftMargin  = (int) (density * 5.0F);
	lp.rightMargin = (int) (density * 5.0F);
	b.setTextColor(Color.BLACK);
	b.setBackgroundResource(R.drawable.btn_menubasic);
	b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
	if (functionIds[i] == EditFunction.CLIP_COPY) b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9); // fit long label

	// Each pass consumes two ids through this extra increment: 13 ids give rows of 2,2,2,2,2,2 and
	// a last row with one button.
	i++;
	// Guards the odd final id, so the last row holds only UNDO.
	if (i < buttons.length) {
	    Button b2 = (Button) View.inflate(this.activity, R.layout.button, null);
	    buttons[i] = new FunctionButton(b2, functionIds[i]);
	    row.addView(b2, lp);
	    b2.setBackgroundResource(R.drawable.btn_menubasic);
	    b2.setTextColor(Color.BLACK);
	    b2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
	    if (functionIds[i] == EditFunction.CLIP_PASTE) b2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9); // fit long label

	    b2.setVisibility(View.VISIBLE);
	}
   }
   this.setTitleResource(R.string.secondscreen_edit);
   this.addFooterButton(R.string.closebutton);
   }



   @Override
   public final void onFooterButtonClicked(int id) {
	// Any footer id closes the dialog; only one footer button is added.
	this.dismiss();
   }

   final class FunctionButton implements View.OnClickListener {
	Button button;
	int	 function;

	FunctionButton(Button button, int function) {
	    super();

	    this.button = button;
	    this.button.setOnClickListener(this);
	    this.function = function;
	    // A code with no case below keeps the empty label.
	    int label_id = R.string.empty;
	    switch (function) {
	      case EditFunction.CLEAR:	      label_id = R.string.edit_function_clear;		break;
	      case EditFunction.CUT:	      label_id = R.string.edit_function_cut;		break;
	      case EditFunction.COPY:	      label_id = R.string.edit_function_copy;		break;
	      case EditFunction.PASTE:	      label_id = R.string.edit_function_paste;		break;

	      case EditFunction.FADE_IN:      label_id = R.string.edit_function_fadein;	 break;
	      case EditFunction.FADE_OUT:     label_id = R.string.edit_function_fadeout;	 break;
	      case EditFunction.NORMALIZE:    label_id = R.string.edit_function_normalize;     break;
	      case EditFunction.AMPLIFY:      label_id = R.string.edit_function_amplify;       break;
	      case EditFunction.RENDER_FX:    label_id = R.string.edit_function_renderfx;      break;
	      case EditFunction.UNDO:	      label_id = R.string.undotitle;		   break;

	      case EditFunction.CLIP_COPY:    label_id = R.string.edit_function_sessionclipcopy;    break;
	      case EditFunction.CLIP_PASTE:   label_id = R.string.edit_function_sessionclippaste;   break;

	      case EditFunction.TRIM:	      label_id = R.string.edit_function_trim;		    break;

	    }
	    this.button.setText(label_id);
	}

	@Override
	public final void onClick(View v) {
	    int f = function;

	    // The return skips the dismiss at the end, so the dialog stays open. CLIP_PASTE and UNDO
	    // are let through because they work from the clip folder or the edit history rather than
	    // the track's samples.
	    if (editor.track.engine3.getLength() < 1 && f != EditFunction.CLIP_PASTE && f != EditFunction.UNDO) { // nothing to be done
		Toast.makeText(activity, "Track is empty", Toast.LENGTH_SHORT).show();
		return;
	    }

	    // Every break, including the toast-only ones, falls through to dismiss below.
	    switch (f) {

	      case EditFunction.CLEAR:				   {
		ClipEditor worker = editor.worker;
		Track2 track = editor.track;
		EditController view = editor.view;
		int clearFunction = EditSegment.FUNCTION_CLEAR;
		worker.screen = view;
		worker.screen.setProgressMessage(worker.activity.getString(R.string.progress_cutting));
		worker.session = track;
		// The clear is run as a ReapplyEditTask given the FUNCTION_CLEAR code.
		worker.task = new ReapplyEditTask(clearFunction, worker, worker.screen);
		worker.task.execute(new Integer[0]);
		}; break;
	      case EditFunction.CUT:				   {
		ClipEditor worker = editor.worker;
		Track2 track = editor.track;
		EditController view = editor.view;
		// When the undo store's file is missing, its cached samples are dropped before the cut
		// starts.
		if (worker.undoStore.isFileMissing()) {
		    worker.undoStore.samples = null;
		}
		worker.screen = view;
		worker.session = track;
		// The task is created first so it can be handed to the progress view for cancelling, and
		// only then executed.
		worker.task = new CutEditTask(worker, worker.screen);
		worker.screen.showProgressWithCancel(worker.activity.getString(R.string.progress_cutting), worker.task);
		worker.task.execute(new Integer[0]);
		}; break;
	      case EditFunction.COPY:				   {
		ClipEditor worker = editor.worker;
		Track2 track = editor.track;
		EditController view = worker.screen = editor.view;
		worker.screen.setProgressMessage(worker.activity.getString(R.string.progress_copying));
		worker.session = track;
		worker.task = new ResetEditTask(worker, view);
		worker.task.execute(new Integer[0]);
		}; break;
	      case EditFunction.PASTE:				   {
		// The clipped flag marks whether the undo store holds pasteable data; RENDER_FX clears it.
		if (!editor.worker.undoStore.clipped) {
		    Toast.makeText(editor.activity, R.string.clipboard_empty, Toast.LENGTH_SHORT).show();
		    break;
		}
		ClipEditor worker = editor.worker;
		// clipboard channel count differs from the track's
		if (editor.track.getChannels() != worker.undoStore.gain && worker.undoStore.gain > 0) {
		    // On a track with samples the user must confirm the conversion first. E.g. a mono
		    // track with gain 2 shows the dialog, and on confirm previousChannels becomes 1 and
		    // the id is set to 2.
		    if (editor.track.engine3.getLength() != 0L) {
			AlertDialog.Builder builder = new AlertDialog.Builder(editor.activity);
			builder.setTitle(R.string.convert_channels);
			if (editor.track.getChannels() == 1) {
			    builder.setMessage(R.string.cantpaste_selection1);
			} else {
			    builder.setMessage(R.string.cantpaste_selection1);
			}
			// Confirming records the old count, sets the clipboard's count and saves; the break
			// below skips the save at the end, so a cancel leaves the track untouched.
			builder.setPositiveButton(R.string.converbutton, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				editor.track.previousChannels = editor.track.getChannels();
				editor.track.setId(editor.worker.undoStore.gain);
				editor.saveTrack();
			    }
			});
			builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			    }
			});
			builder.show();
			break;
		    }
		    // With a track of length 0 the count is switched without asking and the save below
		    // runs.
		    editor.track.previousChannels = editor.track.getChannels();
		    editor.track.setId(editor.worker.undoStore.gain);
		}
		// Also reached straight away when the counts match or gain is 0 or less.
		editor.saveTrack();
		}; break;

	      case EditFunction.FADE_IN:
		editor.worker.startEdit(editor.track, editor.view, EditSegment.FUNCTION_FADE_IN,0);
		break;
	      case EditFunction.FADE_OUT:
		editor.worker.startEdit(editor.track, editor.view, EditSegment.FUNCTION_FADE_OUT,0);
		break;
	      case EditFunction.NORMALIZE: 				   {

		editor.message = "Checking amplitudes ...";
		editor.showProgressDialog();
		// One AmplitudeTask class serves both NORMALIZE and AMPLIFY: the function code is its only
		// execute parameter.
		editor.amplitudeTask = editor.new AmplitudeTask();
		editor.amplitudeTask.execute(new Integer[]{Integer.valueOf(EditSegment.FUNCTION_NORMALIZE)});

		}; break;
	      case EditFunction.AMPLIFY:				   {

		editor.message = "Checking amplitudes ...";
		editor.showProgressDialog();
		editor.amplitudeTask = editor.new AmplitudeTask();
		editor.amplitudeTask.execute(new Integer[]{Integer.valueOf(EditSegment.FUNCTION_AMPLIFY)});

		}; break;

	      case EditFunction.RENDER_FX:			   {
		// Without an active insert there is nothing to render, so only a toast is shown.
		if (editor.track.countActiveInserts() == 0) {
		    Toast.makeText(editor.activity, "No active fx", Toast.LENGTH_SHORT).show();
		    break;
		}

		// When the engine's mode is 1, playback is toggled and the user is asked to tap again;
		// nothing renders on this tap.
		if (editor.audioEngine.mode == 1) {
		    editor.audioEngine.togglePlayback();
		    Toast.makeText(editor.activity, "Track was still playing,  please press again", Toast.LENGTH_SHORT).show();
		    break;
		}

		ClipEditor worker = editor.worker;
		AudioEngine engine = editor.audioEngine;
		EditController view = editor.view;
		Track2 track = editor.track;
		worker.displayScreen = editor.view;
		worker.session = track;
		worker.screen = view;
		worker.screen.showRenderingProgress();
		// Clearing clipped makes a later PASTE report an empty clipboard.
		worker.undoStore.clipped = false;
		// rendered take goes to <folder>/<track name>_<history size>
		String path = worker.undoStore.clipDir + "/" + worker.session.getFileName() + "_" + worker.session.edits.size();
		// E.g. a clipDir of "clips", a file name "bass" and 3 history entries give "clips/bass_3".
		worker.task = new ExportRegionTask(worker, worker.screen, path, engine);
		worker.task.execute(new Integer[0]);

		}; break;
	      case EditFunction.UNDO: 					   {
		ClipEditor worker = editor.worker;
		Track2 track = editor.track;
		EditController view = editor.view;
		// busy stays true only on paths that start a task. Every path that returns without
		// one sets it back to false.
		worker.busy = true;
		worker.session = track;
		worker.screen = view;
		// A null or empty history skips to the nothing-to-undo toast.
		if (worker.session.edits != null && worker.session.edits.size() > 0) {
		    EditSegment last = worker.session.edits.get(worker.session.edits.size() - 1);
		    // A paste-replace entry is undone even when the worker is not active, because this check
		    // comes before that one.
		    if (last.type == EditSegment.FUNCTION_PASTE_REPLACE) {
			// busy is left true on this path and is not reset in this method.
			worker.undoLast(worker.screen);
			break;
		    }
		    if (!worker.active) {
			worker.busy = false;
			break;
		    }
		    // Reached only when the worker is active.
		    if (last.type == EditSegment.FUNCTION_COPY) {
			worker.screen.setProgressMessage(worker.activity.getString(R.string.undotitle) + " " + EditSegment.functionNames[last.type]);
			// A copy entry is only removed from the list, with no task run. The handler
			// message then updates the view.
			worker.session.edits.remove(last);
			worker.screen.messageHandler.sendEmptyMessage(0);
			worker.busy = false;
			break;
		    }
		    if (last.type == EditSegment.FUNCTION_CUT_ALL) {
			worker.screen.setProgressMessage(worker.activity.getString(R.string.undotitle) + " " + EditSegment.functionNames[last.type]);
			// A CUT_ALL entry is undone with a TrimSegmentTask; unlike the default path, the task
			// is not stored in worker.task.
			new TrimSegmentTask(worker, worker.screen, last).execute(new Integer[0]);
			break;
		    }
		    if (last.type == EditSegment.FUNCTION_TRIM) {
			worker.screen.setProgressMessage(worker.activity.getString(R.string.undotitle) + " " + EditSegment.functionNames[last.type]);
			// A TRIM entry is undone with a DeleteSegmentTask, also not stored in worker.task.
			new DeleteSegmentTask(worker, worker.screen, last).execute(new Integer[0]);
			break;
		    }
		    worker.screen.setProgressMessage(worker.activity.getString(R.string.undotitle) + " " + EditSegment.functionNames[last.type]);
		    // Every other entry type is undone by an ApplyEditTask2 built from that last entry.
		    worker.task = new ApplyEditTask2(worker, worker.screen, last);
		    worker.task.execute(new Integer[0]);
		    break;
		}
		Toast.makeText(worker.activity, R.string.toast_nothingto_undo, Toast.LENGTH_SHORT).show();
		worker.busy = false;
		}; break;

	      case EditFunction.CLIP_COPY:
		editor.startCopy();
		break;

	      case EditFunction.CLIP_PASTE:			  {
		// The clip is looked up in the session clip folder, not in the undo store used by PASTE.
		ClipFiles clip = findLastClip(editor);

		if (clip == null) {
		       Toast.makeText(activity, "No clip found", Toast.LENGTH_SHORT).show();
		       break;
		}

		new PasteClipDialog(activity, editor, clip).show();
		}; break;

	      case EditFunction.TRIM:				   {
		ClipEditor worker = editor.worker;
		Track2 track = editor.track;
		EditController view = editor.view;
		if (worker.undoStore.isFileMissing()) {
		    worker.undoStore.samples = null;
		}
		worker.screen = view;
		worker.session = track;
		// Same flow as CUT: missing-file check, progress with cancel, then execute, but with a
		// RecordTakeTask.
		worker.task = new RecordTakeTask(worker, worker.screen);
		worker.screen.showProgressWithCancel(worker.activity.getString(R.string.progress_trimming), worker.task);
		worker.task.execute(new Integer[0]);
		}; break;

	    }
	    dismiss();
	}
   }

   /**
    * Codes run 1 to 13 without gaps; VALUES lists them in numeric order, which differs from the
    * button order in functionIds.
    */
   public static final class EditFunction {
	public static final int CLEAR = 1;
	public static final int NORMALIZE = 7;
	public static final int AMPLIFY = 8;
	public static final int PASTE = 4;
	public static final int TRIM = 13;
	public static final int COPY = 3;
	public static final int UNDO = 10;
	public static final int CLIP_COPY = 11;
	public static final int CUT = 2;
	public static final int CLIP_PASTE = 12;
	public static final int FADE_IN = 5;
	public static final int FADE_OUT = 6;
	public static final int RENDER_FX = 9;

	private static final int[] VALUES= new int[] { CLEAR,CUT,COPY,PASTE,FADE_IN,FADE_OUT,NORMALIZE,AMPLIFY,RENDER_FX,UNDO,CLIP_COPY,CLIP_PASTE,TRIM };
	public static int[] values() {
		// A copy is returned so callers cannot change VALUES.
		return (int[]) VALUES.clone();
	}
    }


    /**
     * Returns null when the folder cannot be resolved, cannot be listed or holds no files;
     * otherwise a ClipFiles built from every file in it.
     */
    public static ClipFiles findLastClip(EditSession session) {
	Session prefs    = session.audioEngine.recorder;
	String folderPath = prefs.getFolderPath();
	// A null folder path is passed on unchanged to existingFile.
	if (folderPath != null) folderPath = folderPath +  ClipListDialog.sessionClipPrefix;
	File clipdir    = FileUtils.existingFile(folderPath);

	if (clipdir == null) return null;
	// listFiles returns null when the path is not a directory or cannot be read, hence the null
	// check.
	File[] files    = clipdir.listFiles();

	if (files != null && files.length > 0) {
	    // The whole file array is handed over; which clip gets chosen is left to fromFiles.
	    ClipFiles clip = ClipFiles.fromFiles(files);
	    return clip;
	} else return null;
    }



}
