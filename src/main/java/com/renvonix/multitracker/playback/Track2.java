/*
 * A mixer track that stores its audio in a file named from its index under basePath, keeps loop,
 * punch and bypass state, and reads or records that file through a TrackWriter created in the
 * constructor. Settings come from an integer-keyed map: keys 0 to 8 hold id, looping, range,
 * bypass/frozen, armed, balance, volume and name, and key i+9 holds insert i's state. The effect
 * inserts are borrowed from the AudioEngine and receive the track's bypass state. File length is
 * kept in frames: bytes divided by channel count times two. The static longestLength is shared by
 * all tracks, and each open, record or resume raises it. The three read methods fill byteBuffer
 * and hand it to the writer for sample conversion.
 */
package com.renvonix.multitracker.playback;

import android.content.Context;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.edit.ClipEditor;
import com.renvonix.multitracker.edit.EditSegment;
import com.renvonix.multitracker.file.BufferedRandomAccessFile;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.effects.ParametricEqualizer;
import com.renvonix.multitracker.ui.TrackDisplay;
import com.renvonix.multitracker.ui.views.MuteButton;
import com.renvonix.multitracker.ui.views.Nameable;
import com.renvonix.multitracker.ui.views.SoloButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;

public class Track2 extends Track
{
    /**
     * Shared cap checked by recordChunk: once bytesPending reaches it, the method returns false
     * and recording stops.
     */
    protected static long bufferLimit;
    /**
     * Largest frame length or record position seen on any track. prepareFile, recordChunk,
     * resumeAt, commitTempFile and restoreFromTemp only ever raise it.
     */
    static long longestLength = 0;

    /**
     * String ids for record failures. Entries 1 to 3 follow the same order as the errorCode values
     * prepareFile sets: 1 file not found, 2 I/O error, 3 null reference.
     */
    public static final int[] RECORD_FAILED_MESSAGES = {
        R.string.recordFailedMsg,
        R.string.recordFailedFileNotFoundMsg,
        R.string.recordFailedFileIOMsg,
        R.string.recordFailedFileNullMsg,
        R.string.recordFailedUnknownMsg,
        R.string.recordFailedTrackFileNotFoundMsg,
        R.string.recordFailedTrackFileIOMsg,
        R.string.recordFailedTrackFileNullMsg,
        R.string.recordFailedTrackUnknownMsg
    };

    /**
     * Offset handed to audioFile.seekTo by seekToReadOffset. prepareFile resets it to 0 before
     * seeking.
     */
    long readPosition = 0;
    int readResult = 0;
    protected RandomAccessFile randomFile;
    /**
     * Open handle on the track file. openFile replaces it, and prepareFile and commitTempFile
     * close the previous one first.
     */
    protected BufferedRandomAccessFile audioFile;
    protected FileOutputStream outStream;
    protected FileOutputStream tempOutStream;
    protected File backupFile;
    /**
     * Writer that does the real recording, seeking and sample conversion for this track.
     * createEngine links it back to this track.
     */
    public TrackWriter engine3;
    protected int bufferBytes;
    /**
     * Offset into byteBuffer where readFromFile starts its next read. Each successful or empty
     * read resets it to 0.
     */
    protected int readOffset;
    protected float rate;
    public float peak = 0;
    /**
     * Linear multiplier from setGain. It is 1 at progress 100.
     */
    protected float gain = 1;
    /**
     * Track length in frames, not bytes (see openFile).
     */
    protected long length;
    protected boolean monitoring;
    protected String fileName;
    protected boolean stopping;
    public int balance;
    public boolean dirty;
    /**
     * Raw 16-bit sample bytes read from the file before the writer converts them. prepareFile and
     * reopen reset it to 256 bytes, and readNext may enlarge it.
     */
    protected byte[] byteBuffer;
    protected byte[] scratchBuffer;
    protected boolean paused;
    protected boolean overflowed;
    protected boolean loaded;
    protected boolean opened;
    /**
     * Frame where the current recording began. recordChunk reports basePosition + bytesPending as
     * the live position.
     */
    protected int basePosition;
    /**
     * Current frame. readNext clamps it to the writer's length at the end, and
     * readWrapped/readLooped fold it back into their loop range.
     */
    protected int position;
    protected int latency;
    protected boolean suspended;
    /**
     * Set by readLooped once playback reaches the end of the written data before the loop end. It
     * is cleared on wrap-around and by setEffectActive.
     */
    protected boolean wrapped;
    private String[] trackNames;
    public boolean recording;
    public boolean waiting;
    public String basePath = "";
    public int volume;
    public short[] peakBuffer;
    public short[] waveBuffer;
    public boolean frozen;
    protected boolean looping;
    /**
     * Track-local loop range used by readWrapped and by getDuration when the engine is not
     * playing. prepareFile sets endPosition to the full length when it is still 0.
     */
    protected int startPosition;
    protected int endPosition;
    /**
     * Added to loopStart by setLoopStart to give loopEnd.
     */
    protected int bufferOffset;
    /**
     * Amount recorded in the current take. recordChunk only reads it, comparing it against the
     * loop room, the calibration limit and bufferLimit.
     */
    protected int bytesPending;
    public int index;
    public FrameListener frameListener;
    protected BufferSink listener3;
    protected int loopStart;
    protected int loopEnd;
    protected boolean ready;
    long lastTouch;
    int readCount = 0, lastCount = 0, pendingCount = 0, lastReadCount = 0;
    int chunkCount = 0;
    long pendingTime = 0;
    public boolean synced = true;
    protected boolean locked3;
    /**
     * bypassed mirrors the last setChecked argument. setChecked(true) enables the track, and
     * frozen always forces it back to false.
     */
    public boolean failed, bypassed;
    /**
     * limit is the calibration stop point checked in recordChunk.
     */
    public int limit, mark;
    public boolean selected2;
    public List<EditSegment> edits;
    public boolean busy, armed2;
    public boolean clipped, hidden;
    public boolean limited;
    public boolean monitoring2;
    /**
     * Effect tracks taken from the engine by load, one per engine.effectCount. Most methods here
     * index them without a null check, so load must run first.
     */
    public Track[] inserts;
    /**
     * 0 after a successful prepareFile, otherwise 1, 2 or 3 depending on the exception caught.
     */
    public int errorCode;
    public String trackName;
    private AudioSource levelControl;
    private PanTrack fader;
    /**
     * TEMP_SUFFIX names the side file that commitTempFile and restoreFromTemp move over the track
     * file.
     */
    public static String TEMP_SUFFIX = "_temp", PART_SUFFIX = "_part", VOLUME_KEY = "vol", AMP_KEY = "amp";
    public Nameable label;
    public SoloButton soloButton;
    public MuteButton muteButton;
    protected TrackDisplay view;
    /**
     * recordChunk calls onFrame after every non-empty chunk is written, passing the chunk length
     * and the same array. It must be set before recording starts.
     */
    public interface FrameListener
    {
        public void onFrame(int count, byte[] tempBuffer);
    }

