/*
 * Converts an existing source file into an MP3 and reports the outcome to the user. doInBackground
 * calls runExport, which runs encodeToFile on outputPath and stores the result in success.
 * onPostExecute then calls finishExport, which reads errorCode and cancelled to build the result
 * dialog, triggers a media scan and refreshes the project display. Within one encodeToFile call
 * the LAME encoder is initialised, fed, flushed and closed in that order, and artist and title
 * tags are written afterwards when enabled. encodeToFile only ever sets errorCode to 0, -3 or -5,
 * and it publishes whole percentages for onProgressUpdate to show.
 */
package com.renvonix.multitracker.export.batch;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.TagEditDialog;
import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.file.AudioFileNames;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sourceforge.lame.Lame;

public final class Mp3FileExportTask extends BaseExportTask {
    // Reads from an existing source file and produces an .mp3.
    private File sourceFile;
    /**
     * Used only at the end of finishExport to refresh the project display.
     */
    private LiveMixController project;

    /**
     * Passes null for the track selection because the audio comes from sourceFile rather than the
     * mixer; ".mp3" is appended to outputPath as the base constructor left it.
     */
    public Mp3FileExportTask(MultiTrackerActivity activity, LiveMixController projectRef, String outName, int sampleRate, int channels, File sourceFile, String progressTitle, ProgressDialog progressDialog) {
        super(activity, outName, sampleRate, channels, progressTitle, null, progressDialog);
        this.outputPath += ".mp3";
        this.sourceFile = sourceFile;
        this.project = projectRef;
    }

    /**
     * The returned value is always 0 and onPostExecute ignores it, so the outcome reaches
     * finishExport only through success and errorCode.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        return runExport();
    }

    @Override
    protected final void onPostExecute(Object result) {
        finishExport();
    }

    /**
     * Negative values are control codes: -3 applies progressMessage as the dialog title, and -1
     * and -2 show short toasts (duration 0 is Toast.LENGTH_SHORT). Any other value is a percentage
     * appended to the exporting label, and the dialog is shown again.
     */
    @Override
    protected final void onProgressUpdate(Object[] values) {
        // UI-thread progress reporting for the MP3 write.
        int value = ((Integer[]) values)[0];
        if (value == -3) {
            this.progressDialog.setTitle(this.progressMessage);
        } else if (value == -1) {
            Toast.makeText(this.activity, R.string.something_went_wrong_exporting, 0).show();
        } else if (value == -2) {
            Toast.makeText(this.activity, R.string.exportstopped, 0).show();
        } else {
            this.progressDialog.setMessage(this.activity.getString(R.string.progress_exporting) + value + " %");
            this.progressDialog.show();
        }
    }

