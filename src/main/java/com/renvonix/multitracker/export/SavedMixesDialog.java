/*
 * Shows the live mixes saved in the current session's mix folder as a list, and lets the user open
 * or delete them. The constructor reads the folder once into savedMixes and hands that list to
 * MixAdapter; taps and long presses on rows go through the inner listener classes. A tap loads the
 * file through the engine's action handler and calls owner.setLiveMix(2). A long press or a row's
 * options button opens showOptions, whose delete choice hands off to DeleteMixListener or
 * CancelDeleteListener. Deleting edits the same adapter, so the list updates without rereading the
 * folder.
 */
package com.renvonix.multitracker.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.secondscreen.LiveMixController;

import java.io.File;
import java.util.ArrayList;

public final class SavedMixesDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener {
    int selection = 1;
    Context context;
    LiveMixController owner;
    AudioEngine project;
    Session folders;
    ArrayList<File> savedMixes;
    MixAdapter adapter;
    private ListView listView;
    /**
     * Labels for the options menu, filled at the end of the constructor; showOptions treats index
     * 2 as delete, so that label must stay third.
     */
    String[] options;

    public SavedMixesDialog(Context context, LiveMixController controller) {
        super(context, R.style.dialog);
        this.context = context;
        this.owner = controller;
        
        this.project = controller.engine;
        this.folders = this.project.recorder;
        
        // Initialize basic window params
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // -1 is MATCH_PARENT, so by default the dialog spans the screen width.
            params.width = -1;
            params.dimAmount = 0.3f;
            // Orientation 2 is landscape; there the width is cut to the display height, so the
            // dialog is no wider than the screen is tall.
            if ((getContext().getResources().getConfiguration().orientation == 2) != false) {
                params.width = getContext().getResources().getDisplayMetrics().heightPixels;
            }
            getWindow().setAttributes(params);
        }
        setContentView(R.layout.openproject);
        
        TextView titleText = (TextView) findViewById(R.id.title);
        if (titleText != null) {
            titleText.setText("SAVED MIXES");
        }

        // The folder is read only here; files saved later appear only in a newly built dialog.
        this.savedMixes = listMixFiles(this.folders);
        this.adapter = new MixAdapter(getContext(), this.savedMixes);
        
        this.listView = (ListView) findViewById(R.id.savedprojectslistview);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new ItemClickListener());
        this.listView.setOnItemLongClickListener(new ItemLongClickListener());
        
        Button leftButton = (Button) findViewById(R.id.leftbutton);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setText(R.string.cancelbutton);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SavedMixesDialog.this.dismiss();
            }
        });
        
        ((Button) findViewById(R.id.rightbutton)).setVisibility(View.GONE);
        
        this.options = new String[]{getContext().getString(R.string.secondscreen_save), getContext().getString(R.string.dialog_options_rename), getContext().getResources().getString(R.string.dialog_options_delete)};
    }
    
    /**
     * Builds the list of regular files in the session folder's LIVE_MIX_FOLDER, skipping
     * subfolders. A missing, unreadable or empty folder gives an empty list, never null, and only
     * the debug log tells these cases apart. The order is whatever File.listFiles returns, which
     * is not sorted.
     */
    private static ArrayList<File> listMixFiles(Session folders) {
        ArrayList<File> list = new ArrayList<>();

        String folderPath = folders.getSessionDir() + "/" + SaveMixDialog.LIVE_MIX_FOLDER;
        Log.d("J4T", "livemixfolderpath:" + folderPath);
        
        File folder = FileUtils.existingDir(folderPath);
        if (folder != null) {
            File[] files = folder.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isDirectory()) {
                        list.add(files[i]);
                    }
                }
                
            } else {
                Log.d("J4T", "no files");
            }
        } else {
            Log.d("J4T", "couldn'topenfolder");
        }
        return list;
    }
    
    /**
     * Opens a menu of the option labels titled with the file name. The file is captured by the
     * listeners, so the menu and any confirmation act on that file even if the list changes
     * meanwhile.
     */
    public final void showOptions(final File file) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(file.getName());
        dialogBuilder.setItems(this.options, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogIf, int sel) {
                dialogIf.dismiss();
                // Choice 2 (delete) only asks for confirmation. The file is deleted solely by
                // DeleteMixListener on the OK button.
                if (sel == 2) {
                    SavedMixesDialog dialog = SavedMixesDialog.this;
                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(dialog.getContext());
                    String deleteText = dialog.getContext().getString(R.string.dialog_options_delete);
                    confirmBuilder.setTitle(deleteText);
                    confirmBuilder.setMessage(deleteText + " " + file.getName() + " ?");
                    confirmBuilder.setPositiveButton(R.string.okbutton, new DeleteMixListener(dialog, file));
                    confirmBuilder.setNegativeButton(R.string.cancelbutton, new CancelDeleteListener(dialog));
                    confirmBuilder.create();
                    confirmBuilder.show();
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        dialogBuilder.show();
    }
    
    /**
     * Row adapter over the same list handed to ArrayAdapter, so getItem, remove and the mixes
     * field all see one list and positions line up.
     */
    final class MixAdapter extends ArrayAdapter<File> {
        private ArrayList<File> mixes;
        
        public MixAdapter(Context context, ArrayList<File> mixFileNames) {
            super(context, R.layout.row, mixFileNames);
            this.mixes = mixFileNames;
        }
        
        /**
         * Reuses convertView when given and inflates a session_row otherwise. Because rows are
         * recycled, the options listener and the name are set again on every call, so a reused row
         * acts on its current position: a row first drawn at 0 and reused at 5 opens options for
         * item 5.
         */
        public final View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.session_row, parent, false);
            }
            Button optionsButton = (Button) convertView.findViewById(R.id.optionsbutton);
            
            View background = convertView.findViewById(R.id.row_background);
            // Set on each bind so a recycled row gets the same transparent background as a new
            // one.
            background.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SavedMixesDialog.this.showOptions(MixAdapter.this.mixes.get(position));
                }
            });
            
            String mixName = (this.mixes.get(position)).getName();
            if (mixName != null) {
                TextView nameText = (TextView) convertView.findViewById(R.id.nametext);
                if (nameText != null) {
                    nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.dialog_text));
                    nameText.setText(mixName);
                }
            }
            return convertView;
        }
    }
    
    @Override
    public final void onClick(View view) {
    }
    
    @Override
    public final boolean onLongClick(View view) {
        return false;
    }
    
    /**
     * Returns true to consume the long press, so the list does not also report it as a normal tap.
     */
    final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
            File file = SavedMixesDialog.this.adapter.getItem(pos);
            SavedMixesDialog.this.showOptions(file);
            return true;
        }
    }
    
    /**
     * A tap loads the mix through the engine's action handler, calls setLiveMix(2) on the owner
     * and closes the dialog. The toast is reached only when the adapter holds null at that
     * position.
     */
    final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            File mixFile = SavedMixesDialog.this.adapter.getItem(position);
            if (mixFile != null) {
                FileUtils.loadLiveExport(mixFile, SavedMixesDialog.this.project.actionHandler);
                SavedMixesDialog.this.owner.setLiveMix(2);
                SavedMixesDialog.this.dismiss();
                return;
            }
            Toast.makeText(SavedMixesDialog.this.getContext(), "Failed to open live mix", Toast.LENGTH_SHORT).show();
        }
    }
}
