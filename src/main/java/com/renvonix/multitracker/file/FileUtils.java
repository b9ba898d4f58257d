/*
 * Static helpers for the app's on-disk data: raw track files of 16-bit samples (two bytes per
 * sample, so sample counts are doubled into byte offsets), plain-text project and live-export
 * files, and directory housekeeping. Track rewrites copy into a temporary file beside the track,
 * delete the track's files, rename the temporary file into place, and then ask the track to
 * prepare its file again. Copies and extractions move data in chunks and report progress or stop
 * through listener and session objects. Text lines are joined and split with the shared static
 * separator, so the project writer and every parser depend on the same value. Most methods print
 * and swallow I/O errors instead of throwing them.
 */
package com.renvonix.multitracker.file;

import android.content.Context;
import android.util.Log;

import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditSession;
import com.renvonix.multitracker.metronome.Metronome;
import com.renvonix.multitracker.playback.ActionHandler;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.AudioSource;
import com.renvonix.multitracker.playback.PanTrack;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static members and cannot be subclassed; no method keeps state between calls except
 * through the shared separator field.
 */
public final class FileUtils
{

    /**
     * Progress callback used by the stream copy and the tree copy; neither caller checks it for
     * cancellation.
     */
    public static interface ProgressListener
    {
        /**
         * In copyChannel the value is the fraction of the source length copied so far (for example
         * 8192 of 32768 bytes gives 0.25); copyTree passes 1 divided by its file count.
         */
        public void onProgress(float progress);
    }

    /**
     * Public and mutable, and shared by saveProject, serializeTrack and every parser here, so
     * changing it changes both what is written and how older files are split. String.split treats
     * it as a regular expression; ";" has no special meaning there, so it matches literally.
     */
    public static String separator = ";";

// ---------------------------------------------------------------- //
// ------------------- common binary file operations -------------- //
// ---------------------------------------------------------------- //