    /**
     * The writer is created first and the index is assigned before updateFileName, because the
     * file name is derived from the index. super.setId is used instead of the override, so the
     * engine's mono flag is not touched during construction.
     */
    public Track2(int index, AudioConfig config, AudioEngine engine)
    {
        createEngine(0);
        this.engine = engine;
        this.index = index;
        updateFileName();
        this.config = config;
        byteBuffer = new byte[256];
        super.setId(1);
        scratchBuffer = new byte[256];
    }

    /**
     * Same setup without an engine, at a fixed index 4, so the file name is "Track05". The engine
     * field is left as inherited.
     */
    public Track2(AudioConfig config)
    {
        createEngine(0);
        this.index = 4;
        updateFileName();
        this.config = config;
        byteBuffer = new byte[256];
        super.setId(1);
        scratchBuffer = new byte[256];
    }

    public final void createEngine(int engineId)
    {
        engine3 = TrackWriter.create(engineId);
        engine3.setTrack(this);
    }

    /**
     * Replaces the read buffer and opens the file only if no handle exists yet. An existing handle
     * is kept as is.
     */
    public final void reopen()
    {
        byteBuffer = new byte[256];
        if (audioFile == null) prepareFile();
    }

    /**
     * Also flushes the buffer sink so stale data from before the enable is not played.
     */
    @Override
    public final void enable()
    {
        super.enable();
        if (listener3 != null) listener3.flush();
    }

    public final boolean isPaused()
    {
        return this.paused;
    }

    /**
     * The index is appended to a literal "Track0", so index 0 gives "Track01" and index 9 gives
     * "Track010".
     */
    private void updateFileName()
    {
        this.fileName = "Track0" + (index + 1);
    }

    public final String getPath()
    {
        return basePath + fileName;
    }

    @Override
    public final int getLevel()
    {
        return index;
    }

    public final String getFileName()
    {
        return this.fileName;
    }

    public final boolean isReady()
    {
        return ready;
    }

    public final void clearReady()
    {
        this.ready = false;
    }

    public static void setBufferLimit(long limit)
    {
        bufferLimit = limit;
    }

    public static void setLongestLength(long longest)
    {
        longestLength = longest;
    }

    public static long getLongestLength()
    {
        return longestLength;
    }

    /**
     * Pushes the current length to the new view at once, so it shows the recorded extent without
     * waiting for the next position update.
     */
    public final void setView(TrackDisplay view)
    {
        this.view = view;
        if (this.view != null) this.view.onRecordPosition(index, length);
    }

    public final void setListener(BufferSink listener2)
    {
        this.listener3 = listener2;
    }

    /**
     * A state of 1 leaves the monitoring flag unchanged.
     */
    public final void setMonitoringFor(boolean monitoring, int state)
    {
        if (state != 1) this.monitoring = monitoring;
    }

    public final void setMonitoring(boolean monitoring)
    {
        this.monitoring = monitoring;
    }

    public final void clearLooping()
    {
        this.looping = false;
    }

    /**
     * Modes 1 and 2 only set the flag. Any other mode, when looping is switched on, also seeks the
     * writer to startPosition through setEffectActive, which clears wrapped. The engine refreshes
     * in every case.
     */
    public final void setLooping(boolean looping, int mode)
    {
        this.looping = looping;
        if (mode != 1 && mode != 2 && this.looping) setEffectActive(startPosition, true);
        engine.refreshState();
    }

    /**
     * Flag-only version used while loading settings, so no seek happens.
     */
    private void setLoopingFlag(boolean looping)
    {
        this.looping = looping;
        engine.refreshState();
    }

    public final int getStartPosition()
    {
        return startPosition;
    }

    public final int getEndPosition()
    {
        return endPosition;
    }

    public final int getStartOffset()
    {
        return startPosition;
    }

    public final int getLoopStart()
    {
        return this.loopStart;
    }

    public final int getLoopEnd()
    {
        return this.loopEnd;
    }

    public final int getBufferOffset()
    {
        return bufferOffset;
    }

    public final int getEndIndex()
    {
        return this.endPosition;
    }

    public final boolean isLooping()
    {
        return looping;
    }

    public final void setEndPosition(int end2)
    {
        this.endPosition = end2;
    }

    /**
     * Waits up to about 100 ms for loading, then sets the loop end relative to the start. For
     * example, start 1000 with bufferOffset 512 gives loopEnd 1512.
     */
    public final void setLoopStart(int start)
    {
        waitForLoad();
        this.loopStart = start;
        this.loopEnd = this.loopStart + bufferOffset;
    }

    public final void setEffectEnabled(int index, boolean enabled)
    {
        engine3.setLoopStart(index, enabled);
    }

    @Override
    public final void refresh()
    {
        super.refresh();
    }

    /**
     * Progress up to 100 scales linearly to 0..1, and each 20 steps above 100 add 1. So 50 gives
     * 0.5, 100 gives 1.0 and 140 gives (40/20)+1 = 3.0.
     */
    public final void setGain(int progress)
    {
        float p = progress;
        gain = p > 100 ? (((p - 100) / 20) + 1) : (p / 100);
    }

    @Override
    public final void disable()
    {
        super.disable();
    }

