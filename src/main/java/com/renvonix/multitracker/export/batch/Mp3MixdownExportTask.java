/*
 * Renders the project's tracks through the mixer and encodes the result to MP3, either as one
 * selected track or as a full mixdown. encodeToFile saves track states and sets the engine buffer,
 * then sets up the LAME encoder and renders chunks in a stereo or a mono loop. It then flushes and
 * closes the file, restores the engine buffer and tags the file when enabled; runExport stores its
 * result in success. finishExport, reached from onPostExecute, restores the saved states,
 * re-enables channels, dismisses the dialog and shows a result built from errorCode and cancelled.
 * Codes -3, -5, -7 and -8 each mark a distinct failure point in encodeToFile.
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
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.sourceforge.lame.Lame;

public class Mp3MixdownExportTask extends BaseExportTask {

    @Override
    protected Object doInBackground(Object[] params) {
        return runExport();
    }

    @Override
    protected void onPostExecute(Object result) {
        finishExport();
    }

    /**
     * -3 sets the dialog title, -1 and -2 show short toasts, and any other value is shown as an
     * exporting percentage.
     */
    @Override
    protected void onProgressUpdate(Object[] values) {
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
     * selected reaches the base class and is read as selectedTracks, one flag per entry of the
     * engine's trackArray.
     */
    public Mp3MixdownExportTask(MultiTrackerActivity activity, int sampleRate, int channels, String outName, String pc, boolean[] selected, ProgressDialog progressDialog) {
        super(activity, outName, sampleRate, channels, pc, selected, progressDialog);
        this.outputPath += ".mp3";
    }

    /**
     * Returns true only when errorCode stays 0. A failure to open the output or to set up the
     * encoder returns at once, before rendering, the engine buffer reset or tagging. Errors during
     * rendering or writing set -5 and fall through to close the encoder and reset the engine.
     */
    protected final boolean encodeToFile(String to) {
        this.errorCode = 0;
        showProgressTitle();
        Track2[] tracks = this.engine.trackArray;
        // The mixer is refreshed and the metronome stopped before rendering; the track states
        // saved here are restored in finishExport.
        this.mixer.refresh();
        this.engine.metronome.stop();
        this.engine.saveTrackStates(); this.engine.updateSelectedIndex();
        FileOutputStream outfile = null;
        try {
            File mixerfile = new File(to);
            if (!mixerfile.exists()) {
                mixerfile.createNewFile();
            }
            outfile = new FileOutputStream(mixerfile);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            this.errorCode = -3;
            return false;
        } catch (IOException ex2) {
            ex2.printStackTrace();
            this.errorCode = -3;
            return false;
        }
        // An UnsatisfiedLinkError means the native encoder could not be linked (-8); any other
        // exception during setup gives -7.
        try {
            Lame.initializeEncoder(this.first, this.second);
            Lame.setEncoderPreset(0);
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
            this.errorCode = -8;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            this.errorCode = -7;
            return false;
        }
        this.totalSamples = 0;
        int haveChecked = 0;
        int checkedIndex = -1;
        // selectedTracks is indexed by track position, so it must be at least as long as
        // trackArray.
        for (int y = 0; y < tracks.length; y++) {
            if (this.selectedTracks[y]) {
                haveChecked++;
                checkedIndex = y;
            }
        }
        // With exactly one selected track, that track is unchecked, its duration sets the length,
        // and it is rendered later with renderChannel. Zero or several selected tracks take the
        // full-mix path, whose length is the longest duration among all tracks, selected or not.
        if (haveChecked == 1) {
            tracks[checkedIndex].setChecked(false);
            this.totalSamples = (int) tracks[checkedIndex].getDuration(false);
        } else {
            for (int y2 = 0; y2 < tracks.length; y2++) {
                Track2 tmpTrack = tracks[y2];
                if (tmpTrack.getDuration(false) > this.totalSamples) {
                    this.totalSamples = (int) tmpTrack.getDuration(false);
                }
            }
        }
        if (this.errorCode == 0) {
            try {
                this.mixer.onStart();
                // Progress counts rendered shorts, so stereo doubles the total: 441000 samples
                // with second at 2 gives 882000.
                float overall_computed = (float) this.totalSamples * this.second;
                float computed = 0.0f;
                int lastpercent = 0;
                // bufsize is 4096 unless half the sample rate is smaller, and never more than
                // totalSamples: 44100 Hz keeps 4096, while 8000 Hz gives 4000.
                int bufsize = 4096;
                if (4096 > this.engine.settings.sampleRate / 2) {
                    bufsize = this.engine.settings.sampleRate / 2;
                }
                if (bufsize > this.totalSamples) {
                    bufsize = this.totalSamples;
                }
                // mp3buf holds two seconds of shorts (88200 at 44100 Hz), capped at totalSamples.
                // Because 2 * sampleRate exceeds sampleRate / 2, it is never shorter than bufsize
                // for a positive rate. right, left and mp3buf2 each get half its length.
                int mp3_buf_len = this.engine.settings.sampleRate * 2;
                if (mp3_buf_len > this.totalSamples) {
                    mp3_buf_len = this.totalSamples;
                }
                int leftover = 0;
                int retcount = 0;
                short[] shortbuffer = new short[bufsize];
                short[] mp3buf = new short[mp3_buf_len];
                int mp3_buf_len2 = mp3buf.length / 2;
                short[] right = new short[mp3_buf_len2];
                short[] left = new short[mp3_buf_len2];
                byte[] mp3buf2 = new byte[mp3_buf_len2];
                // The engine is switched to the render chunk size and rewound so rendering starts
                // at the beginning; afterwards it is set back to 128 and rewound again.
                this.engine.setBufferSize(bufsize);
                this.engine.rewindTo(0);
                // Stereo: rendered chunks are gathered in mp3buf and encoded in batches rather
                // than one chunk at a time.
                if (this.second == 2) {
                    while (!this.cancelled) {
                        int n;
                        if (haveChecked == 1) {
                            n = this.mixer.renderChannel(shortbuffer, bufsize, checkedIndex);
                        } else {
                            n = this.mixer.renderLegacy(shortbuffer, bufsize);
                        }
                        // Clamps the last chunk so that no more than totalSamples * second shorts
                        // are taken. When nothing remains, n becomes -1, the buffered samples are
                        // encoded and the loop ends.
                        if (retcount + n > this.totalSamples * this.second) {
                            n = this.totalSamples * this.second - retcount;
                            if (n > bufsize) {
                                n = bufsize;
                            }
                            if (n <= 0) {
                                n = -1;
                            }
                            if (n == -1) {
                                if (leftover > 0) {
                                    SampleConverter.splitStereo(mp3buf, right, left, leftover);
                                    outfile.write(mp3buf2, 0, Lame.encode(right, left, leftover / 2, mp3buf2, right.length));
                                }
                                break;
                            }
                        }
                        // A -1 from the renderer ends the export the same way: buffered samples
                        // are encoded first.
                        if (n == -1) {
                            if (leftover > 0) {
                                SampleConverter.splitStereo(mp3buf, right, left, leftover);
                                outfile.write(mp3buf2, 0, Lame.encode(right, left, leftover / 2, mp3buf2, right.length));
                            }
                            break;
                        }
                        // Encodes the batch before the next chunk could overflow it. With mp3buf
                        // at 88200 and bufsize at 4096, 21 chunks (86016 shorts) are held, and the
                        // 22nd pass encodes them as 43008 samples per channel and resets leftover
                        // to 0. A non-positive leftover at this point ends the loop.
                        if (leftover + bufsize >= mp3buf.length) {
                            if (leftover <= 0) {
                                break;
                            }
                            SampleConverter.splitStereo(mp3buf, right, left, leftover);
                            outfile.write(mp3buf2, 0, Lame.encode(right, left, leftover / 2, mp3buf2, right.length));
                            leftover = 0;
                        }
                        // retcount counts all shorts taken so far for the clamp above, and
                        // computed counts them for progress.
                        System.arraycopy(shortbuffer, 0, mp3buf, leftover, n);
                        leftover += n;
                        retcount += n;
                        computed += (float) n;
                        int progress = (int) ((computed / overall_computed) * 100.0f);
                        // 102 or more stops the loop; only changed values up to 100 are published.
                        if (progress >= 102) {
                            break;
                        } else if (progress != lastpercent) {
                            if (progress <= 100) {
                                publishProgress(new Integer[]{Integer.valueOf(progress)});
                            }
                            lastpercent = progress;
                        }
                    }
                } else if (this.second == 1) {
                    // Mono: each chunk is rendered straight into mp3buf and encoded at once, with
                    // the same array as both channels, so no batching or splitting is needed.
                    while (!this.cancelled) {
                        int n;
                        if (haveChecked == 1) {
                            n = this.mixer.renderChannel(mp3buf, bufsize, checkedIndex);
                        } else {
                            n = this.mixer.renderLegacy(mp3buf, bufsize);
                        }
                        // Same clamp as the stereo loop, counted in single samples against
                        // totalSamples.
                        if (n + retcount > this.totalSamples) {
                            n = this.totalSamples - retcount;
                            if (n > bufsize) {
                                n = bufsize;
                            }
                            if (n <= 0) {
                                n = -1;
                            }
                            if (n == -1) {
                                break;
                            }
                        }
                        if (n <= 0) {
                            break;
                        }
                        int bytes2 = Lame.encode(mp3buf, mp3buf, n, mp3buf2, mp3buf2.length);
                        retcount += n;
                        outfile.write(mp3buf2, 0, bytes2);
                        computed += (float) n;
                        int percent = (int) ((computed / overall_computed) * 100.0f);
                        if (percent >= 102) {
                            break;
                        } else if (percent != lastpercent) {
                            if (percent <= 100) {
                                publishProgress(new Integer[]{Integer.valueOf(percent)});
                            }
                            lastpercent = percent;
                        }
                    }
                }
                // Drains the encoder's remaining frames before the file is synced and closed.
                int flushbytes = Lame.flushEncoder(mp3buf2, mp3buf2.length);
                if (flushbytes > 0) {
                    outfile.write(mp3buf2, 0, flushbytes);
                }
                FileUtils.flushSyncAndClose(outfile);
            } catch (Exception ex3) {
                ex3.printStackTrace();
                this.errorCode = -5;
            }
        }
        try {
            Lame.closeEncoder();
        } catch (Exception ex4) {
            ex4.printStackTrace();
        }
        // Restores the engine's normal buffer size and position whether or not encoding succeeded.
        this.engine.setBufferSize(128);
        this.engine.rewindTo(0);
        // The artist comes from the artistName preference and the title is the file name without
        // its audio extension. Output of 128 bytes or less is not tagged, and tag errors leave the
        // result unchanged.
        if (this.hasMp3Tags) {
            try {
                String artistName = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("artistName", "");
                File file = new File(to);
                if (file.length() > 128) {
                    TagEditDialog.writeTags(file, artistName, AudioFileNames.stripAudioExtension(file.getName()));
                }
            } catch (Exception ex5) {
                ex5.printStackTrace();
            }
        }
        if (this.errorCode == 0) {
            return true;
        }
        return false;
    }

    @Override
    protected Integer runExport() {
        this.success = encodeToFile(this.outputPath);
        return 0;
    }

    @Override
    protected void finishExport() {
        // Undoes the changes made at the start of encodeToFile: the selection, the saved track
        // states and the disabled channels.
        this.engine.restoreSelection(-1);
        this.engine.restoreTrackStates();
        this.engine.updateViews();
        this.engine.setChannelsEnabled(true);
        this.activity.getString(R.string.exportfailed);
        this.activity.getString(R.string.something_went_wrong_exporting);
        File file = new File(this.outputPath);
        String known = this.activity.getString(R.string.done);
        String pathname = "";
        String msg;
        // When tagging is on, the success text shows the tag name and artist; otherwise it shows
        // the plain file name.
        if (this.hasMp3Tags) {
            String artistName = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("artistName", "");
            if (artistName == null || artistName.length() == 0) {
                pathname = "";
            } else {
                pathname = "\n\nArtist: " + artistName;
            }
            msg = "MP3 created.\n\nName: " + AudioFileNames.stripAudioExtension(file.getName()) + pathname;
        } else {
            msg = "MP3 created.\n\nFile: " + file.getName() + "\n";
        }
        // Cancellation replaces the message with the partial-export text and skips the media scan.
        if (this.cancelled) {
            msg = this.activity.getString(R.string.export_partial) + "\nName: " + file.getName() + pathname;
        } else {
            SessionCreator.scanMediaFile(file, this.activity);
        }
        // Each failure code replaces both the title and the message; other codes keep the done
        // title and the text built above.
        switch (this.errorCode) {
            case -8:
                known = this.activity.getString(R.string.exportmp3failed);
                msg = this.activity.getString(R.string.something_went_wrong_importingmp3_loadlibrary);
                break;
            case -7:
                known = this.activity.getString(R.string.exportmp3failed);
                msg = this.activity.getString(R.string.something_went_wrong_importingmp3_init);
                break;
            case -5:
                known = this.activity.getString(R.string.exportmp3failed);
                msg = this.activity.getString(R.string.something_went_wrong_importingmp3_encode_io);
                break;
            case -4:
                known = this.activity.getString(R.string.exportmp3failed);
                msg = this.activity.getString(R.string.something_went_wrong_importingmp3_file_type);
                break;
            case -3:
                known = this.activity.getString(R.string.exportmp3failed);
                msg = this.activity.getString(R.string.something_went_wrong_importingmp3_file_create);
                break;
            default:
                break;
        }
        // An IllegalArgumentException from dismiss is only logged, so the result is still shown
        // afterwards.
        try {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        showResult(known, msg, this.errorCode, file);
    }
}
