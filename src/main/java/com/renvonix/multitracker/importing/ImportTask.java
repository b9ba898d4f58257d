/*
 * Imports an audio file into a track, either replacing the track's file or writing over it from a
 * frame position. doInBackground hands off to doImport, which picks one of four private routines
 * from atPosition and bitsPerSample. The replacing routines build a temporary "import_" file next
 * to the track and move it into place only after a run that was not cancelled. The in-place
 * routines may first widen a mono track, then copy the bytes about to be overwritten into an undo
 * file, then write through a RandomAccessFile. Each routine returns 0 on success or -1, and most
 * failures also publish -1 as progress.
 */
package com.renvonix.multitracker.importing;

import android.app.ProgressDialog;

import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.decode.StreamSource;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.UndoFiles;
import com.renvonix.multitracker.undo.SampleConverter;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Passes itself as the StreamSource argument to each ImportSource it creates.
 */
public final class ImportTask extends ImportTask2 implements StreamSource {
  @Override
  protected final Object doInBackground(Object[] params) {
    // params is ignored, since every input arrives through the constructor.
    return doImport();
  }

  public ImportTask(ImportState importState, MultiTrackerActivity activity, AudioEngine audioEngine, ProgressDialog waitingDialog, Track2 track, boolean atPosition, long length, int position, String path, int channelCount, long offset, int bitsPerSample) {
    super(importState, activity, audioEngine, waitingDialog, track, atPosition, length, position, path, channelCount, offset, bitsPerSample);
  }
  
  /**
   * Chooses one of four paths. atPosition selects writing into the existing track file at frame
   * position length; otherwise the track file is replaced. bitsPerSample other than 16
   * selects reading through ImportSource; otherwise raw bytes are copied.
   */
  @Override
  protected final Integer doImport() {
    int retVal = -1;
    if (atPosition) {
      if (bitsPerSample != 16) {
        retVal = overdubFile();
      } else {
        retVal = appendFile();
      }
    } else {
      if (bitsPerSample != 16) {
        retVal = convertAndImport();
      } else {
        retVal = importRaw();
      }
    }
    
    return retVal;
  }
  
  private Integer convertAndImport() {
    if (tracks.undoEnabled) {
      // With undo enabled, undo is saved before any data is read, and saved again further down
      // just before the new file replaces the old one.
      this.track.saveUndo(4);
    }
    boolean success = true;
    final String fileName = this.track.getFileName();
    final String basePath = this.track.basePath;
    // The temporary file sits in the track's own directory under an "import_" prefix, so the final
    // move stays within basePath.
    final String importFileName = basePath + "import_" + fileName;
    // Progress is shown only for tracks that are not frozen.
    if (!this.track.frozen) {
      this.showProgress = true;
    }
    
    File importedFile = new File(path);
    
    ImportSource importSource = new ImportSource(importedFile, this);
    // If the source cannot be opened, the routine returns -1 without publishing any progress.
    if (!importSource.open()) {
      return -1;
    }
    
    File retFile = new File(importFileName);
    try {
      // createNewFile leaves a leftover file of the same name in place, and the FileOutputStream
      // opened below truncates it.
      retFile.createNewFile();
      if (!retFile.canWrite()) {
        publishPercent(-1);
        return -1;
      }
    } catch (IOException e) {
      e.printStackTrace();
      publishPercent(-1);
      return -1;
    }

    FileOutputStream fileOutputStream = null;
    try {
      fileOutputStream = new FileOutputStream(retFile);
    
      long fileLength = importedFile.length();
      float totalWritten = 0;
      int retVal = 0;
      int lastPercent = 0;
      short[] inputBuffer = new short[1024];
      
      while (!cancelled) {
        // A read of zero or fewer samples ends the loop. Cancelling also ends it, and the partial
        // result is then not moved into place below.
        if ((retVal = importSource.readSamples(inputBuffer)) <= 0) break;
        byte[] bytes = SampleConverter.shortToBytes(inputBuffer, retVal);
        
        // two bytes per 16-bit sample
        int actualLength = retVal * 2;
        
        fileOutputStream.write(bytes, 0, actualLength); // 0 is offset

        totalWritten += actualLength;
        // The ratio is bytes written over the input file's size, so 51200 bytes written from a
        // 102400-byte file gives 50. Because progress is published only when this integer changes,
        // there are at most about a hundred updates.
        int percent = (int) (totalWritten / fileLength * 100);
        if (percent != lastPercent) {
          publishProgress(new Integer[] { percent });
          lastPercent = percent;
        }
      }
      
    } catch (FileNotFoundException fileNotFoundException) {
      fileNotFoundException.printStackTrace();
      success = false;
      publishProgress(new Integer[] { -1 });
      return -1;
    } catch (IOException e) {
      e.printStackTrace();
      publishProgress(new Integer[] { -1 });
      return -1;
    } catch (Exception e) {
      e.printStackTrace();
      publishProgress(new Integer[] { -1 });
      return -1;
    } finally {
      if (fileOutputStream != null) {
        // The stream is flushed, synced and closed on every exit, so the file moved below holds
        // all the written data.
        FileUtils.flushSyncAndClose(fileOutputStream);
      }
    }

    // After a cancel the "import_" file stays on disk and the track file is left unchanged.
    if (success && !cancelled) {
      if (tracks.undoEnabled) {
        track.saveUndo(4);
      } else {
        // Without undo, the old track files are deleted before the new file is moved to the
        // track's name.
        track.deleteFiles();
      }
      final File file = FileUtils.toFile(basePath + fileName);
      if (FileUtils.moveFile(retFile, file)) {
        // The moved file is passed to SessionCreator.scanMediaFile together with the activity.
        SessionCreator.scanMediaFile(file, activity);
        return 0;
      }
      return -1;
    }
    return -1;
  }
  