    /**
     * Copies id, loop range, the engine's balance and volume for the other index, and every
     * insert's state through serialize/loadState. The loop runs over this.inserts, so
     * other.inserts must be at least as long.
     */
    public final void copyFrom(Track2 other)
    {
        setId(other.getRootId());
        this.looping = other.looping;
        this.startPosition = other.startPosition;
        this.endPosition = other.endPosition;
        this.engine.gainTracks[index].setValue(this.engine.gainTracks[other.index].getValue(0), false);
        this.engine.monoTracks[index].setVolume(this.engine.monoTracks[other.index].getValue(0));

        for (int i = 0; i < this.inserts.length; i++)
        {
            this.inserts[i].loadState(other.inserts[i].serialize("_"));
        }
    }

    public void onCopy(Track2 other, Context context)
    {
    }

    /**
     * Must run before the insert-dependent methods: it sets the path and file name, creates the
     * directory, and fills inserts from the engine in eqOrder. The track is then disabled before
     * any settings are applied.
     */
    public final void load(String settingsString, String basePath, AudioEngine engine)
    {
        this.basePath = basePath;
        updateFileName();

        if (!FileUtils.dirExists(this.basePath)) FileUtils.makeDirs(this.basePath);

        this.trackName = null;
        this.inserts = new Track[engine.effectCount];

        for (int i = 0; i < this.inserts.length; i++)
        {
            this.inserts[i] = engine.getTrackAt(engine.eqOrder[i], index);
        }

        super.disable();

        // Any parse failure, such as a non-numeric value, jumps to the catch. Settings already
        // applied stay, and the rest keep their previous values.
        HashMap<Integer, String> map = FileUtils.splitToMap(settingsString);

        try
        {
            // Resets the id before any key is read, so a failure before key 0 still leaves id 1.
            setId(1);
            this.trackName = map.containsKey(8) ? map.get(8) : null;

            if (label != null) this.label.setName(this.trackName);

            setId(map.containsKey(0) ? Integer.parseInt(map.get(0)) : 1);
            setLoopingFlag(map.containsKey(1) ? Integer.parseInt(map.get(1)) == 1 : false);
            this.startPosition = map.containsKey(2) ? Integer.parseInt(map.get(2)) : this.startPosition;
            this.endPosition = map.containsKey(3) ? Integer.parseInt(map.get(3)) : this.endPosition;

            // A one-character value is the bypass flag alone. A longer value holds a bypass digit
            // followed by a frozen digit.
            String bypassString = map.containsKey(4) ? map.get(4) : "0";

            if (bypassString.length() < 2)
            {
                int bypassed = map.containsKey(4) ? Integer.parseInt(map.get(4)) : 0;
                setChecked(bypassed == 1);
            }
            else
            {
                // setChecked runs before setFrozen, so freezing wins. "11" ends frozen and not
                // bypassed, because setFrozen(true) calls setChecked(false). "10" ends bypassed
                // and not frozen.
                int bypassed2 = Integer.parseInt(bypassString.substring(0, 1));
                int frozen2 = bypassString.length() > 1 ? Integer.parseInt(bypassString.substring(1, 2)) : 0;
                setChecked(bypassed2 == 1);
                setFrozen(frozen2 == 1);
            }

            this.armed2 = map.containsKey(5) ? Integer.parseInt(map.get(5)) == 1 : false;
            this.balance = map.containsKey(6) ? Integer.parseInt(map.get(6)) : AudioSource.DEFAULT_VALUE;
            // Balance and volume are pushed into the engine's per-index slots, not only stored.
            // The defaults are AudioSource.DEFAULT_VALUE and 50.
            engine.gainTracks[index].setValue(this.balance, false);
            this.volume = map.containsKey(7) ? Integer.parseInt(map.get(7)) : 50;
            engine.monoTracks[index].setVolume(this.volume);

            for (int i = 0; i < this.inserts.length; i++)
            {
                // Inserts past index 6 load only EQ2 data (only when the engine has an EQ) into the
                // engine's slot-15 track and PSH data into its slot-5 pitch shifter, for this index.
                if (i > 6)
                {
                    String d = (map.containsKey(i + 9) ? map.get(i + 9) : null);
                    if (d != null && engine.hasEq && d.contains("EQ2")) engine.getTrackAt(15, index).loadState(d);
                    else if (d != null && d.startsWith("PSH")) engine.getTrackAt(5, index).loadState(d);
                }
                else
                {
                    // Insert i reads key i+9, so insert 0 reads key 9. A missing key passes null
                    // to loadState.
                    inserts[i].loadState(map.containsKey(i + 9) ? map.get(i + 9) : null);
                }
            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Returns a message for a null map, or for one with fewer than 9 entries (the fixed keys 0 to
     * 8 used by load). Otherwise it returns null. Only the count is checked, not which keys are
     * present.
     */
    public static String describeCorruption(int index, HashMap<Integer, String> map)
    {
        if (map != null)
        {
            if (map.size() < 9) return "Settings corrupt for track " + index;
        }
        else
        {
            return "Empty trackmap";
        }

        return null;
    }

    /**
     * Unlike load, this neither builds inserts nor catches exceptions. inserts must already be
     * set, and a bad number throws to the caller after earlier fields were applied. All inserts,
     * including those past index 6, read key i+9 directly. A null map does nothing.
     */
    public final void applySettings(AudioEngine engine, HashMap<Integer, String> map)
    {
        if (map != null)
        {
            this.trackName = map.containsKey(8) ? map.get(8) : null;

            if (this.label != null) this.label.setName(this.trackName);

            setId(map.containsKey(0) ? Integer.parseInt(map.get(0)) : 1);
            setLoopingFlag(map.containsKey(1) ? Integer.parseInt(map.get(1)) == 1 : false);
            this.startPosition = map.containsKey(2) ? Integer.parseInt(map.get(2)) : this.startPosition;
            this.endPosition = map.containsKey(3) ? Integer.parseInt(map.get(3)) : this.endPosition;

            String bypassString = map.containsKey(4) ? map.get(4) : "0";

            if (bypassString.length() < 2)
            {
                int b = map.containsKey(4) ? Integer.parseInt(map.get(4)) : -1;
            }
            else
            {
                int bypassed = Integer.parseInt(bypassString.substring(0, 1));
                int bypassed2 = bypassString.length() > 1 ? Integer.parseInt(bypassString.substring(1, 2)) : 0;
            }

            boolean recArmed2 = map.containsKey(5) ? Integer.parseInt(map.get(5)) == 1 : false;
            this.balance = map.containsKey(6) ? Integer.parseInt(map.get(6)) : AudioSource.DEFAULT_VALUE;
            engine.gainTracks[index].setValue(this.balance, false);
            this.volume = map.containsKey(7) ? Integer.parseInt(map.get(7)) : 50;
            engine.monoTracks[index].setVolume(this.volume);

            for (int i = 0; i < this.inserts.length; i++)
            {
                inserts[i].loadState(map.containsKey(i + 9) ? map.get(i + 9) : null);
            }
        }
    }

    /**
     * Returns the first insert whose slot equals type, or null. inserts must not be null.
     */
    public final Track getInsertByType(int type)
    {
        for (int i = 0; i < inserts.length; i++)
        {
            if (this.inserts[i].slot == type) return this.inserts[i];
        }

        return null;
    }

    /**
     * Reports the enabled state of the first insert with a matching slot. Returns false when
     * inserts is null or no slot matches.
     */
    public final boolean isInsertActive(int type)
    {
        if (this.inserts == null) return false;

        for (int i = 0; i < this.inserts.length; i++)
        {
            if (this.inserts[i].slot == type) return this.inserts[i].isEnabled();
        }

        return false;
    }

    /**
     * Moves the track to a new directory and then fully resets it. onReset then deletes the first
     * "old" file under the new path.
     */
    public final void setBasePath(String path)
    {
        basePath = path;
        updateFileName();

        if (this.label != null) this.label.setName(null);

        onReset();
    }

    /**
     * busy is held for the whole reset. The order matters: the insert reset runs before the final
     * mono-flag update, so the flag reflects the reset inserts.
     */
    @Override
    public final void onReset()
    {
        this.busy = true;
        clearPeak();
        setId(1);
        this.looping = false;
        this.startPosition = 0;
        this.endPosition = 0;
        setChecked(false);

        // With an engine, solo is cleared. Without one, only the frozen state is cleared, and the
        // engine-slot defaults below are skipped.
        if (this.engine != null)
        {
            this.engine.setSolo(index, false);
        }
        else
        {
            setFrozen(false);
        }

        super.disable();
        this.armed2 = false;
        deleteOldFiles();
        if (this.engine != null)
        {
            // Default balance is 70 and volume 50 here, unlike load's defaults.
            this.engine.gainTracks[index].setValue(70, false);
            this.engine.monoTracks[index].setVolume(50);
        }
        resetInserts();
        if (this.engine != null) this.engine.monoTracks[index].updateMonoFlag();
        this.busy = false;
    }

    /**
     * Same reset as onReset but keeps bypass, solo and frozen state as they are, and requires a
     * non-null engine.
     */
    public final void clearRecording()
    {
        this.busy = true;
        clearPeak();
        setId(1);
        this.looping = false;
        this.startPosition = 0;
        this.endPosition = 0;
        super.disable();
        this.armed2 = false;
        deleteOldFiles();
        this.engine.gainTracks[index].setValue(70, false);
        this.engine.monoTracks[index].setVolume(50);
        resetInserts();
        this.engine.monoTracks[index].updateMonoFlag();
        this.busy = false;
    }

    /**
     * Like clearRecording but sets the given id and also clears bypass.
     */
    public final void resetTo(int counters)
    {
        this.busy = true;
        clearPeak();
        setId(counters);
        this.looping = false;
        this.startPosition = 0;
        this.endPosition = 0;
        setChecked(false);
        super.disable();
        this.armed2 = false;
        deleteOldFiles();
        this.engine.gainTracks[index].setValue(70, false);
        this.engine.monoTracks[index].setVolume(50);
        resetInserts();
        this.engine.monoTracks[index].updateMonoFlag();
        this.busy = false;
    }

    /**
     * Each insert is reset, then enabled, then setEnabled(false), in that order. Null entries are
     * skipped.
     */
    private void resetInserts()
    {
        if (this.inserts != null)
        {
            for (int i = 0; i < this.inserts.length; i++)
            {
                if (this.inserts[i] != null)
                {
                    this.inserts[i].onReset();
                    this.inserts[i].enable();
                    this.inserts[i].setEnabled(false);
                }
            }
        }
    }

    /**
     * After setting the id it refreshes the engine's mono flag for this index. A missing engine or
     * slot is caught and printed, so the call still succeeds before an engine is attached.
     */
    @Override
    public final void setId(int counters)
    {
        super.setId(counters);

        try
        {
            this.engine.monoTracks[index].updateMonoFlag();
        }
        catch (NullPointerException error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Converts the byte length to frames by dividing by channels times 2 bytes. For example, 88200
     * bytes in stereo give 22050 frames. A length of 0 skips the division.
     */
    protected final void openFile(File file) throws IOException
    {
        this.audioFile = new BufferedRandomAccessFile(this.config, file);
        this.length = this.audioFile.length();

        if (this.length > 0)
        {
            this.length /= getRootId() * 2;
        }
    }

    /**
     * audioFile must be non-null. Only IOException is caught.
     */
    public final void closeFile()
    {
        try
        {
            this.audioFile.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes any old handle, creates the directory and an empty file when needed, then opens it
     * and rewinds every position. The three exception types set errorCode 1, 2 or 3. loaded is set
     * even on failure, so waitForLoad does not stall. Returns true only when opening succeeded.
     */
    public final boolean prepareFile()
    {
        clearPeak();
        errorCode = 0;
        String path = this.basePath + this.fileName;
        closeQuietly(this.audioFile);

        try
        {
            if (!FileUtils.dirExists(this.basePath)) FileUtils.makeDirs(this.basePath);

            File file = new File(path);
            if (!file.exists()) file.createNewFile();

            openFile(file);
            if (this.length > longestLength) longestLength = this.length;
            // A zero end position means no range was stored yet, so the whole file becomes the
            // range.
            if (this.endPosition == 0 && this.length > 0) this.endPosition = (int) this.length;
            this.position = 0;
            this.readPosition = 0;
            this.basePosition = 0;
            this.byteBuffer = new byte[256];
            if (this.listener3 != null) this.listener3.flush();

            seekToReadOffset();
            failed = false;
            errorCode = 0;
        }
        catch (FileNotFoundException error)
        {
            error.printStackTrace();
            failed = true;
            errorCode = 1;
        }
        catch (IOException error)
        {
            error.printStackTrace();
            failed = true;
            errorCode = 2;
        }
        catch (NullPointerException error)
        {
            error.printStackTrace();
            errorCode = 3;
            failed = true;
        }

        loaded = true;

        // View and mono-slot refresh errors are printed and do not affect the return value.
        try
        {
            if (this.view != null) this.view.onRecordPosition(index, this.length);
            this.engine.monoTracks[index].refresh();
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

        return !failed;
    }

    /**
     * Accepts null and prints any close error instead of throwing.
     */
    protected static void closeQuietly(BufferedRandomAccessFile file)
    {
        if (file == null) return;

        try
        {
            file.close();
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Returns true to keep recording. It returns false when paused or not recording, when the
     * engine's loop has no room left, when a calibration take reaches limit, or when bytesPending
     * reaches bufferLimit. An empty chunk returns true with no effect.
     */
    public boolean recordChunk(byte[] data, int length)
    {
        if (paused || !recording) return false;

        if (length > 0)
        {
            // Writing and notifying happen before the stop checks, so the chunk that triggers a
            // stop is still written and reported.
            this.engine3.processAndWrite(data, length);
            this.frameListener.onFrame(length, data);

            if (this.engine.playing && (this.engine.loopEnd - this.engine.loopStart) > 0)
            {
                // Room is measured from the record start to the engine's loop end. With
                // basePosition 1000 and loopEnd 5000, a bytesPending of 4100 with readOffset 0
                // exceeds 4000 and sets overflowed, which makes render return -1.
                if ((this.bytesPending - this.readOffset) > (this.engine.loopEnd - this.basePosition))
                {
                    this.overflowed = true;
                    return false;
                }
            }
            else
            {
                // Outside loop playback, a calibration take stops at limit samples.
                if (this.calibrating && this.bytesPending >= this.limit) return false;
            }

            this.position = this.basePosition + this.bytesPending;

            if (this.position > longestLength) longestLength = this.position;

            int bytesWritten = this.bytesPending;
            int newTime = this.position;

            // The view gets the absolute position, base plus pending, not the pending count.
            if ((this.view != null) && (bytesWritten >= 0)) this.view.onPlaybackPosition(index, newTime);
            if (this.bytesPending >= bufferLimit) return false;
        }

        return true;
    }

    /**
     * Clearing wrapped makes readLooped start its end-of-data handling fresh after the seek.
     */
    public final void setEffectActive(int position, boolean active)
    {
        this.wrapped = false;
        this.engine3.seekTo(position, active);
    }

    public final int getPosition()
    {
        return position;
    }

    /**
     * Total returns the full length. During playback it returns the engine loop clipped to the
     * file: with length 10000 and loop 2000..12000 it is 10000-2000 = 8000, and a loop start past
     * the end gives 0. When stopped it returns the local loop span if looping.
     */
    public final long getDuration(boolean total)
    {
        if (total) return length;

        if (engine.playing)
        {
            if (this.engine.loopStart > length) return 0L;
            else if (this.engine.loopEnd < length) return engine.loopEnd - engine.loopStart;
            else return length - this.engine.loopStart;
        }
        else
        {
            if (this.looping) return this.endPosition - this.startPosition;
        }

        return length;
    }

    public final int getBasePosition()
    {
        return basePosition;
    }

    /**
     * The file is closed and deleted first, so the media scan runs on the path after removal.
     */
    public final void scanFile(Context ctx)
    {
        deleteFiles();
        SessionCreator.scanMediaFile(FileUtils.toFile(basePath + fileName), ctx);
    }

    /**
     * Closes the handle but leaves the reference in audioFile, then deletes basePath + fileName.
     */
    public final void deleteFiles()
    {
        if (audioFile != null)
        {
            try
            {
                audioFile.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        FileUtils.deletePath(basePath + fileName);
    }

    /**
     * Stopping a recording stamps lastTouch with the current time. Starting it leaves lastTouch
     * unchanged.
     */
    public final void setRecording(boolean recording)
    {
        if (!recording) lastTouch = System.currentTimeMillis();
        this.recording = recording;
    }

    /**
     * Same as setFrozen but without refreshing the solo and mute buttons. Freezing calls
     * setChecked(false), which also stores bypassed as false, so a later unfreeze reapplies false.
     */
    public final void setFrozenQuiet(boolean frozen2)
    {
        this.frozen = frozen2;

        if (this.frozen)
        {
            super.disable();
            setChecked(false);
        }
        else
        {
            setChecked(this.bypassed);
        }
    }

    /**
     * Per-track directory basePath + "FILES/" + fileName, created with parents when missing.
     */
    public static File getFilesDir(Track2 track)
    {
        File dir = new File(track.basePath + "FILES" + "/" + track.fileName);

        if (!dir.exists()) dir.mkdirs();

        return dir;
    }

    /**
     * Drops the previous undo files, moves the current track file into the track's files directory
     * under a name built from the channel count and byte length, then writes the serialized
     * settings next to it. After the move the track path is empty until a new file is created.
     */
    public final void saveUndo(int spaceLeft)
    {
        UndoFiles.deleteUndoFiles(this);
        File currentFile = new File(this.basePath + this.fileName);
        String newName = fileName + UndoFiles.makeFileName("undo", spaceLeft, 1);
        File undoDir = getFilesDir(this);
        File newFile = new File(undoDir, UndoFiles.buildFileName(newName, 0, getRootId(), currentFile.length()));
        currentFile.renameTo(newFile);
        String settingsName = fileName + "undo_SETTINGS";
        File settingsFile = new File(undoDir, settingsName);
        FileUtils.writeStringToFile(FileUtils.serializeTrack(this, FileUtils.separator), settingsFile);
    }

    /**
     * Copies the engine's recording-thread flag into synced before asking the writer whether it
     * can open for writing.
     */
    public final boolean isEngineReady()
    {
        synced = this.engine.recordingThreadBuffer;
        return engine3.openForWriting();
    }

    /**
     * Clears the stop and wait flags and flushes the sink before waiting for load, so
     * finishWriting runs with an idle view and an empty buffer.
     */
    public final void stopAndClose(Context context)
    {
        this.stopping = false;
        this.waiting = false;

        if (this.view != null) this.view.active = false;
        if (this.listener3 != null) this.listener3.flush();

        waitForLoad();
        engine3.finishWriting(context);
    }

    /**
     * Polls every 20 ms for about 100 ms, then marks the track loaded either way. On return loaded
     * is always true.
     */
    protected final void waitForLoad()
    {
        if (loaded) return;

        long startTime = System.currentTimeMillis();

        while (!loaded)
        {
            ViewUtils.sleepQuietly(20);
            if (System.currentTimeMillis() > (startTime + 100)) break;
        }

        this.loaded = true;
    }

    /**
     * Recomputes the frame length from the open file. If no handle exists, the
     * NullPointerException path calls prepareFile, which opens one. A zero length rewinds position
     * to 0. A writer overflow is cleared and reported to the engine with action 6.
     */
    protected final void resumeAt(int start, Context ctx, boolean scanFiles)
    {
        try
        {
            position = start;
            this.length = this.audioFile.length();
            this.length /= getRootId() * 2;

            if (this.length > longestLength) longestLength = this.length;
        }
        catch (IOException error)
        {
            error.printStackTrace();
        }
        catch (NullPointerException error)
        {
            error.printStackTrace();
            prepareFile();
        }

        if (scanFiles) SessionCreator.scanMediaFile(FileUtils.toFile(getPath()), ctx);

        if (length > 0)
        {
            try
            {
                engine3.updateTrackState();
            }
            catch (NullPointerException error)
            {
                error.printStackTrace();
            }
        }
        else position = 0;

        opened = true;
        overflowed = false;
        clearPeak();

        if (this.view != null) this.view.onTrackPosition(this, index, engine3.getLength(), position);

        this.engine.refreshView();
        setChecked(this.bypassed);

        if (engine3.overflowed)
        {
            engine3.overflowed = false;
            this.engine.recordingThreadBuffer = false;
            this.engine.sendAction(6);
        }
    }

    public final void notifyView()
    {
        if (view != null) view.onTrackPosition(this, index, engine3.getLength(), position);
    }

    /**
     * Unless stopping, polls every 50 ms for about 300 ms until opened, ticking the engine timer
     * on each pass. engine.finishing is cleared in every case, including when stopping.
     */
    public final void waitForOpen()
    {
        if (!this.stopping)
        {
            this.waiting = true;
            long time = System.currentTimeMillis();

            while (!opened)
            {
                ViewUtils.sleepQuietly(50);
                if (System.currentTimeMillis() > time + 300) break;
                this.engine.updateTimer();
            }
        }

        this.engine.finishing = false;
    }

    /**
     * Deletes only the first file found whose name starts with fileName + "old". A missing
     * directory makes listFiles return null, and nothing is deleted.
     */
    public final void deleteOldFiles()
    {
        File dir = new File(basePath);
        File[] files = dir.listFiles();
        File theFile = null;

        for (int i = 0, fLen = files == null ? 0 : files.length; i < fLen; ++i)
        {
            if (files[i].getName().startsWith(fileName + "old"))
            {
                theFile = files[i];
                break;
            }
        }

        if (theFile != null) theFile.delete();
    }

    public final void seekToReadOffset()
    {
        try
        {
            audioFile.seekTo(this.readPosition);
        }
        catch (IOException error)
        {
            error.printStackTrace();
        }
    }

    public final void setEnginePosition(int offset)
    {
        engine3.onSeek(offset);
    }

    /**
     * Returns -1 while recording, finishing or after a loop overflow, so the mixer skips this
     * track. Otherwise it returns the writer's sample count.
     */
    @Override
    public final int render(short[] buffer, int length)
    {
        if (this.recording || this.engine.finishing || this.overflowed) return -1;

        return engine3.read(buffer, length);
    }

    public final synchronized void setEngineVolume(float volume)
    {
        engine3.setGain(volume);
    }

    /**
     * When readOffset has reached the request size it is reduced by length divided by channels.
     * Bytes are then read into byteBuffer from readOffset, and any positive read resets the offset
     * and converts length samples. Otherwise it returns 0.
     */
    final int readFromFile(short[] buffer, int length) throws IOException
    {
        if (this.readOffset >= length)
        {
            this.readOffset -= length / getRootId();
        }

        if (readOffset < length)
        {
            this.readResult = audioFile.read(this.byteBuffer, this.readOffset, (length - this.readOffset) * 2);

            if (this.readResult > 0)
            {
                this.readOffset = 0;
                return fillFromEngine(buffer, length);
            }
            else
            {
                this.readOffset = 0;
            }
        }

        return 0;
    }

    protected final int fillFromEngine(short[] buff, int len)
    {
        return engine3.convertToSamples(buff, len);
    }

    /**
     * length counts 16-bit samples, so length*2 bytes are read and position moves in frames. In
     * stereo, 512 samples read 1024 bytes and advance 256 frames. Returns -1 without a file.
     */
    protected final int readNext(short[] buffer, int length) throws IOException
    {
        if ((position + length / getRootId()) > engine3.getLength()) byteBuffer = new byte[length * 2];
        if (audioFile == null) return -1;

        readResult = audioFile.read(byteBuffer, 0, length * 2);

        // End of data, or a block reaching past the writer's length, clamps position to the end
        // and counts this track as ended in the engine. Only the bytes actually read are
        // converted.
        if (readResult == -1 || (position + (length / getRootId())) > engine3.getLength())
        {
            position = (int) engine3.getLength();
            this.engine.endedTrackCount++;
            this.engine.selectedTrack = this;
            if (readResult >= 0) lastReadCount = readResult;
            readCount = readResult > 0 ? readResult / 2 : 0;
        }
        else
        {
            position += readResult / 2 / getRootId();
            readCount = (readResult / 2);
        }

        return fillFromEngine(buffer, readCount);
    }

    /**
     * Loops inside startPosition..endPosition. Mono example: start 100, end 1000, position 900,
     * length 256. Position becomes 1156, wraps to 100 + 1156 % 1000 = 256. firstPart is 100 frames
     * (200 bytes) from the tail, then a seek to byte 200 and the remaining 312 bytes.
     */
    protected final int readWrapped(short[] buffer, int length) throws IOException
    {
        float lastPos = position;
        position += length / getRootId();

        if (position > endPosition)
        {
            position = startPosition + position % endPosition;
            int firstPart = (int) (endPosition - lastPos);
            readResult = audioFile.read(byteBuffer, 0, firstPart * 2);
            audioFile.seekTo(startPosition * 2 * getRootId());
            readResult = audioFile.read(byteBuffer, firstPart * 2, ((length * 2) - (firstPart * 2)));
        }
        else
        {
            readResult = audioFile.read(byteBuffer, 0, length * 2);
        }

        // The full request is always converted, whatever byte count the reads returned.
        readCount = length;
        return fillFromEngine(buffer, readCount);
    }

    /**
     * Loops over the engine's loop range. If the written data ends before loopEnd, it reads the
     * remainder, sets wrapped, and returns 0 on later calls until position passes loopEnd. It then
     * seeks back inside the loop and reads a full block, returning -2 instead of samples when the
     * track is active.
     */
    protected final int readLooped(short[] buffer, int length) throws IOException
    {
        float lastPos = position;
        position += length / getRootId();

        if (wrapped)
        {
            if (position > this.engine.loopEnd)
            {
                wrapped = false;
                // Same fold as the unwrapped case: with loopStart 0 and loopEnd 8000, position
                // 8200 becomes 0 + 8200 % 8000 = 200.
                position = this.engine.loopStart + position % this.engine.loopEnd;
                audioFile.seekTo(position * 2 * getRootId());
                readResult = audioFile.read(byteBuffer, 0, length * 2);

                if (isActive()) return -2;

                readCount = length;
                return fillFromEngine(buffer, readCount);
            }
            else
            {
                return 0;
            }
        }

        if (position > this.engine.loopEnd)
        {
            position = this.engine.loopStart + position % this.engine.loopEnd;
            int firstPart = (int) (this.engine.loopEnd - lastPos);
            readResult = audioFile.read(byteBuffer, 0, firstPart * 2);
            audioFile.seekTo((this.engine.loopStart * 2) * getRootId());
            readResult = audioFile.read(byteBuffer, firstPart * 2, ((length * 2) - (firstPart * 2)));
        }
        else
        {
            if (position >= engine3.getLength())
            {
                wrapped = true;
                // This local shadows the pendingCount field and holds only the frames left before
                // the end of the written data.
                int pendingCount = (int) (engine3.getLength() - lastPos);
                readResult = audioFile.read(byteBuffer, 0, pendingCount * 2);
            }
            else
            {
                readResult = audioFile.read(byteBuffer, 0, length * 2);
            }
        }

        readCount = length;
        return fillFromEngine(buffer, readCount);
    }

    /**
     * Falls back to the engine's balance slot for this index while the field is null.
     */
    public final AudioSource getLevelControl()
    {
        if (levelControl == null)
        {
            return this.engine.gainTracks[index];
        }

        return levelControl;
    }

    /**
     * Falls back to the engine's mono slot for this index while the field is null.
     */
    public final PanTrack getFader()
    {
        if (fader == null)
        {
            return this.engine.monoTracks[index];
        }

        return fader;
    }

    /**
     * An insert in slot 15 adds its activeBands length whatever its state, and that cast requires
     * it to be a ParametricEqualizer. Any other insert counts once if it is enabled and not
     * active, or if it is checked.
     */
    public final int countActiveInserts()
    {
        int i = 0;

        for (int j = 0; j < this.inserts.length; j++)
        {
            if (this.inserts[j].slot == 15) i += ((ParametricEqualizer) this.inserts[j]).activeBands.length;
            else if ((this.inserts[j].enabled && !this.inserts[j].isActive()) || this.inserts[j].checked) i++;
        }

        return i;
    }

    public final boolean applyAction(ClipEditor.ProgressListener listener)
    {
        return engine3.trySelection(listener, false);
    }

    public final boolean applyActionOpt(ClipEditor.ProgressListener listener, boolean fix)
    {
        return engine3.tryPaste(listener, fix);
    }

    public final void requestUpdate()
    {
        engine.sendAction(6);
    }

    public final boolean isLocked()
    {
        return locked3;
    }

    public final void setRate(int counters)
    {
        rate = counters;
    }

    /**
     * The name is saved to settings only when notify is true. Otherwise only the field changes,
     * and the label is not updated here.
     */
    public final void renameTrack(String name, boolean notify, Context context)
    {
        this.trackName = name;
        if (notify) engine.recorder.saveSettings(engine, context, false);
    }

    /**
     * One-based and upper-case, so index 0 shows "TRACK 1" while its file is "Track01".
     */
    public final String getDisplayName()
    {
        return "TRACK " + (index + 1);
    }

    public final void deleteTempFile()
    {
        File file = new File(basePath + fileName + TEMP_SUFFIX);
        file.delete();
    }

    public final int getLatency()
    {
        return latency;
    }

    /**
     * Does nothing unless the temp file has data. It closes and replaces the track file, then
     * moves the temp over it by rename, falling back to copy plus delete. It reopens the result,
     * so length is recomputed, and resumes the writer.
     */
    public final void commitTempFile(Context context)
    {
        if (!hasTempData()) return;
        String trackPath = getPath();
        closeQuietly(audioFile);
        File destFile = FileUtils.toFile(trackPath);
        if (destFile != null) destFile.delete();

        try
        {
            destFile = FileUtils.createFile(trackPath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (destFile == null) return;
        File tempFile = new File(getPath() + TEMP_SUFFIX);

        try
        {
            if (!tempFile.renameTo(destFile))
            {
                FileUtils.copyFile(tempFile, destFile, null);
                tempFile.delete();
            }

            SessionCreator.scanMediaFile(destFile, context);
            openFile(destFile);
            if (engine3 != null) engine3.onResume();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Runs even when opening failed, in which case length keeps its previous value.
        if (this.length > longestLength) longestLength = this.length;
        if (this.endPosition == 0 && this.length > 0) this.endPosition = (int) this.length;
    }

    /**
     * Same move as commitTempFile without creating the destination first and without resuming the
     * writer. The limit below is 54,000,000 ms, which is 15 hours.
     */
    public final void restoreFromTemp(Context context)
    {
        if (!hasTempData()) return;
        File tempFile = new File(basePath + fileName + TEMP_SUFFIX);
        File destination = new File(basePath + fileName);
        long diff = Math.abs(tempFile.lastModified() - destination.lastModified());
        // skip a temp file written too far apart from the track file
        if (diff > 54000000L) return;
        closeQuietly(audioFile);
        destination.delete();
        destination = new File(basePath + fileName);

        try
        {
            if (!tempFile.renameTo(destination))
            {
                FileUtils.copyFile(tempFile, destination, null);
                tempFile.delete();
            }

            SessionCreator.scanMediaFile(destination, context);
            openFile(destination);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (this.length > longestLength) longestLength = this.length;
        if (this.endPosition == 0 && this.length > 0) this.endPosition = (int) this.length;
    }

    public final void mixInto(Track2 track2, BufferedRandomAccessFile audioFile2, short[] buffer, int start, int length, int samplesRead)
    {
        engine3.onSegment(track2, audioFile2, buffer, start, length, samplesRead);
    }

    public final short[] getSamples(int start, int length)
    {
        return engine3.readAt(start, length);
    }

    public final void setReadOffset(int readOffset2)
    {
        readOffset = readOffset2;
    }

    public final void clearPeak()
    {
        peak = 0;
        peakBuffer = null;
    }

    /**
     * File.length gives 0 for a missing file, so missing and empty temp files both return false.
     */
    private boolean hasTempData()
    {
        File tempFile = new File(basePath + fileName + TEMP_SUFFIX);
        try {return tempFile.length() > 0;}
        catch (Exception e) {e.printStackTrace();}
        return false;
    }

    /**
     * Freezing disables the track and clears bypass. Unfreezing reapplies the stored bypass value.
     * Both then refresh the solo and mute buttons.
     */
    public final void setFrozen(boolean frozen2)
    {
        this.frozen = frozen2;

        if (this.frozen)
        {
            super.disable();
            setChecked(false);
        }
        else
        {
            setChecked(this.bypassed);
        }

        refreshButtons();
    }

    /**
     * true enables the track and unfreezes it, and false disables it. The same value is then
     * pushed to every insert, and the buttons are refreshed.
     */
    @Override
    public final void setChecked(boolean bypassed)
    {
        this.bypassed = bypassed;

        if (this.bypassed)
        {
            enable();
            if (this.frozen) this.frozen = false;
        }
        else {super.disable();}

        if (this.inserts != null)
        {
            for (int i = 0; i < this.inserts.length; i++) {this.inserts[i].setChecked(this.bypassed);}
        }

        refreshButtons();
    }

    /**
     * Same as setChecked without the button refresh.
     */
    public final void setBypassedQuiet(boolean bypassed)
    {
        this.bypassed = bypassed;

        if (this.bypassed)
        {
            enable();
            if (this.frozen) this.frozen = false;
        }
        else {super.disable();}

        if (this.inserts != null)
        {
            for (int i = 0; i < this.inserts.length; i++) {this.inserts[i].setChecked(this.bypassed);}
        }
    }

    private void refreshButtons()
    {
        if (this.soloButton != null) this.soloButton.refreshState();
        if (this.muteButton != null) this.muteButton.refreshState();
    }

    /**
     * true enables the track and checks every insert without changing the stored bypassed value.
     * false reapplies the stored value through setChecked. frozen is always cleared.
     */
    public final void setAllBypassed(boolean bypassed)
    {
        this.frozen = false;

        if (bypassed)
        {
            enable();

            if (this.inserts != null)
            {
                for (int i = 0; i < this.inserts.length; i++) {this.inserts[i].setChecked(true);}
            }
        }
        else
        {
            setChecked(this.bypassed);
        }

        refreshButtons();
    }

    /**
     * The array is sized to the insert count on the first call only. Each entry holds that
     * insert's serialized state.
     */
    public final void cacheNames()
    {
        if (this.trackNames == null) this.trackNames = new String[this.inserts.length];

        for (int i = 0; i < this.inserts.length; i++)
        {
            this.trackNames[i] = this.inserts[i].serialize("_");
        }
    }

    /**
     * Only enables each insert. Their other state is left untouched.
     */
    public final void resetEffects()
    {
        for (int i = 0; i < this.inserts.length; i++)
        {
            this.inserts[i].enable();
        }
    }

    public final void setEndIndex(int index)
    {
        this.endPosition = index;
    }

    /**
     * Disables the track without touching bypass, frozen or the buttons.
     */
    public final void stopQuiet()
    {
        super.disable();
    }

    /** Set while startCalibration records this track. */
    public boolean calibrating;
    /** The mute state when recording started. */
    public boolean savedMuteState;
    /** Told when a punch-in recording into this track has stopped. */
    public RecordListener recordListener;

    public interface RecordListener
    {
        void onRecordingStopped();
    }

    /** A position of -1 marks the end of an aligned playback (WaveformAligner). */
    public final boolean isFinished()
    {
        return position == -1;
    }

    /** The track's channel count is its root id (1 mono, 2 stereo). */
    public final int getChannelCount()
    {
        return getRootId();
    }

    /**
     * Same value as getChannelCount.
     */
    public final int getChannels()
    {
        return getRootId();
    }

    // The channel count before the editor changed it (paste of a clip with another count, undo).
    public int previousChannels;
}