    public static boolean flushSyncAndClose(FileOutputStream stream) {
        // Returns true only when the descriptor sync succeeded; a failed flush or close is printed
        // but does not change the result. A null stream returns false without doing anything. Each
        // of the three steps runs even if an earlier one threw.
        if (stream == null) {
            return false;
        }
        boolean success = false;
        try {
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            stream.getFD().sync();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * transform track byte file in order to insert blank samples at beginning (at offset)
     *
     * @param offsetInSamples offset (nb of samples)
     * @param track           to process
     */
    public static void rewriteWithPadding(int offsetInSamples, Track2 track,
                                          BufferedRandomAccessFile trackRAF) {
        // An empty track file is left untouched, and trackRAF stays open in that case; otherwise
        // it is closed below before the track files are deleted.
        try {
            if (trackRAF.length() > 0)
            {
                // The temporary name is the track file name plus "temp" plus the track level, in
                // the same base directory, so the later rename stays within one directory.
                File overwriteFile = new File(track.basePath + track.getFileName()
                        + "temp" + track.getLevel());     // write to a temp file first

                FileOutputStream fosOverwrite = new FileOutputStream(overwriteFile);
                // write silence at offset
                byte[] silence = new byte[(offsetInSamples * 2)];  // (2 bytes/sample)
                for (int i = 0; i < silence.length; i++) {
                    silence[i] = 0;
                }
                fosOverwrite.write(silence, 0, silence.length);

                // add existing file content
                trackRAF.rewind();
                byte[] data = new byte[2 * 1024];
                int read;
                while ((read = trackRAF.read(data, 0, data.length)) > 0) {
                    fosOverwrite.write(data, 0, read);
                }

                // The temporary file must be fully written and synced before the original is
                // deleted; otherwise a failure after deletion could leave only a partial copy.
                flushSyncAndClose(fosOverwrite);
                trackRAF.close();

                // replace the track file
                track.deleteFiles();
                // moveFile first creates an empty target if it is missing, then renames; the track
                // is re-prepared only after the new data is in place.
                FileUtils.moveFile(overwriteFile, new File(track.basePath + track.getFileName()));

                // init the file
                track.prepareFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * similar to method above : keeps only the content beginning at offset
     */
    public static void rewriteFromReader(int offsetInSamples, Track2 track, BufferedRandomAccessFile trackRAF) {
        try {
            // Same temporary-file naming as rewriteWithPadding, so both methods work on the same
            // temporary path for a given track and level.
            File overwriteFile = new File(track.basePath + track.getFileName() + "temp"
                    + track.getLevel());     // write to a temp file first
            FileOutputStream fosOverwrite = new FileOutputStream(overwriteFile);
            // add existing file content
            trackRAF.seekTo(offsetInSamples * 2);
            byte[] data = new byte[2 * 1024];
            int read;
            while ((read = trackRAF.read(data, 0, data.length)) > 0) {
                fosOverwrite.write(data, 0, read);
            }

            flushSyncAndClose(fosOverwrite);
            fosOverwrite.flush();
            fosOverwrite.close();

            // replace the track file
            track.deleteFiles();
            FileUtils.moveFile(overwriteFile, new File(track.basePath + track.getFileName()));

            // init the file
            track.prepareFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies from playbackPositionPreCrop to the end of 'from' into 'to'. Only 'from' is closed
     * here; 'to' stays open and owned by the caller. An empty 'from' copies nothing and is not
     * closed.
     */
    public static void shiftData(RandomAccessFile from, RandomAccessFile to, int offsetInSamples, long playbackPositionPreCrop) {
        try {
            if (from.length() > 0) {
                from.seek(playbackPositionPreCrop);
                int read = 0;
                // A negative offset moves the write position later by its size in bytes: offset
                // -50 with position 1000 writes into 'to' from byte 1100. A zero or positive
                // offset writes at the same position it reads from.
                if (offsetInSamples < 0) {
                    // if offset negative, write further ahead
                    to.seek(playbackPositionPreCrop - (offsetInSamples * 2));
                } else {
                    to.seek(playbackPositionPreCrop); //not advanced in this case
                }
                byte[] buffer = new byte[2 * 1024];
                while ((read = from.read(buffer, 0, buffer.length)) > 0) {
                    to.write(buffer, 0, read);
                }

                from.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




// --------------------------------------------------------------------------- //
// ------------------------- file stuff (helpers) ---------------------------- //
// --------------------------------------------------------------------------- //

    public static boolean moveFile(File source, File target)
    {
        try {
            // An empty target is created before the rename; if the source is then missing or a
            // directory, that empty file is left behind and false is returned.
            if (!target.exists()) target.createNewFile();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        if (source.exists() && ! source.isDirectory()) {
            // File.renameTo returns false rather than throwing on failure, for example when the
            // paths are on different file systems.
            return source.renameTo(target);
        }
        return false;
    }

    /**
     * Returns the directory when it already is, or after mkdirs becomes, an existing writable
     * directory. In every other case, including an exception, it shows the folder error dialog
     * through the given context and returns null.
     */
    public static File ensureWritableDir(Context context, String path)
    {
        try {
                File dir = new File(path);
                if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
                    return dir;
                }
                dir.mkdirs();
                if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
                    return dir;
                }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // error occured:
        Dialogs.showFolderError(context);
        return null;
    }

    /**
     * A null path here is not checked; new File rejects a null String with a NullPointerException.
     */
    public static boolean dirExists(String path)
    {
        File dir = new File(path);
        return dir.exists() && dir.isDirectory();
    }
    /**
     * Null gives false; the path must exist, be a directory and be writable.
     */
    public static boolean isWritableDir(String path)
    {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.isDirectory() && file.canWrite();
    }
    /**
     * @param path
     * @return true if path points to an existing file that is writable
     */
    public static boolean isWritable(String path)
    {
        // File.canWrite also holds for directories, so a writable existing directory returns true
        // as well.
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.canWrite();
    }

    /**
     * @param dir
     * @return true if dir is a directory and exists
     */

    public static boolean isExistingDir(File dir)
    {
        // Null-safe version of the same existence and directory check on a File.
        return dir != null && dir.exists() && dir.isDirectory();
    }

    /**
     * @param path absolute path
     * @return true if the directory exists or was created
     */
    public static boolean makeDirs(String path)
    {
        // Returns false when the path exists as a regular file, when mkdirs fails, or on an
        // exception.
        try {
            File dir = new File(path);
            if (dir.exists() && dir.isDirectory())
                return true;
            else if (dir.mkdirs())
                return dir.exists();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false without renaming when the old path is missing or is not a directory.
     */
    public static boolean renameDirectory (String oldPath, String newPath) {

        File oldDirectory = new File(oldPath);
        if (oldDirectory.exists() && oldDirectory.isDirectory()) {
            return oldDirectory.renameTo(new File(newPath));

        }
        return false;
    }

    /**
     * An existing file is returned as is, without truncating it. createNewFile throws an
     * IOException when the parent directory does not exist.
     */
    public static File createFileIn(String directory, String filename) throws IOException
    {
        File muteFile = new File(directory, filename);
        if (! muteFile.exists()) {
            muteFile.createNewFile();
        }
        return muteFile;
    }

    /**
     * A null name returns null before any file system access; otherwise behaves like createFileIn
     * with a full path.
     */
    public static File createFile(String filename) throws IOException
    {
        if (filename == null) {
            return null;
        }
        File muteFile = new File(filename);
        if (! muteFile.exists()) {
            muteFile.createNewFile();
        }
        return muteFile;
    }

    /**
     * Writes the samples as bytes in chunks of at most 64 samples; FileOutputStream truncates any
     * existing content first. Errors are printed, not thrown.
     */
    public static void writeShorts(String directory, String filename, short[] data)
    {
        try {
            File file = createFileIn(directory, filename);

            FileOutputStream fos = new FileOutputStream(file);
            int offset = 0;
            // With 150 samples the chunks are 64, 64 and 22: after the second chunk offset is 128
            // and 128 + 64 reaches 150, so length becomes 22. An empty array skips the loop and
            // leaves an empty file.
            int length = Math.min(64, data.length); // samples per chunk
            while (offset < data.length) {
                // A new buffer of exactly length*2 bytes per chunk, so the final shorter chunk
                // writes only its own bytes.
                byte[] buffer = new byte[length*2];
                fos.write(SampleConverter.shortToBytesRange(data, buffer, offset, offset + length), 0, buffer.length);
                offset += length;
                if (offset + length >= data.length) {
                    length = data.length - offset;
                }
            }
            FileUtils.flushSyncAndClose(fos);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an empty or missing file, since File.length() is 0 for a missing path; on a
     * read error the partly filled array is returned.
     */
    public static short[] readShorts(String directory, String filename)
    {
        short[] shortSamples = null;
        try {
            File file = FileUtils.toFile(directory + "/" + filename);
            if (file == null || file.length() == 0) return null;
            FileInputStream audioStream = new FileInputStream(file);
            int offset = 0;
            // One short per two bytes; a 300-byte file gives 150 samples.
            int size = (int)file.length() / 2;
            shortSamples = new short[size];

            int length = 64 ;
            // The read buffer is 64 bytes, or the whole file size in bytes when that is smaller.
            length = length > shortSamples.length*2 ?
                    shortSamples.length*2 : length;
            byte[] bit16Bytes = new byte[length];

            int read;
            while ((read = audioStream.read(bit16Bytes)) != -1)
            {
                if (read > 0) {
                    // Only the bytes actually read are converted, so a short final read fills just
                    // the matching tail of the array.
                    short[] chunk = SampleConverter.bytesToShortNew(bit16Bytes, read);
                    System.arraycopy(chunk, 0, shortSamples, offset, chunk.length);
                    offset += chunk.length;
                }
            }

            audioStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return shortSamples;
    }

// ------------------- file operations ---------------------------- //

    public static boolean copyFile(File source, File target, ProgressListener progressListener)
    {
        // Stream-based copy with progress; returns false when either file cannot be opened or an
        // I/O error occurs.
        return FileUtils.copyStream(source, target, progressListener);
    }
    /**
     * cancellable
     *
     * @param source file
     * @param target  file
     * @param editSession holding stop flag
     * @return true unless an error occurred
     */
    public static boolean copyFileCancellable(File source, File target, EditSession editSession) throws IOException
    {
        // The channels are closed on both paths; an exception while closing them in the catch
        // block is thrown to the caller.
        FileChannel in = null, out = null;
        try {
            in = new FileInputStream(source).getChannel();
            out = new FileOutputStream(target).getChannel();
            long size = source.length();
            long offset = 0;
            do {
                // transferFrom writes at the given target position and reads from the input
                // channel's current position, and may move fewer bytes than asked, so the loop
                // keeps going until size bytes are copied.
                offset += out.transferFrom(in, offset, (size - offset));
            } while ((offset < size) && ! editSession.stopRequested) ;

            if (in != null) in.close();
            out.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) in.close();
            if (out != null) out.close();

            return false;
        }
    }

    /**
     * Same loop as copyFileCancellable without a stop flag; an existing target is truncated by
     * FileOutputStream before copying.
     */
    public static boolean copyFileChannel(File source, File target) throws IOException
    {
        FileChannel in = null, out = null;
        try {
            in = new FileInputStream(source).getChannel();
            out = new FileOutputStream(target).getChannel();
            long size = source.length();
            long offset = 0;
            do {
                offset += out.transferFrom(in, offset, (size - offset));
            } while (offset < size);

            if (in != null) in.close();
            out.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) in.close();
            if (out != null) out.close();

            return false;
        }
    }

    /**
     * Copies through channels so progress can be reported per buffer; the output is synced and
     * closed through flushSyncAndClose, the input channel closed directly.
     */
    private static boolean copyStream(File source, File target, ProgressListener progressListener)
    {
        try {
            FileInputStream in = new FileInputStream(source);
            FileOutputStream out = new FileOutputStream(target);
            ReadableByteChannel inChannel = Channels.newChannel(in);
            WritableByteChannel outChannel = Channels.newChannel(out);
            FileUtils.copyChannel(inChannel, outChannel, progressListener, source.length());
            inChannel.close();
            FileUtils.flushSyncAndClose(out);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void copyChannel(ReadableByteChannel inChannel, WritableByteChannel outChannel,
                                    ProgressListener progressListener, long total) throws IOException
    {
        // A 16 KiB direct buffer is reused for every read.
        ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
        ByteOrder byteOrder = null;
        buffer.order(byteOrder);
        float progress = 0;
        int read;
        while ((read = inChannel.read(buffer)) != -1)
        {
            // flip makes the bytes just read available to write; compact then keeps any bytes the
            // write did not take and readies the buffer for the next read.
            buffer.flip();
            outChannel.write(buffer);
            buffer.compact();  // In case of partial write
            if (progressListener != null) {
                // Progress adds the bytes read, not the bytes written, and divides by total, the
                // source length given by copyStream.
                progress += (float) read;
                progressListener.onProgress(progress / (float) total );
            }
        }
        // After end of input, bytes still held by compact are written out until none remain.
        buffer.flip();
        while (buffer.hasRemaining())
        {
            outChannel.write(buffer);
        }
    }





// -------------------------------------------------------------------------------- //
// ----------------- header / settings file (text)  ------------------------------- //
// -------------------------------------------------------------------------------- //

    public static String readTextFile(String path)
    {
        // Returns "" when the file is missing (FileNotFoundException is ignored) or is at most one
        // byte long. Every line, including the last, is followed by "\n", so "a" and "a\n" both
        // come back as "a\n".
        String returnString = "";
        FileReader fr = null;
        BufferedReader textFileReader = null;
        File returnFile = new File(path);
        // read the file
        try {
            fr = new FileReader(path);
            textFileReader = new BufferedReader(fr);
            // String that holds current file line
            String line;
            if (returnFile.exists() && returnFile.length() > 1) {
                while ((line = textFileReader.readLine()) != null) {
                    returnString = returnString + line + "\n";
                }
                fr.close();
            }
        } catch (FileNotFoundException e1)
        {
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return returnString;
    }

    /*  writes the text, then has the file scanned */
    public static void writeTextAndScan(String text, String filename, Context sourceView)
    {
        // A null file name returns before anything is written. The media scan runs only after the
        // text has been written.
        try {
            File file = FileUtils.createFile(filename);
            if (file == null) return;
            writeStringToFile(text, file);
            SessionCreator.scanMediaFile(file, sourceView);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as writeTextAndScan without the media scan.
     */
    public static void writeText(String text, String filename)
    {
        try {
            File file = FileUtils.createFile(filename);
            if (file == null) return;
            writeStringToFile(text, file);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * FileOutputStream truncates the file; the text is written through a writer on the stream's
     * descriptor. The finally block runs flushSyncAndClose in every case, including after a write
     * error.
     */
    public static void writeStringToFile(String text, File file)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            FileWriter myFileWriter = new FileWriter(fos.getFD());
            BufferedWriter myOutWriter = new BufferedWriter(myFileWriter);
            myOutWriter.write(text);
            myOutWriter.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        } finally
        {
            FileUtils.flushSyncAndClose(fos);
        }
    }

    /**
     * Creates the file when missing and writes the text; unlike writeStringToFile, it does not
     * sync the descriptor.
     */
    public static void writeStringToPath(String text, String filename)
    {
        try
        {
            File file = FileUtils.createFile(filename);
            if (file == null) return;
            try {
                FileOutputStream fos = new FileOutputStream(file);
                FileWriter myFileWriter = new FileWriter(fos.getFD());
                BufferedWriter myOutWriter = new BufferedWriter(myFileWriter);
                myOutWriter.write(text);
                myOutWriter.close();
            }
            catch(Exception e)   {
                e.printStackTrace();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Exceptions are not caught here; they reach the caller after the finally block has tried to
     * sync and close the stream.
     */
    public static void saveLiveExport(File file, ActionHandler actionHandler) throws IOException
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(file);
            FileWriter myFileWriter = new FileWriter(fos.getFD());
            BufferedWriter myOutWriter = new BufferedWriter(myFileWriter);
            // Layout: a track1 header line, then that track's initial and saved actions. Tracks 2
            // to 4 each follow with their header line and their actions. loadLiveExport
            // depends on these header names.
            myOutWriter.write("" + "track1" + "\n");
            ActionHandler.writeActions(actionHandler.initialTrack1, myOutWriter);
            ActionHandler.writeActions(actionHandler.track1SavedActions, myOutWriter);
            myOutWriter.write("" + "track2" + "\n");
            ActionHandler.writeActions(actionHandler.initialTrack2, myOutWriter);
            ActionHandler.writeActions(actionHandler.track2SavedActions, myOutWriter);
            myOutWriter.write("" + "track3" + "\n");
            ActionHandler.writeActions(actionHandler.initialTrack3, myOutWriter);
            ActionHandler.writeActions(actionHandler.track3SavedActions, myOutWriter);
            myOutWriter.write("" + "track4" + "\n");
            ActionHandler.writeActions(actionHandler.initialTrack4, myOutWriter);
            ActionHandler.writeActions(actionHandler.track4SavedActions, myOutWriter);
            // The handler's file name is updated as soon as the sections are written, before the
            // writer is closed.
            actionHandler.fileName = file.getName();
            myOutWriter.close();
        }
        finally
        {
            FileUtils.flushSyncAndClose(fos);
        }
    }

    /**
     * A missing file returns without touching the handler's lists.
     */
    public static void loadLiveExport(File actionFile, ActionHandler ua)
    {
        if (!actionFile.exists()) {
            return;
        }

        try {
            FileReader fr = new FileReader(actionFile);
            BufferedReader actionReader = new BufferedReader(fr);

            // Consumes the first header line, which saveLiveExport writes as "track1"; it is only
            // logged.
            String line = actionReader.readLine();
            Log.d("J4T", "UIACTIOnHandler.loadLiveExport0,line:"+line);

            // All eight lists are replaced with new empty lists before loading, so nothing from an
            // earlier load remains.
            ua.initialTrack1 = new ArrayList<>();
            ua.initialTrack2 = new ArrayList<>();
            ua.initialTrack3 = new ArrayList<>();
            ua.initialTrack4 = new ArrayList<>();
            ua.track1SavedActions = new ArrayList<>();
            ua.track2SavedActions = new ArrayList<>();
            ua.track3SavedActions = new ArrayList<>();
            ua.track4SavedActions = new ArrayList<>();

            // Each call receives the header that saveLiveExport writes right after that track's
            // section, so track 1 gets "track2", and so on; the last call gets a name the writer
            // never writes.
            ActionHandler.loadActions("track2", ua.initialTrack1, ua.track1SavedActions, actionReader);
            ActionHandler.loadActions("track3", ua.initialTrack2, ua.track2SavedActions, actionReader);
            ActionHandler.loadActions("track4", ua.initialTrack3, ua.track3SavedActions, actionReader);
            ActionHandler.loadActions("xxxxx", ua.initialTrack4, ua.track4SavedActions, actionReader);
            ua.fileName = actionFile.getName();

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
// -------------------------------------------------------------------------------- //
// --------------------------- Project settings stuff --------------------------- //
// -------------------------------------------------------------------------------- //


    public static void loadProjectSettings(AudioEngine audioEngine, int sampleRate, String line)
    {
        // Reads a project header line of the form
        // "P;sampleRate;flag;loopStart;loopEnd;tempo;timeSig;metronome;beats". The sampleRate
        // argument is the fallback when the line has no field 1.
        if (line == null) {
            return;
        }
        String[] array = line.split(separator);
        // Defaults used when the line is shorter: tempo 120, the metronome's count as time
        // signature, flag off, metronome on, zero beats.
        int tempo = 120;
        int timeSig = Metronome.count;

        boolean recording = false;

        boolean metronomeOn = true;
        int metronome_beats = 0;
        try {
            // A field that is not an integer ends the loop at that point; fields parsed before it
            // keep their values and the rest keep the defaults, and the engine is still updated
            // below.
            for (int i = 0; i < array.length; i++)
            {
                if (i == 0) {  // index 0 holds the "P" marker
                }
                else if (i == 1) sampleRate = Integer.parseInt(array[i]);
                else if (i == 2) recording = (Integer.parseInt(array[i]) != 0);
                else if (i == 3) audioEngine.loopStart = Integer.parseInt(array[i]);
                else if (i == 4)  audioEngine.loopEnd = Integer.parseInt(array[i]);
                else if (i == 5)  tempo = Integer.parseInt(array[i]);      // bpm
                else if (i == 6)  timeSig = Integer.parseInt(array[i]);
                else if (i == 7)  metronomeOn = (1 == Integer.parseInt(array[i]));
                else if (i == 8)  metronome_beats = Integer.parseInt(array[i]);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs even after a parse error. Field 2 is passed as the first setLooping argument,
        // nonzero meaning true.
        audioEngine.setLooping(recording, true);
        audioEngine.setMetronomeSettings(tempo, timeSig, metronomeOn, metronome_beats);

        audioEngine.sampleRate = sampleRate;

    }

    /**
     * Returns true once field 1 parses as an integer: "P;44100" gives true, "P;abc" or a line with
     * one field gives false.
     */
    public static boolean parseHeaderFlag(String line)
    {
        if (line == null) {
            return false;
        }
        String[] array = line.split(separator);
        boolean isProject = false;
        try {
            for (int i = 0; i < array.length; i++)
            {
                if (i == 0) {  // index 0 is not checked
                }
                else if (i == 1) {
                    Integer.parseInt(array[i]);
                    isProject = true;
                }
                else if (i == 2)  Integer.parseInt(array[i]);
                else if (i == 3) Integer.parseInt(array[i]);
                else if (i == 4) Integer.parseInt(array[i]);
                else if (i == 5) Integer.parseInt(array[i]);
                else if (i == 6) Integer.parseInt(array[i]);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return isProject;
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String readFirstLine(File file)
    {
        if (!file.exists()) {
            return null;
        }
        try {
            FileReader fr = new FileReader(file);
            BufferedReader in = new BufferedReader(fr);
            return in.readLine();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the integer in field 1 when field 0 of the first line is exactly "P": "P;8;0" gives
     * 8. Any other first field, a bad number, a short file or a missing file gives 0.
     */
    public static int readTrackCount(String path)
    {
        int result = 0;
        File returnFile = new File(path);

        FileReader fr = null;
        BufferedReader temp = null;
        try {
            fr = new FileReader(path);
            temp = new BufferedReader(fr);

            // Files of at most one byte are not parsed and give 0.
            if (returnFile.exists() && returnFile.length() > 1)
            {
                try
                {
                    boolean isProject = false;
                    String line = temp.readLine();
                    String[] array = line.split(separator);
                    for (int i = 0; i < array.length; i++)
                    {
                        if (i == 0)
                        {
                            isProject = array[i].equals("P");
                        } else if (i == 1 && isProject)
                        {
                            result = Integer.parseInt(array[i]);
                        }
                    }
                } catch (Exception e)
                {
                }
            }
            fr.close();
        }
        catch (IOException e) { }

        return result;
    }


    /**
     * Save Project to file
     */
    public static boolean saveProject(AudioEngine audioEngine,File file, Context sourceView)
    {
        // Returns false when the file cannot be created or opened, or when writing fails;
        // otherwise true after the write and the media scan.
        try
        {
            if (! file.exists()) file.createNewFile();
            if (! file.exists()) return false;

            FileOutputStream fosProj = new FileOutputStream(file);

            FileWriter myFileWriter = new FileWriter(fosProj.getFD());
            BufferedWriter myOutWriter = new BufferedWriter(myFileWriter);

            // The whole file is built as one string in memory and written at once.
            String line = "";
            try {
                try {
                    // Header line: "P", sample rate, 1 or 0 for the playing flag, loop start and
                    // loop end, then whatever the metronome appends with the same separator.
                    line += "P";
                    line += separator + audioEngine.settings.sampleRate;
                    line += separator + (audioEngine.playing == true ? 1 : 0);
                    line += separator + audioEngine.loopStart;
                    line += separator + audioEngine.loopEnd;
                    line += audioEngine.metronome.serialize(separator);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                line += "\r\n";

                // One line per track, each ending in "\r\n"; a track that fails to serialize
                // leaves an empty line so later tracks keep their line order.
                for (Track2 t : audioEngine.tracks)
                {
                    try {
                        line += serializeTrack(t, separator);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    line += "\r\n";
                }
                myOutWriter.write(line);
                myOutWriter.close();

                SessionCreator.scanMediaFile(file, sourceView);
            } catch (IOException e)
            {
                e.printStackTrace();
                return false;
            } finally
            {
                // once the file is opened, the stream is always closed
                FileUtils.flushSyncAndClose(fosProj);
            }
            return true;
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     *
     * fields joined by the given separator
     * @return
     */
    public static String serializeTrack(Track2 track, String separator)
    {
        // Fields joined by the separator: root id, looping as 1 or 0, start and end position, a
        // two-character bypassed/frozen flag, armed flag, level, pan, name, then one field per
        // non-null insert.
        String text = "" + track.getRootId();
        text += separator + (track.isLooping() ? 1 : 0);
        text += separator + track.getStartPosition();
        text += separator + track.getEndPosition();
        // Both flags share one field: bypassed but not frozen gives "10".
        text += separator + (track.bypassed ? "1" : "0") + (track.frozen ? "1" : "0");
        text += separator + (track.armed2 ? "1" : "0");
        AudioSource trackLevel = track.getLevelControl();
        // 50 is written when the track has no level control or no fader.
        text += separator + (trackLevel != null ? trackLevel.getValue(0) : 50);
        PanTrack trackPan = track.getFader();
        text += separator + (trackPan != null ? trackPan.getValue(0) : 50);
        // The stored track name wins; the display name is written only when it is null.
        if (track.trackName != null) {
            text += separator + track.trackName;
        } else {
            text += separator + track.getDisplayName();
        }
        if (track.inserts != null) for (int i = 0; i < track.inserts.length; i++) {
            if (track.inserts[i] != null)
                text += separator + track.inserts[i].serialize("_");
        }
        return text;
    }

// ---------------------------------------------------------------- //
// ------------------------ line helpers -------------------------- //
// ---------------------------------------------------------------- //

    public static ArrayList<String> readLines(File file)
    {
        // Never null: a missing file gives an empty list, and a read error returns the lines read
        // before it.
        ArrayList<String> result = new ArrayList<String>();
        try {
            FileReader fr = new FileReader(file);
            BufferedReader in = new BufferedReader(fr);
            String line;
            while ((line = in.readLine()) != null) {
                result.add(line);
            }
        } catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps each field index to its text; a null line gives an empty map. String.split drops
     * trailing empty fields, so "a;;b;;" gives 0 "a", 1 "", 2 "b".
     */
    public static HashMap<Integer, String> splitToMap(String line)
    {
        HashMap<Integer, String> result = new HashMap<Integer, String>();
        if (line == null) {
            return result;
        }
        String[] array = line.split(separator);
        for (int i = 0; i < array.length; i++)
        {
            try {
                result.put(i, array[i]);
            } catch (NumberFormatException nfe)
            {
                nfe.printStackTrace();
            } catch (IndexOutOfBoundsException ioobe)
            {
                ioobe.printStackTrace();
            }
        }
        return result;
    }

    /**
     * reads the first value of up to four lines, skipping a leading project ("P") line
     *
     * @param fileName
     * @return the values, or null if the file does not exist
     */
    public static int[] readIntHeader(String fileName)
    {
        // Returns null only when the file is missing; in other cases a four-element array whose
        // unfilled entries stay 0.
        FileReader fr = null;
        BufferedReader temp = null;
        File returnFile = new File(fileName);
        // read the file
        if (! returnFile.exists()) return null;
        int[] result = new int[4];
        try
        {
            fr = new FileReader(fileName);
            temp = new BufferedReader(fr);
            String tempLine;

            // Files of at most one byte return all zeros.
            if (returnFile.exists() && returnFile.length() > 1) {
                int i = 0;
                int skipLines = 0;
                int count = 0;
                while ((tempLine = temp.readLine()) != null) {
                    // Only the very first line is tested for a "P" first field; when found, it is
                    // skipped and the next lines fill the array.
                    if (i == 0 && (tempLine.split(separator)[0]).equals("P")) {
                        skipLines = 1;
                    }
                    if (i < skipLines) {
                        i++;
                        continue;
                    }
                    String[] chopChullLine = tempLine.split(separator);
                    // A first field that is not an integer throws a NumberFormatException, which
                    // the IOException handlers do not catch, so it reaches the caller.
                    result[count] = Integer.valueOf(chopChullLine[0]);
                    count++;
                    // Stops after four values, so any further lines are not read.
                    if (count > 3) break;
                    i++;
                }
                fr.close();
            }
        } catch (FileNotFoundException e1) { e1.printStackTrace(); }
        catch (IOException ex)          { ex.printStackTrace(); }
        return result;
    }

// ---------------------------------------------------------------- //
// ---------------------- helper methods ---------------------------- //
// ---------------------------------------------------------------- //

    /**
     * copy the contents of 'from' to 'to'
     *
     * @param from
     * @param to
     * @param progressListener
     * @param totalFiles
     */
    public static boolean copyTree(File from, File to, ProgressListener progressListener, int totalFiles)
    {
        // A file is copied with copyFileChannel and reports 1/totalFiles once; a directory copies
        // each child into 'to' through copyRecursive, reports no progress and returns true.
        boolean transferFinished = true;
            if (from.isDirectory()) {
                String[] files = from.list();
                for (String file : files) {
                    File srcFile = new File(from, file);
                    File destFile = new File(to, file);
                    copyRecursive(srcFile, destFile);
                }
            } else {
                try {

                    transferFinished = copyFileChannel(from, to);
                    progressListener.onProgress(1 / (float)totalFiles);
                } catch (Exception e) {
                    e.printStackTrace();
                    transferFinished = false;
                }
            }
        return transferFinished;
    }

    /**
     * Creates missing destination directories for subdirectories; each file is copied with
     * copyFileChannel, and an error on one file is printed while the others still copy.
     */
    private static void copyRecursive(File src, File dest)
    {
        if (src.isDirectory()) {
            if (!dest.exists())
                dest.mkdirs();
            for (String file : src.list()) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyRecursive(srcFile, destFile);
            }
        } else {
            try {

                copyFileChannel(src, dest);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delete contents of the specified folder.
     *
     * @param dir The directory whose contents should be deleted.
     *            If this is null, the this is a no-op
     */
    public static void deleteContents(File dir) {
        // Null or missing directories are a no-op; subdirectories are removed through
        // deleteRecursive, files directly, and failed deletes are ignored.
        if ((dir != null) && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteRecursive(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Recursively delete the specified directory tree.
     *
     * @param dir The directory to delete.
     */
    public static void deleteRecursive(File dir) {
        // The contents are removed first because File.delete does not remove a non-empty
        // directory.
        deleteContents(dir);
        dir.delete();
    }

    /**
     * delete the file at this path
     */
    public static boolean deletePath(String fileName)
    {
        // Same as deleteFile for a path string.
        File tempFile = new File(fileName);
        return deleteFile(tempFile);
    }

    /**
     * delete the file at this path
     */
    public static boolean deleteFile(File tempFile)
    {
        // A null file counts as deleted. The file is first renamed with a "_deleted" suffix and
        // that name is deleted; if the rename fails, the original path is deleted directly.
        if (tempFile == null) {
            return true;
        }
        File toBeDeleted = new File(tempFile.getAbsolutePath() + "_deleted");
        if (tempFile.renameTo(toBeDeleted)) {
            return toBeDeleted.delete();
        } else {
            return tempFile.delete();
        }
    }

    /**
     * Null is ignored; close errors are printed, not thrown.
     */
    public static void closeQuietly(RandomAccessFile randomAccessFile)
    {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close(); //close File
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Syncs the descriptor before closing; a failed sync still lets the close run.
     */
    public static void syncAndClose(RandomAccessFile randomAccessFile)
    {
        if (randomAccessFile != null) {
            try {
                System.currentTimeMillis();
                randomAccessFile.getFD().sync();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                randomAccessFile.close(); //close File
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The stream must not be null; close errors are printed.
     */
    public static void closeStream(FileInputStream stream)
    {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies (sampleEnd - sampleStart) samples, two bytes each, from the source's current position
     * into the destination file; it does not seek to sampleStart. The source is closed afterwards,
     * even after an error, and the destination file is returned in every case.
     */
    public static File extractRange(ClipEditor.ProgressListener editSession, File destinationFile, RandomAccessFile source, int sampleStart, int sampleEnd)
    {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
            int trackSize = (sampleEnd - sampleStart) * 2;
            // Starts with a buffer of at most 32 KiB, from computeBufferSize with factor 5.
            byte[] buffer = new byte[bufferSizeFor(trackSize)];
            int remainingBytes = trackSize;
            int read = 0;
            int total = 0;
            int oldPercent = 0;
            // Ends when the range is copied or the source reports end of file with -1.
            while (remainingBytes > 0 && read >= 0)
            {
                // Near the end the buffer shrinks to at most the remaining byte count (capped at
                // 16 KiB), so reads do not pass the end of the range.
                if (remainingBytes < buffer.length) {
                    buffer = new byte[FileUtils.computeBufferSize(remainingBytes, 4, 1)];
                }
                read = source.read(buffer, 0, buffer.length);
                if (read > 0) {
                    fileOutputStream.write(buffer, 0, read);
                    total += read;
                }
                remainingBytes = trackSize - total;
                // Integer percent of bytes copied; it is published each time it rises, for example
                // from 3 to 4.
                int percentComplete = (int) ((total * 100.0f) / (float) trackSize);
                if(percentComplete > oldPercent) {
                    if (editSession != null) editSession.publishProgress2(percentComplete);
                    oldPercent = percentComplete;
                }
            }
            FileUtils.flushSyncAndClose(fileOutputStream);
            // close source file and result file
        } catch (FileNotFoundException e) { e.printStackTrace(); }
        catch (IOException ex) {           ex.printStackTrace(); }
        FileUtils.closeQuietly(source);
        return destinationFile;
    }

    /**
     * Like extractRange but with a byte count, and the source is left open for the caller.
     */
    public static File extractBytes(ClipEditor.ProgressListener editSession, File destinationFile, RandomAccessFile source, long bytesToCopy)
    {
        try {
            FileOutputStream fos = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[bufferSizeFor(bytesToCopy)];
            long remainingBytes = bytesToCopy;
            int read = 0;
            int totalRead = 0;
            float oldPercent = 0;
            while (remainingBytes > 0 && read >= 0)
            {
                if (remainingBytes < buffer.length) {
                    buffer = new byte[computeBufferSize(remainingBytes, 4, 1)];
                }
                read = source.read(buffer, 0, buffer.length);
                if (read > 0) {
                    fos.write(buffer, 0, read);
                    totalRead += read;
                }
                remainingBytes = bytesToCopy - totalRead;
                float percentComplete = 1 - (remainingBytes / (float) bytesToCopy);
                // Progress is published only when it has grown by more than 5 percent since the
                // last report, so about 20 updates at most.
                if ((percentComplete) > oldPercent + 0.05) {
                    oldPercent = percentComplete;
                    if (editSession != null) editSession.publishProgress2((int) (oldPercent * 100));
                }
            }
            flushSyncAndClose(fos);
        } catch (FileNotFoundException e) { e.printStackTrace(); }
        catch (IOException ex) { ex.printStackTrace(); }

        return destinationFile;
    }

    /**
     * copy prefix of source File over to the append-to stream
     *
     * @param progressListener cancelable, receives progress
     * @param source           file
     * @param appendStream     open for appending at the end
     * @param samplesToExtract portion at the start to extract (in samples)
     */
    public static void copyPrefix(ClipEditor.ProgressListener progressListener,
                                  File source, RandomAccessFile appendStream, float samplesToExtract
    ) throws IOException
    {

        // The float sample count becomes a byte count truncated to int: 1000.5 samples give 2001
        // bytes.
        int totalBytesToExtract = (int) (2 * samplesToExtract);
        int totalBytesRead = 0;
        byte[] audioData = new byte[computeBufferSize(totalBytesToExtract, 5, 1)];
        int bytesRead = 0;
        int remainingBytes = totalBytesToExtract - totalBytesRead;
        // Reads from the start of the source file and writes at the append stream's current file
        // pointer.
        FileInputStream sourceInputStream = new FileInputStream(source);


        float oldPercent = 0;
        // A cancel request is checked before each chunk; the loop also ends early at end of file,
        // so the copied prefix can be shorter than asked.
        while (remainingBytes > 0 && (progressListener == null || ! progressListener.isCancelRequested() ))
        {
            if (remainingBytes < audioData.length) {
                audioData = new byte[computeBufferSize(remainingBytes, 3, 1)];
            }
            bytesRead = sourceInputStream.read(audioData);
            if (bytesRead > 0) {
                appendStream.write(audioData, 0, bytesRead);
                totalBytesRead += bytesRead;
                remainingBytes = totalBytesToExtract - totalBytesRead;
                // Reports progress in steps of more than 5 percent, as an integer percent.
                if ((1 - (remainingBytes / (float) totalBytesToExtract)) > oldPercent + 0.05) {
                    oldPercent = 1 - (remainingBytes / (float) totalBytesToExtract);
                    if (progressListener != null) progressListener.publishProgress2((int) (oldPercent * 100));
                }
            } else break;
        }

        // Only the source stream is closed; the append stream stays open for the caller.
        FileUtils.closeStream(sourceInputStream);
    }

    /**
     * Largest power-of-two buffer from 32 KiB down to 1 KiB that fits bytesToCopy.
     */
    public static int bufferSizeFor(long bytesToCopy)
    {
        return computeBufferSize(bytesToCopy, 5, 1);
    }
    /**
     * Starts at 1024 times 2^factor and halves until it fits in bytesToCopy/denominator: with
     * factor 5 and 10000 bytes, 32768 and 16384 are too large, so 8192 is returned.
     */
    public static int computeBufferSize(long bytesToCopy, int factor, int denominator)
    {
        int value = (int) (1024 * Math.pow(2, factor));
        int factorRemainder = factor;
        // When even 1024 is too large, the even byte count is returned: 1001 gives 1000, 1 gives
        // 0, and 0 or a negative count gives 0.
        while (value > (bytesToCopy / denominator))
        {
            factorRemainder--;
            if (factorRemainder < 0) {
                // below the smallest power of two: use the even byte count itself
                int result = (int) (bytesToCopy / denominator);
                if (result % 2 != 0) result -= 1;
                if (result < 0) {
                    result = 0;
                }
                return result;
            }
            value = (int) (1024 * Math.pow(2, factorRemainder));
        }
        return value;
    }


    // ----------------------------------------------------------------------------- //
    // --------------------------- extra helpers ----------------------------------- //
    // ----------------------------------------------------------------------------- //


    /**
     * @param path
     * @return file for the path, or null if path is null
     */
    public static File toFile(String path)
    {
        // Wraps a non-null path without checking the file system.
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    /**
     * Null when the path is null or nothing exists there; a directory also counts as existing.
     */
    public static File existingFile(String path)
    {
        if (path == null) {
            return null;
        }
        File result = new File(path);
        if (! result.exists()) {
            return null;
        }
        return result;
    }
    /**
     * Null when the path is null, missing or not a directory.
     */
    public static File existingDir(String path)
    {
        if (path == null) {
            return null;
        }
        File result = new File(path);
        if (! result.exists() || ! result.isDirectory()) {
            return null;
        }
        return result;
    }

    /**
     * Creates the directory and any missing parents when needed; returns null when the path is
     * null or is still not a directory afterwards, for example because a regular file already has
     * that name.
     */
    public static File ensureDir(String path)
    {
        if (path == null) {
            return null;
        }
        File result = new File(path);
        if (! result.exists() || ! result.isDirectory()) {
            result.mkdirs();
            if (! result.exists() || ! result.isDirectory()) {
                return null;
            }
        }
        return result;
    }



}