  /**
   * Copies the input's bytes unchanged from offset onward into the temporary file, with no sample
   * conversion, then swaps it in as convertAndImport does.
   */
  private Integer importRaw() {
    final String fileName = this.track.getFileName();
    final String basePath = this.track.basePath;
    final String importFileName = basePath + "import_" + fileName;
    boolean success = true;
    if (!this.track.frozen) {
      this.showProgress = true;
    }

    File retFile = new File(importFileName);
    try {
      retFile.createNewFile();
      if (!retFile.canWrite()) {
        publishPercent(-1);
        return -1;
      }
    } catch (IOException e) {
      e.printStackTrace();
      publishPercent(-1);
      return -1;
    }

    FileOutputStream fileOutputStream = null;
    FileInputStream fileInputStream = null;
    try {
      fileOutputStream = new FileOutputStream(retFile);

      byte[] inputBuffer = new byte[2048];
      final File importFile = new File(this.path);
      importFile.exists();
      importFile.canWrite();
      importFile.canRead();
      fileInputStream = new FileInputStream(importFile);

      if (offset > 0L) {
        // offset is a count of leading input bytes to skip. It is cast to int and consumed by a
        // single read call.
        byte[] skip = new byte[(int) offset];
        fileInputStream.read(skip);
      }

      int retVal = 0;
      // The progress total is the full file length, skipped bytes included. With offset 44 on a
      // 1044-byte file, copying all 1000 remaining bytes gives (int)(1000 / 1044 * 100) = 95.
      long totalLeft = importFile.length();
      float totalBytes = 0;
      int lastPerc = 0;

      while (cancelled == false && (retVal = fileInputStream.read(inputBuffer, 0, 2048)) >0) {
        fileOutputStream.write(inputBuffer, 0, retVal);
        totalBytes += retVal;
        int percent = (int)(totalBytes / totalLeft * 100);
        if (percent != lastPerc) {
            publishProgress(new Integer[] { percent });
            lastPerc = percent;
        }
      }

    } catch (FileNotFoundException e) {
      e.printStackTrace();
      success = false;
      publishProgress(new Integer[] { -1 });
      return -1;
    } catch (IOException e) {
      e.printStackTrace();
      publishProgress(new Integer[] { -1 });
      return -1;
    } catch (Exception e) {
      e.printStackTrace();
      publishProgress(new Integer[] { -1 });
      return -1;
    } finally {
      if (fileOutputStream != null) {
        FileUtils.flushSyncAndClose(fileOutputStream);
      }
      try {
        if (fileInputStream != null) {
          fileInputStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (success && !cancelled) {
      if (tracks.undoEnabled) {
        this.track.saveUndo(4);
      } else {
        this.track.deleteFiles();
      }
      final File file = FileUtils.toFile(basePath + fileName);
      
      if (FileUtils.moveFile(retFile, file)) {
        SessionCreator.scanMediaFile(file, activity);
        return 0;
      }
      return -1;
      
    }
    return -1;
  }
  
  /**
   * Decodes the input through ImportSource and writes 16-bit samples over the track file, starting
   * at frame position length, after copying the region it will overwrite into an undo file.
   */
  private Integer overdubFile() {
    boolean copyUndo = true;
    boolean success = false;
    final String fileName = track.getFileName();
    final String basePath = track.basePath;
    final String trackName = basePath + fileName;
    // A mono track receiving data with channelCount 2 is first rewritten by convertFile. On failure,
    // its leftover "convert_" file is removed and the import is abandoned.
    if ((track.getChannels() == 1) && (channelCount == 2)) {
      if (convertFile(track, trackName) == -1) {
        try {
          final String convertFileName = basePath + "convert_" + fileName;
          final File file = new File(convertFileName);
          file.delete();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        return -1;
      }
      // setId(2) runs only after convertFile succeeded.
      track.setId(2);
    }
    
    if (!track.frozen)
      showProgress = true;

    FileOutputStream fos = null;
    RandomAccessFile randomAccessFile = null;

    // the part of the track that gets overwritten is copied to an undo file first
    if (tracks.undoEnabled) {
      final File tempFile = new File(path);
      UndoFiles.deleteUndoFiles(track);
      
      // When writing starts at frame 0 and the input file is at least as large as the track file,
      // a full saveUndo is taken instead of a partial byte copy, and copyUndo is cleared.
      if (length == 0L && (tempFile.length() >= new File(trackName).length())) {
        track.saveUndo(4);
        copyUndo = false;
      } else {
        final String undoFileName = track.getFileName() + UndoFiles.makeFileName("undo", 5, 1);
        final File undoDir = Track2.getFilesDir(track);
        // The undo file's name comes from UndoFiles.buildFileName, given the frame position, the
        // channel count and the current track file size.
        final File undoFile = new File(undoDir, UndoFiles.buildFileName(undoFileName, (int)length, track.getChannels(), new File(trackName).length()));
        try {
          fos = new FileOutputStream(undoFile);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
      }

    } else {
      copyUndo = false;
    }
    
    final File importFile = new File(path);
    ImportSource importSource = new ImportSource(importFile, this);
    if (!importSource.open()) {
      return -1;
    }
    
    
    try {

      byte[] buffer = new byte[2048];

      // This converts the input size to its size at 16 bits per sample. For example, 1000 bytes of
      // 8-bit input gives 2000, and 3000 bytes of 24-bit input gives 2000.
      long expectedBytes = importFile.length() * 16 / importSource.bitsPerSample;
      long undoBytes;
      if (copyUndo) {
        undoBytes = expectedBytes;
      } else {
        undoBytes = 0L;
      }
      int convType = 0;
      float copiedBytes = 0.0f;

      randomAccessFile = new RandomAccessFile(trackName, "rw");
      randomAccessFile.seek(length * 2L);
      
      // With a 2-channel track and channelCount 1, every input sample is written twice, so the
      // expected output size is doubled for the progress total.
      if (this.track.getChannels() == 2 && channelCount == 1) {
        expectedBytes *= 2L;
        undoBytes *= 2L;
        convType = 1;
      }

      int lastPercent = 0;
      boolean reopened = true;
      
      if (copyUndo) {
        try {
          randomAccessFile = new RandomAccessFile(trackName, "rw");
          // The byte offset is frames times 2 bytes times channels, so frame 1000 on a stereo
          // track is byte 4000. The backup read starts where the write will start.
          randomAccessFile.seek(length * 2L * this.track.getChannels());
        } catch (IOException ioException) {
          ioException.printStackTrace();
          publishPercent(-1);
          reopened = false;
        }

        if (reopened) {
          while (!cancelled) {
            int bytesRead = randomAccessFile.read(buffer, 0, 2048);
            if (bytesRead <= 0) {
              break;
            }
            copiedBytes += bytesRead;
            fos.write(buffer, 0, bytesRead);
            // The backup copy stops once at least the expected write size in bytes has been
            // saved. It moves in 2048-byte chunks, so it can copy up to one chunk more.
            if (copiedBytes >= undoBytes) {
              break;
            }
            int percent = (int)(copiedBytes / undoBytes * 100.0f);
            if (percent != lastPercent) {
              publishProgress(new Integer[] { percent });
              lastPercent = percent;
            }
          }
          // The undo stream and the reading handle are closed before the file is reopened for
          // writing.
          FileUtils.flushSyncAndClose(fos);
          randomAccessFile.close();
        }
      }

      if (reopened) {
        float writtenBytes = 0.0f;

        randomAccessFile = new RandomAccessFile(trackName, "rw");
        randomAccessFile.seek(length * 2L * this.track.getChannels());

        final short[] inputBuffer = new short[1024];
        int samplesReaded;
        
        while (!cancelled && (samplesReaded = importSource.readSamples(inputBuffer)) > 0) {
          byte[] bytes;
          if (convType != 0) {
            bytes = SampleConverter.shortToBytesStereo(inputBuffer, samplesReaded);
            // shortToBytesStereo returns twice as many bytes, so the sample count is reset from
            // the byte array's length. For example, 1024 mono samples become 4096 bytes and a
            // count of 2048, so all 4096 bytes are written.
            samplesReaded = bytes.length / 2;
          } else {
            bytes = SampleConverter.shortToBytes(inputBuffer, samplesReaded);
          }
          randomAccessFile.write(bytes, 0, samplesReaded * 2);
          writtenBytes += samplesReaded * 2;
          // Progress covers both stages: backup bytes plus written bytes, over the backup size
          // plus the expected write size. Without a backup, undoBytes is 0 and only writing counts.
          final int percent = (int)((copiedBytes + writtenBytes) / (expectedBytes + undoBytes) * 100.0f);
          if (percent != lastPercent) {
            publishProgress(new Integer[] { percent });
            lastPercent = percent;
          }
        }
      }

      // success is set even when a cancel ended the loop. Samples already written stay in the
      // track file, and 0 is returned.
      success = true;
    } catch (FileNotFoundException fileNotFoundException) {
      fileNotFoundException.printStackTrace();
      success = false;
      publishProgress(new Integer[] { -1 });
      return -1;
    } catch (IOException ioException) {
      ioException.printStackTrace();
      publishProgress(new Integer[] { -1 });
      return -1;
    } catch (Exception e) {
      e.printStackTrace();
      publishProgress(new Integer[] { -1 });
      return -1;
    } finally {
      // Runs on every exit, including the early returns from the catch blocks.
      FileUtils.syncAndClose(randomAccessFile);
    }

    if (success) {
      SessionCreator.scanMediaFile(FileUtils.toFile(basePath + fileName), activity);
      return 0;
    }
    return -1;
  }
  
  /**
   * Writes raw 16-bit bytes from the input, after offset, over the track file starting at frame
   * position length, backing up the overwritten region first when undo is enabled.
   */
  private Integer appendFile() {
    boolean success = false;
    final String fileName = this.track.getFileName();
    final String basePath = this.track.basePath;
    final String trackName = basePath + fileName;
    if ((this.track.getChannels() == 1) && (this.channelCount == 2)) {
      if (convertFile(track, trackName) == -1) {
        try {
          final String convertFileName = basePath + "convert_" + fileName;
          final File file = new File(convertFileName);
          file.delete();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        return -1;
      }
      this.track.setId(2);
    }
    
    // Unlike overdubFile, copyUndo starts false here and becomes true only in the branch that
    // opens the undo file.
    boolean copyUndo = false;

    FileOutputStream fileOutputStream = null;
    RandomAccessFile randomAccessFile = null;

    // the part of the track that gets overwritten is copied to an undo file first
    if (tracks.undoEnabled) {
      final File tempFile = new File(path);
      UndoFiles.deleteUndoFiles(track);
      
      if (length == 0L && (tempFile.length() >= new File(trackName).length())) {
        track.saveUndo(4);
        copyUndo = false;
      } else {
        final String undoFileName = track.getFileName() + UndoFiles.makeFileName("undo", 5, 1);
        final File undoDir = Track2.getFilesDir(track);
        final File undoFile = new File(undoDir, UndoFiles.buildFileName(undoFileName, (int)length, track.getChannels(), new File(trackName).length()));
        try {
          fileOutputStream = new FileOutputStream(undoFile);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        copyUndo = true;
      }

    } else {
      copyUndo = false;
    }
    
    if (!this.track.frozen) {
      this.showProgress = true;
    }
    FileInputStream fileInputStream = null;
    try {
      // The track file is opened and positioned before the input is touched, and a failure here
      // returns -1 early. It is reopened below for the backup and again for writing.
      randomAccessFile = new RandomAccessFile(trackName, "rw"); 
      randomAccessFile.seek(length * 2L * this.track.getChannels());
    } catch (IOException e1) {
      e1.printStackTrace();
      publishPercent(-1);
      return -1;
    }
    
    try {
      byte[] inputBuffer = new byte[2048];
      final File importFile = new File(this.path);
      importFile.exists();
      importFile.canWrite();
      importFile.canRead();
      fileInputStream = new FileInputStream(importFile);

      if (offset > 0L) {
        byte[] skip = new byte[(int) offset];
        fileInputStream.read(skip);
      }

      int retVal = 0;
      int sampleRateMult = 0;
      long totalLeft = importFile.length();
      float totalBytes = 0;
      long undoBytes;
      if (copyUndo) {
        // The backup size is the input file length, including any skipped offset bytes.
        undoBytes = totalLeft;
      } else {
        undoBytes = 0L;
      }
      
      // When mono input goes into a stereo track, upsampleBytes doubles every chunk, so both
      // totals are doubled. For example, a 2048-byte chunk is written as 4096 bytes.
      if (this.track.getChannels() == 2 && this.channelCount == 1) {
        totalLeft *= 2L;
        undoBytes *= 2L;
        sampleRateMult = 1;
      }

      int lastPerc = 0;
      totalBytes = 0.0f;
      float copiedBytes = 0.0f;
      boolean reopened = true;
      
      if (copyUndo) {
        try {
          randomAccessFile = new RandomAccessFile(trackName, "rw");
          randomAccessFile.seek(length * 2L * this.track.getChannels());
        } catch (IOException ioe) {
          ioe.printStackTrace();
          publishPercent(-1);
          reopened = false;
        }

        if (reopened) {
          // Copies 2048-byte chunks of the existing track into the undo file until at least
          // undoBytes have been saved, so the backup can exceed undoBytes by up to one chunk.
          while (!cancelled && (retVal = randomAccessFile.read(inputBuffer, 0, 2048)) > 0) {
            copiedBytes += retVal;
            fileOutputStream.write(inputBuffer, 0, retVal);
            if (copiedBytes >= undoBytes) {
              break;
            }
            int percent = (int)(copiedBytes / undoBytes * 100);
            if (percent != lastPerc) {
              publishProgress(new Integer[] { percent });
              lastPerc = percent;
            }
          }
          FileUtils.flushSyncAndClose(fileOutputStream);
          randomAccessFile.close();
        }
      }

      if (reopened) {
        randomAccessFile = new RandomAccessFile(trackName, "rw");
        randomAccessFile.seek(length * 2L * this.track.getChannels());

        while (!cancelled && (retVal = fileInputStream.read(inputBuffer, 0, 2048)) > 0) {
          if (sampleRateMult != 0) {
            byte[] bytes = SampleConverter.upsampleBytes(inputBuffer, retVal);
            // retVal takes the upsampled length so that the write and the progress count both use
            // the bytes actually written.
            retVal = bytes.length;
            randomAccessFile.write(bytes, 0, retVal);
          } else {
            randomAccessFile.write(inputBuffer, 0, retVal);
          }
          totalBytes += retVal;
          // Progress counts the backup and the writing together. With an undoBytes of 2000, a
          // totalLeft of 2000, 2048 bytes copied and 1024 bytes written, the result is (int)(3072
          // / 4000 * 100) = 76.
          int percent = (int)((copiedBytes + totalBytes) / (totalLeft + undoBytes) * 100);
          if (percent != lastPerc) {
            publishProgress(new Integer[] { percent });
            lastPerc = percent;
          }
        }
      }
      
      // As in overdubFile, reaching this line after a cancel still returns 0 and keeps the bytes
      // already written.
      success = true;

    } catch (FileNotFoundException fnfe) {
      fnfe.printStackTrace();
      success = false;
      publishProgress(new Integer[] { -1 });
      return -1;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      publishProgress(new Integer[] { -1 });
      return -1;
    } catch (Exception e) {
      e.printStackTrace();
      publishProgress(new Integer[] { -1 });
      return -1;
    } finally {
      FileUtils.syncAndClose(randomAccessFile);
      try {
        if (fileInputStream != null) {
          fileInputStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // The track file is rescanned in place, because no temporary file is involved on this path.
    if (success) {
      SessionCreator.scanMediaFile(FileUtils.toFile(basePath + fileName), activity);
      return 0;
    }
    return -1;
  }
}
