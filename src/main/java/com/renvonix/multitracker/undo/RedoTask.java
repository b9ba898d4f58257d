/*
 * Runs one redo step for a track in a background task, with two restore paths chosen by the
 * entry's operation code. For codes 1 to 4, the current track file is moved aside as an undo file,
 * the entry's file takes its place, and the track id and settings are reloaded. For other codes,
 * the stored bytes are written back into the track file at the entry's page offset, and the file
 * is cut to the entry's position when needed. Redo and undo files are then renamed so later steps
 * find them. Both paths close the track file first and, if nothing throws, reopen it with
 * prepareFile and notify the view. Failures print the stack trace and return 1; success returns 0.
 */
package com.renvonix.multitracker.undo;

import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.UndoEntry;
import com.renvonix.multitracker.playback.UndoFiles;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Perform redo in a background thread
 *
 */
public final class RedoTask extends UndoTask {

    /**
     * The Integer from performUndo becomes the task's background result.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        return performUndo();
    }

    /**
     * progressDialog is inherited from UndoTask and is used right after super, so the parent
     * constructor must have created it.
     */
    public RedoTask(MultiTrackerActivity audioEditor, 
                    Track2 track, UndoEntry undoItem) {
        super(audioEditor, track, undoItem);
        progressDialog.setTitle("Redoing ...");
        progressDialog.show();
    }

    @Override
    protected final Integer performUndo() {
        // Track states are saved and the selected index updated before any file is touched.
        project.saveTrackStates();
        project.updateSelectedIndex();
        // Codes 1 to 4 are restored from a whole-file snapshot; any other code rewrites a region
        // of the file in place.
        boolean copy =  
                undoItem.operation == 1 ||
                undoItem.operation == 2 ||
                undoItem.operation == 3 || 
                undoItem.operation == 4;
        if (!copy) {
            try {
                // close this track's file handles so it can be overwritten/renamed/etc
                track.closeFile();                
                
                // write the stored data back into the track file
                File fPath = 
                        new File(track.getPath());
                File fd = 
                        Track2.getFilesDir(track);
                RandomAccessFile raf = 
                        new RandomAccessFile(fPath, "rw");
                // The byte offset is page × 2 bytes per sample × channels; e.g. page 1000 on a
                // two-channel track seeks to byte 4000.
                raf.seek(undoItem.page * 2 * track.getChannels());
                FileUtils.copyPrefix(RedoTask.this, undoItem.file, raf, 
                   (float) undoItem.file.length());

                // truncate the file if necessary.
                if (undoItem.position < undoItem.page * 2 * track.getChannels() + 
                                        raf.length()) 
                {
                    // Reached when position is below offset plus current length, e.g. offset 4000,
                    // length 10000, position 8000 gives 8000 < 14000, so the file becomes 8000
                    // bytes.
                    raf.setLength(undoItem.position);
                }

                // Closed before the entry file is renamed and before prepareFile reopens the
                // track.
                raf.close();

                // create name for new redo file                
                String name = track.getFileName() + 
                    UndoFiles.makeFileName(
                        "redo", undoItem.operation, 2);
                
                // The redo name is built from the track file name, a "redo" tag with the operation
                // and argument 2, and the entry's details.
                File redoFile = new File(fd, 
                    UndoFiles.entryFileName(name, undoItem));

                // move the entry's file to the redo file
                undoItem.file.renameTo(redoFile);
                
                // restore the previous undo file for this track 
                UndoEntry previousUndoItem = 
                    UndoFiles.findUndoFile(2, track);

                // When an earlier undo entry exists, its file named with argument 2 is renamed
                // back to the argument-1 name, but only if that file exists.
                if (previousUndoItem != null) {
                name = track.getFileName() + 
                    UndoFiles.makeFileName(
                        "undo", previousUndoItem.operation, 1);
               
                String newName =  track.getFileName() + 
                    UndoFiles.makeFileName(
                        "undo", previousUndoItem.operation, 2);
                
                File undoFile = new File(fd, 
                    UndoFiles.entryFileName(name, previousUndoItem));
                File undoFileNew = new File(fd, 
                    UndoFiles.entryFileName(newName, previousUndoItem));
                
                if (undoFileNew.exists())
                    undoFileNew.renameTo(undoFile);
                }
                
                // Reopens the rewritten file before the view is told to refresh.
                track.prepareFile();
                
                track.notifyView();
                
            } catch (Exception err) { err.printStackTrace(); return 1; }            
        } else { 
            return restoreFromSnapshot();
        }
        return 0;
    }
    
    /**
     * Update all the data of this track from an undo snapshot
     */
    private Integer restoreFromSnapshot() {
        try {
            // close the file so the it can be overwritten/checked/etc
            track.closeFile();
            
            String path, name;
            File fPath, fd;
            
            fd = Track2.getFilesDir(track);
            
            // create undo file for current edit
            path = track.basePath + track.getFileName();
            fPath = new File(path);
            
            name = track.getFileName() + 
                UndoFiles.makeFileName(
                    "undo", undoItem.operation, 1);
            
            // fPath.length() is read here, before the rename below, so the undo file name records
            // the current file's length along with the channel count.
            File undoFile = new File(fd, 
                    UndoFiles.buildFileName(
                            name, 0, track.getChannels(), fPath.length()));
            
            fPath.renameTo(undoFile);
                        
            // A new File for the same path is made after the rename; the entry's snapshot file is
            // then moved into the track's place.
            fPath = new File(track.basePath + track.getFileName());
            undoItem.file.renameTo(fPath);
            
            // set the track id stored in the entry
            track.setId(undoItem.channel);
            
            // set track volume, panning, etc
            name = track.getFileName() + "redo_SETTINGS";
            
            // Settings come from the first line of the track's "redo_SETTINGS" file, split into an
            // integer-keyed map and applied to the track with the project.
            HashMap<Integer, String> settings = 
                FileUtils.splitToMap(
                    FileUtils.readFirstLine(new File(fd, name)));
            
            track.applySettings(project, settings);
            
            track.prepareFile();
            
            track.notifyView();

        } catch (Exception err) { err.printStackTrace(); return 1; }
        
        return 0;
    }
}
