package com.renvonix.multitracker.playback;

import java.io.File;

/**
 * Static helpers for managing undo/redo backup files.
 *
 * They scan the undo directory for files matching a specific track +
 * operation prefix and return {@link UndoEntry} references.
 */
public final class UndoFiles {

    /**
     * Find a backup file matching {@code whichUndo} for this track.
     * Returns null if no matching file exists on disk.
     *
     * <p>{@code whichUndo}: 0 = "undo1", 1 = "redo1",
     * 2 = "undo2", 3 = "redo2".
     */
    public static UndoEntry findUndoFile(int whichUndo, Track2 track) {
        // Values of whichUndo outside 0..3 leave the prefix as the bare track name, so any undo or
        // redo file of the track matches. The first match in listing order wins, and listFiles
        // gives no order.
        File[] files = Track2.getFilesDir(track).listFiles();
        String undoPrefix = track.getFileName();

        if(whichUndo == 0) {
            undoPrefix = undoPrefix + "undo1";
        } else if (whichUndo == 1) {
            undoPrefix = undoPrefix + "redo1";
        } else if (whichUndo == 2) {
            undoPrefix = undoPrefix + "undo2";
        } else if (whichUndo == 3) {
            undoPrefix = undoPrefix + "redo2";
        }

        // listFiles returns null when the undo directory is missing or can't be listed; that case
        // also returns null.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if(files[i].getName().startsWith(undoPrefix)) {
                    File file = files[i];
                    return new UndoEntry(file, undoPrefix);
                }
            }
        }
        return null;
    }

    /** Delete all backup files for this track (both undo and redo chains). */
    public static void deleteUndoFiles(Track2 track) {
        File[] files = Track2.getFilesDir(track).listFiles();
        // "undo" covers both undo1 and undo2 files. Names starting with "_temp" never match, so a
        // backup still being written survives this call.
        String filePrefix = track.fileName + "undo";
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if(files[i].getName().startsWith(filePrefix)) {
                    files[i].delete();
                }
            }
        }
        filePrefix = track.fileName + "redo";
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if(files[i].getName().startsWith(filePrefix)) {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * Append the index and the operation tag to the given name.
     * Returns null for an unknown operation.
     *
     * <p>Tag encoding:
     * <ul>
     *   <li>{@code "R"} — recording</li>
     *   <li>{@code "B"} — bouncing to this track</li>
     *   <li>{@code "D"} — delete</li>
     *   <li>{@code "C"} — copying to this track</li>
     *   <li>{@code "I"} — import (level 4)</li>
     *   <li>{@code "O"} — import (level 5)</li>
     * </ul>
     */
    public static String makeFileName(String name, int level, int id) {
        // For example makeFileName("undo", 0, 1) gives "undo1R". The tag letters must stay in step
        // with the ones UndoEntry parses.
        switch(level) {
        case 0: name = name + id + "R"; break;
        case 1: name = name + id + "B"; break;
        case 2: name = name + id + "D"; break;
        case 3: name = name + id + "C"; break;
        case 4: name = name + id + "I"; break;
        case 5: name = name + id + "O"; break;
        default: return null;
        }
        return name;
    }

    /**
     * File name form of an {@link UndoEntry}.
     *
     * <p>Layout: {@code <undoPrefix>p<page>c<channel>l<position>}
     */
    public static String entryFileName(String prefix, UndoEntry entry) {
        return prefix + "p" + entry.page + "c" + entry.channel
                + "l" + entry.position;
    }

    /**
     * Build a backup file name from explicit components.
     * Same layout as {@link #entryFileName} but takes raw values.
     */
    public static String buildFileName(String undoPrefix, int page,
                                       int channel, long position) {
        // For example buildFileName("xundo1R", 12, 2, 4096) gives "xundo1Rp12c2l4096".
        return undoPrefix + "p" + page + "c" + channel + "l" + position;
    }
}
