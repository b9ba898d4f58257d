package com.renvonix.multitracker.playback;

import java.io.File;

/**
 * Describes one backup file created when a {@link Track2} operation
 * (recording, bouncing, deletion, copying, import) needs an undo log.
 */
public final class UndoEntry {

    // --- Public fields ---
    public int operation;           // 0 = recording, 1 = bouncing, etc; -1 if unknown
    public File file;               // Backup file on disk
    public int page;                // Value encoded after "p" in the file name
    public long position;           // Value encoded after "l" in the file name
    public int channel;             // Value encoded after "c" in the file name
    /**
     * Read once here; later changes to the file on disk are not reflected.
     */
    public long fileSize;           // Size on disk at construction

    /**
     * Parse an existing undo backup file into its components.
     * Used by {@link UndoFiles#findUndoFile}.
     *
     * <p>File naming convention:
     * <pre>
     *   {undoPrefix}{type}p{page}c{channel}l{position}
     * </pre>
     *
     * @param undoFile the file on disk
     * @param undoPrefix the prefix string used by
     *                   {@code Track2.getFileName() + "undo1"} etc.
     */
    public UndoEntry(File undoFile, String undoPrefix) {
        file = undoFile;
        String filename = file.getName();

        // A name no longer than the prefix makes substring(0, 1) below throw
        // StringIndexOutOfBoundsException. Non-numeric fields throw NumberFormatException.
        String undoType = filename.substring(undoPrefix.length());
        // "R" = recording, "B" = bouncing etc.
        switch (undoType.substring(0, 1)) {
            case "R": operation = 0; break;
            case "B": operation = 1; break;
            case "D": operation = 2; break;
            case "C": operation = 3; break;
            case "I": operation = 4; break;
            case "O": operation = 5; break;
            default: operation = -1; break;
        }

        // Expect format "{type}p{page}c{channel}l{position}"
        String pageAndChannel =
            filename.substring(undoPrefix.length());
        // With prefix "t1undo1", the name "t1undo1Rp3c2l4096" gives operation 0, page 3, channel 2
        // and position 4096.
        page = Integer.parseInt(pageAndChannel.substring(
            pageAndChannel.indexOf("p") + 1,
            pageAndChannel.indexOf('c')));
        position = Long.parseLong(filename.substring(
            filename.indexOf("l") + 1));
        fileSize = file.length();
        channel = Integer.parseInt(filename.substring(
            filename.indexOf('c', filename.indexOf('p')) + 1,
            filename.indexOf("l")));
    }

    /** Short human-readable label for this op type. */
    public final String describe() {
        switch (operation) {
            case 0: return "recording";
            case 1: return "bouncing to this track";
            case 2: return "delete";
            case 3: return "copying to this track";
            case 4: return "import";
            // Levels 4 and 5 share a label; only the file tag tells them apart.
            case 5: return "import";
            default: return "";
        }
    }
}