    /**
     * Returns true only when errorCode is still 0 at the end. -3 means either file could not be
     * created or opened, and -5 means an exception while encoding or closing the output. Tagging
     * failures are only logged and do not change the result.
     */
    private boolean encodeToFile(String outputPath) {
        // Convert the source file to MP3 one buffered chunk at a time.
        this.errorCode = 0;
        showProgressTitle();
        FileInputStream infile = null;
        FileOutputStream outfile = null;
        try {
            File file = new File(outputPath);
            if (!file.exists()) {
                // The file is created only when absent; opening a FileOutputStream on an existing
                // file truncates it anyway.
                file.createNewFile();
            }
            outfile = new FileOutputStream(file);
            infile = new FileInputStream(this.sourceFile);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            this.errorCode = -3;
        } catch (IOException ex2) {
            ex2.printStackTrace();
            this.errorCode = -3;
        }
        // second also chooses the loop branch below: 2 takes the interleaved stereo path and any
        // other value the single-channel path.
        Lame.initializeEncoder(this.first, this.second);
        Lame.setEncoderPreset(0);
        // Here totalSamples holds the source length in bytes, which readBytes is measured against
        // for progress.
        this.totalSamples = (int) this.sourceFile.length();
        if (this.errorCode == 0) {
            try {
                int lastReported = 0;
                float readBytes = 0.0f;
                float totalBytes = (float) this.totalSamples;
                // At 44100 Hz this gives 88200, so pcmBuffer is 88200 bytes and rightBuffer,
                // leftBuffer and mp3Buffer hold 44100 elements each. A shorter source shrinks
                // every buffer to its byte length.
                int bufferSize = 2 * this.engine.settings.sampleRate;
                if (bufferSize > this.totalSamples) {
                    bufferSize = this.totalSamples;
                }
                short[] monoBuffer = new short[bufferSize];
                short[] rightBuffer = new short[(monoBuffer.length / 2)];
                short[] leftBuffer = new short[rightBuffer.length];
                byte[] pcmBuffer = new byte[monoBuffer.length];
                byte[] mp3Buffer = new byte[leftBuffer.length];
                int i = 0;
                while (!this.cancelled) {
                    int n = infile.read(pcmBuffer);
                    // Stereo: samples are split into right and left arrays before encoding, with i
                    // / 2 as the per-channel sample count.
                    if (this.second == 2) {
                        // End of input: encode whatever is still held in monoBuffer, then leave
                        // the loop so the encoder can be flushed.
                        if (n == -1) {
                            if (i > 0) {
                                SampleConverter.splitStereo(monoBuffer, rightBuffer, leftBuffer, i);
                                outfile.write(mp3Buffer, 0, Lame.encode(rightBuffer, leftBuffer, i / 2, mp3Buffer, rightBuffer.length));
                            }
                            break;
                        } else {
                            short[] tempSamples = SampleConverter.bytesToShortNew(pcmBuffer, n);
                            System.arraycopy(tempSamples, 0, monoBuffer, i, tempSamples.length);
                            i += tempSamples.length;
                            // monoBuffer is exactly bufferSize long, so this test holds on every
                            // pass. Each read is therefore encoded at once, and a read that yields
                            // no samples ends the loop.
                            if (i + bufferSize >= monoBuffer.length) {
                                if (i > 0) {
                                    SampleConverter.splitStereo(monoBuffer, rightBuffer, leftBuffer, i);
                                    outfile.write(mp3Buffer, 0, Lame.encode(rightBuffer, leftBuffer, i / 2, mp3Buffer, rightBuffer.length));
                                    i = 0;
                                } else {
                                    break;
                                }
                            }
                        }
                    } else if (n > 0) {
                        // Single-channel path: the same array is passed as both left and right
                        // input, with n / 2 as the sample count for n bytes read.
                        monoBuffer = SampleConverter.bytesToShortLoop(pcmBuffer, monoBuffer, n);
                        outfile.write(mp3Buffer, 0, Lame.encode(monoBuffer, monoBuffer, n / 2, mp3Buffer, mp3Buffer.length));
                    } else {
                        break;
                    }
                    // For example, 44100 of 441000 bytes gives 10; only a changed percentage is
                    // published.
                    readBytes += n;
                    int progress = (int) ((readBytes / totalBytes) * 100.0f);
                    // A value of 102 or more stops the loop; 101 is stored in lastReported but
                    // never shown.
                    if (progress >= 102) {
                        break;
                    } else if (progress != lastReported) {
                        if (progress <= 100) {
                            publishProgress(new Integer[]{Integer.valueOf(progress)});
                        }
                        lastReported = progress;
                    }
                }
                // Drains the frames the encoder still holds before the stream is synced and
                // closed.
                int encoderBytes = Lame.flushEncoder(mp3Buffer, mp3Buffer.length);
                if (encoderBytes > 0) {
                    outfile.write(mp3Buffer, 0, encoderBytes);
                }
                FileUtils.flushSyncAndClose(outfile);
            } catch (Exception ex22) {
                ex22.printStackTrace();
                this.errorCode = -5;
            }
        }
        // closeEncoder runs whether or not encoding succeeded, and its exceptions are only logged.
        try {
            Lame.closeEncoder();
        } catch (Exception ex23) {
            ex23.printStackTrace();
        }
        // The artist comes from the artistName preference (empty by default) and the title is the
        // file name without its audio extension. Files of 128 bytes or less are left untagged.
        // runExport passes this.outputPath, so this is the file just written.
        if (this.hasMp3Tags) {
            try {
                String artistName = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("artistName", "");
                File fileUtils = new File(this.outputPath);
                if (fileUtils.length() > 128) {
                    TagEditDialog.writeTags(fileUtils, artistName, AudioFileNames.stripAudioExtension(fileUtils.getName()));
                }
            } catch (Exception ex24) {
                ex24.printStackTrace();
            }
        }
        return this.errorCode == 0;
    }

    @Override
    protected final Integer runExport() {
        this.success = encodeToFile(this.outputPath);
        return Integer.valueOf(0);
    }

    /**
     * Builds the success text from the tag setting, then lets cancellation and errorCode override
     * it. A cancelled export gets the partial-export text and skips the media scan. Each listed
     * negative code replaces both title and message with its failure text, while unlisted codes,
     * including 0, keep the done title.
     */
    @Override
    protected final void finishExport() {
        String resultMsg;
        String pathtofile = "";
        String pathname = "";
        File file = new File(this.outputPath);
        String known = this.activity.getString(R.string.done);
        String msg = "";
        if (this.hasMp3Tags) {
            String artistName = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("artistName", "");
            // An empty or missing artist adds no Artist line to the message.
            if (artistName == null || artistName.length() == 0) {
                pathname = "";
            } else {
                pathname = "\n\nArtist: " + artistName;
            }
            msg = "MP3 created.\n\nName: " + AudioFileNames.stripAudioExtension(file.getName()) + pathname;
        } else {
            msg = "MP3 created.\n\nFile: " + file.getName() + "\n";
        }
        if (this.cancelled) {
            pathtofile = this.activity.getString(R.string.export_partial);
            msg = pathtofile + "\nName: " + file.getName() + pathname;
        } else {
            SessionCreator.scanMediaFile(file, this.activity);
        }
        switch (this.errorCode) {
            case -3:
                resultMsg = this.activity.getString(R.string.exportmp3failed);
                msg = this.activity.getString(R.string.something_went_wrong_importingmp3_file_create);
                break;
            case -5:
                resultMsg = this.activity.getString(R.string.exportmp3failed);
                msg = this.activity.getString(R.string.something_went_wrong_importingmp3_encode_io);
                break;
            case -4:
                resultMsg = this.activity.getString(R.string.exportmp3failed);
                msg = this.activity.getString(R.string.something_went_wrong_importingmp3_file_type);
                break;
            case -7:
                resultMsg = this.activity.getString(R.string.exportmp3failed);
                msg = this.activity.getString(R.string.something_went_wrong_importingmp3_init);
                break;
            case -8:
                resultMsg = this.activity.getString(R.string.exportmp3failed);
                msg = this.activity.getString(R.string.something_went_wrong_importingmp3_loadlibrary);
                break;
            default:
                resultMsg = known;
                break;
        }
        showResult(resultMsg, msg, this.errorCode, file);
        // The display refresh and the dialog dismissal both happen after showResult has been
        // called.
        this.project.updateDisplay();
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }
}
