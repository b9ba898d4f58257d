/*
 * Imports an audio file into a track on a background task: a FileImporter first converts the
 * source into an import_ file beside the track, and its getStatus value is kept as channelCount.
 * Without atPosition, the converted file replaces the track file. With atPosition, finishImport
 * overwrites the track in place, after copying the overwritten bytes into an undo file when undo
 * is enabled. Cancelling the dialog sets the shared cancelled flag, which doImport checks around
 * the conversion and both copy loops in finishImport test on each pass. Results are 0 for success,
 * -1 for failure and -2 for cancel.
 */
package com.renvonix.multitracker.importing;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.UndoFiles;
import com.renvonix.multitracker.undo.SampleConverter;
import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class TrackImportTask extends ImportTask2 {

	/**
	 * Shared by the cancel listener, which resets it, and doImport, which runs the conversion
	 * through it.
	 */
	FileImporter converter = new TrackImporter();

	@Override
	protected final Object doInBackground(Object[] params) {
		return doImport();
	}

	public TrackImportTask(ImportState state, MultiTrackerActivity activity, AudioEngine audioEngine,
			ProgressDialog dlg, Track2 track, boolean atPosition,
			long length, int position, String path) {
		super(state, activity, audioEngine, dlg, track, atPosition, length, position, path);
		// The listener runs on the dialog's cancel and only sets the flag and resets the
		// converter; the background work ends when the next cancelled check is reached.
		dlg.setOnCancelListener(new OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				cancelled = true;
				converter.reset();
				Toast.makeText(TrackImportTask.this.activity, R.string.importtrack_cancelled, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected final Integer doImport() {
		final String fileName = track.getFileName();
		final String basePath = track.basePath;
		// For example, basePath "/s/" and fileName "a.wav" give "/s/import_a.wav".
		final String importFileName = basePath + "import_" + fileName;

		if (!track.frozen) {
			showProgress = true;
		}

		File importFile = new File(importFileName);

		try {
			// createNewFile returns false for an existing file without throwing, so an existing
			// file passes as long as canWrite holds.
			importFile.createNewFile();
			if (!importFile.canWrite()) {
				publishPercent(-1);
				return -1;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			publishPercent(-1);
			return -1;
		}

		try {
			// -2 keeps a cancel apart from the -1 failure code.
			if (cancelled) {
				return -2;
			}
			File createdFile = converter.createFile(path, importFile, this);
			if (cancelled) {
				return -2;
			}

			if (createdFile != null) {
				channelCount = converter.getStatus();
				if (atPosition) {
					return finishImport();
				}

				// The old track is kept as undo type 4 before it is replaced; otherwise its files
				// are deleted.
				if (tracks.undoEnabled) {
					track.saveUndo(4);
				} else {
					track.deleteFiles();
				}

				File nFile = FileUtils.toFile(basePath + fileName);
				if (FileUtils.moveFile(createdFile, nFile)) {
					SessionCreator.scanMediaFile(nFile, activity);
					return 0;
				}
				return -1;
			}

			// Reached when createFile returned null, so the failure is published before returning
			// -1.
			this.publishProgress(new Integer[] { -1 });
		} catch(Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	private int finishImport() {
		final String fileName = track.getFileName();
		final String basePath = track.basePath;
		final String trackName = basePath + fileName;

		// A mono track with channelCount 2 is converted first. On failure the leftover convert_ file
		// is removed.
		if (track.getChannels() == 1 && channelCount == 2) {
			int r = convertFile(track, trackName);
			if (r == -1) {
				try {
					new File(basePath + "convert_" + fileName).delete();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
				return -1;
			}
			track.setId(2);
		}

		final String importFileName = basePath + "import_" + fileName;
		File file = new File(importFileName);

		int type = 0;

		float copiedBytes = 0;
		int lastPercent = 0;

		FileOutputStream undoOutput = null;
		if (tracks.undoEnabled) {
			UndoFiles.deleteUndoFiles(track);
			// A full snapshot via saveUndo(4) is used when writing starts at 0 and the import is
			// at least as long as the track; otherwise type 1 stores only the overwritten region
			// in a separate undo file.
			if (length == 0 && file.length() >= new File(trackName).length()) {
				track.saveUndo(4);
			} else {
				type = 1;
				final String fName = track.getFileName() + UndoFiles.makeFileName("undo", 5, 1);
				final File undoDir = Track2.getFilesDir(track);

				final String fullFileName = UndoFiles.buildFileName(
						fName,
						(int) length,
						track.getChannels(),
						(new File(trackName)).length());

				File wfile = new File(undoDir, fullFileName);
				try {
					undoOutput = new FileOutputStream(wfile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		byte[] buffer = null;
		FileInputStream importInput = null;
		RandomAccessFile trackFile = null;
		int readLen = 0;

		long totalLen = 0;
		long undoLen = 0;
		float importedBytes = 0;

		int convType = 0;
		boolean opened = true;

		try {
			buffer = new byte[2048];
			importInput = new FileInputStream(file);

			totalLen = file.length();

			if (type != 0) {
				undoLen = totalLen;
			}

			// Mono data written into a stereo track doubles the bytes written, so a 10000-byte
			// import file counts as 20000 in totalLen and undoLen.
			if (track.getChannels() == 2 && channelCount == 1) {
				convType = 1;
				// Only a 2-channel track with channelCount 1 goes through upsampleBytes on write.
				totalLen *= 2;
				undoLen *= 2;
			}

			if (type != 0) {
				// copy the part of the track that gets overwritten into the undo file
				try {
					trackFile = new RandomAccessFile(trackName, "rw");
					// The offset is length * 2 * channels, so length 1000 on a 2-channel track
					// seeks to byte 4000.
					trackFile.seek(length * 2 * track.getChannels());
				} catch (IOException e) {
					e.printStackTrace();
					publishPercent(-1);
					opened = false;
				}

				if (opened) {
					while(!cancelled && (readLen = trackFile.read(buffer, 0, buffer.length)) > 0) {
						copiedBytes += readLen;
						undoOutput.write(buffer, 0, readLen);
						// The copy stops once undoLen bytes are written, which is the size the
						// import writes. The last read is written whole first, so up to one
						// 2048-byte buffer more may be copied.
						if (copiedBytes >= undoLen) {
							break;
						}
						// Undo copying is scaled into the 70 to 100 range, so copiedBytes 10000 of
						// undoLen 20000 gives 10000/20000*30+70 = 85; progress is published only
						// when the integer changes.
						if ((int)(copiedBytes / undoLen * 30 + 70) != lastPercent) {
							lastPercent = (int)(copiedBytes / undoLen * 30 + 70);
							publishProgress(new Integer[] { lastPercent });
						}
					}

					FileUtils.flushSyncAndClose(undoOutput);
					trackFile.close();
				}
			}

			// The track is reopened at the same offset that the undo copy read from, so the import
			// overwrites exactly the region that was saved.
			if (opened) {
				try {
					trackFile = new RandomAccessFile(trackName, "rw");
					trackFile.seek(length * 2 * track.getChannels());
				} catch (IOException e) {
					e.printStackTrace();
					publishPercent(-1);
					opened = false;
				}

				if (opened) {
					while(!cancelled && (readLen = importInput.read(buffer, 0, buffer.length)) > 0) {
						importedBytes += readLen;
						if (convType != 0) {
							byte[] conv = SampleConverter.upsampleBytes(buffer, readLen);
							trackFile.write(conv, 0, conv.length);
						} else {
							trackFile.write(buffer, 0, readLen);
						}

						// Progress counts the undo copy and the import together; with undoLen
						// 20000, copiedBytes 20000, totalLen 20000 and importedBytes 10000, it
						// gives 30000/40000*30+70 = 92.
						int pNew = (int)((copiedBytes + importedBytes) / (totalLen + undoLen) * 30 + 70);
						if (pNew != lastPercent) {
							lastPercent = pNew;
							publishProgress(new Integer[] { lastPercent });
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			publishProgress(new Integer[] { -1 });
			return -1;
		} finally {
			// Runs on success, failure and return alike, so both files are closed on every path.
			FileUtils.syncAndClose(trackFile);
			if (importInput != null) {
				try {
					importInput.close();
				} catch (IOException ioException2) {
					ioException2.printStackTrace();
				}
			}
		}

		// A track file that could not be opened for either pass ends as a failure, even though no
		// exception reached the catch.
		if (!opened) {
			return -1;
		}

		File nFile = FileUtils.toFile(trackName);
		SessionCreator.scanMediaFile(nFile, activity);
		return 0;
	}
}
