/*
 * Drives a four-track recorder: a singleton builds, per track, an effect chain ending in a gain
 * stage that feeds one shared Mixer, with a metronome branch into the same mixer. Playback,
 * recording and live-export loops run on a background thread, pulling 128-sample blocks from
 * mixer.render and writing them to an AudioTrack. That thread and the UI thread share plain fields
 * such as running, mode, pauseRequested and playbackPosition. getInstance comes first, then
 * loadPreferences, which creates the AudioTrack and opens a session; setTrackDisplay must supply a
 * display before any seek. Results go out as sendAction codes and listener callbacks.
 */
package com.renvonix.multitracker.playback;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.dialog2.OptionDialog;
import com.renvonix.multitracker.dialog3.DialogDismisser;
import com.renvonix.multitracker.dialog3.OpenProjectDialog;
import com.renvonix.multitracker.dialog3.SaveProjectDialog;
import com.renvonix.multitracker.dialog3.Session;
import com.renvonix.multitracker.dialog3.SessionCreator;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.file.StorageUtils;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.metronome.Metronome;
import com.renvonix.multitracker.effects.ChorusEffect;
import com.renvonix.multitracker.effects.CompressorEffect;
import com.renvonix.multitracker.effects.DelayEffect;
import com.renvonix.multitracker.effects.DynamicsProcessor;
import com.renvonix.multitracker.effects.FuzzEffect;
import com.renvonix.multitracker.effects.GraphicEqualizer;
import com.renvonix.multitracker.effects.ParametricEqualizer;
import com.renvonix.multitracker.effects.Phaser;
import com.renvonix.multitracker.effects.PitchShifter;
import com.renvonix.multitracker.effects.ReverbEffect;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.sync.LatencyDialog;
import com.renvonix.multitracker.ui.TrackDisplay;
import com.renvonix.multitracker.undo.SampleConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class AudioEngine {
	/**
	 * Single engine, created lazily by getInstance; the Context passed on that first call is kept
	 * for the life of the object.
	 */
	private static AudioEngine instance;
	/**
	 * Time (System.currentTimeMillis) at which the current playback or recording loop started.
	 */
	static long lastTickTime;
	/**
	 * Loop flag, set by setLooping: while true, the loops wrap playbackPosition from loopEnd back
	 * to loopStart, and seeks go to loopStart.
	 */
	public boolean playing;
	/**
	 * Loop bounds in frames (samples per channel), the same unit as playbackPosition.
	 */
	public int loopStart;
	public int loopEnd;
	public int storedPosition;
	public ProgressDialog progressDialog;
	/**
	 * Output buffer size in bytes from AudioTrack.getMinBufferSize, raised to at least 8192 by
	 * createAudioTrack; the older sync mode also uses it as the bound when priming silence.
	 */
	int bufferSize;
	/**
	 * Recording limit in minutes, turned into a sample count by updateRecordLimit.
	 */
	public int recordingOffset;
	/**
	 * Latency offset read from the mono or stereo preference key and passed to every track's
	 * setRate.
	 */
	public int syncOffset;
	/**
	 * Set when play, togglePlayback or abortExport asks for a stop, so onPlaybackStopped reports
	 * -1 instead of -2; each stop handler clears it.
	 */
	public boolean stopRequested;
	/**
	 * True for calibration runs and for play(0): playback reports each block's offset to
	 * progressListener, startRecording skips the intro setup, and recordLoop ends when the mixer
	 * returns -1.
	 */
	boolean reportProgress;
	public boolean exporting;
	boolean pendingLoopEnable;
	Track2 selectedTrack;
	public float gain;
	public boolean finishing;
	public boolean dirtyFlag;
	public boolean lockedFlag;
	public LiveMixController sessionController;
	TrackDisplay trackDisplay;
	private DynamicsProcessor[] dynamics;
	private int minBufferSize;
	private int savedPosition;
	private boolean[] savedActive;
	private boolean[] savedMuted;
	private boolean[] savedSolo;
	private int introLength;
	private boolean syncTriggered;
	private FileOutputStream exportStream;
	private short[] exportBuffer;
	public boolean soloActive;
	/**
	 * Playhead in frames; the loop thread advances it by read / channelCount per block while the
	 * UI thread may seek it.
	 */
	public int playbackPosition;
	public boolean[] trackMutes;
	/**
	 * Thread running the current loop; a new start replaces it after interrupting the old one if
	 * that is still alive.
	 */
	public Thread playbackThread;
	/**
	 * True from the start of a loop thread's run until its cleanup; requestStop and waitForThread
	 * read it to tell whether the loop has ended.
	 */
	public boolean threadRunning;
	/**
	 * Checked by every loop before each block; while set, the loop sleeps 50 ms at a time and
	 * gives up (running false) once 3000 ms have passed since pauseTime.
	 */
	public boolean pauseRequested;
	long pauseTime;
	boolean pauseNotified;
	PauseListener pauseListener;
	public File exportFile;
	public boolean exportOpen;
	public ActionHandler actionHandler;
	int exportCount;
	/**
	 * The filled export buffer most recently handed to a WriteThread.
	 */
	protected short[] pendingSamples;
	/**
	 * Bytes already written to the export stream; with availableBytes it bounds how much the live
	 * export may buffer.
	 */
	long exportBytesWritten;
	long availableBytes;
	public boolean needsRefresh;
	boolean exportAborted;
	public boolean skipMetronomeReset;
	public ProgressListener progressListener;
	private Bundle messageData;
	/**
	 * Interleaved sample counter (pos times channelCount after seekTo) that advancePosition uses
	 * to count down the intro.
	 */
	private int sampleCounter;
	private long lastRedrawTime;
	public AudioSource metroVolumeControl;
	public PanTrack metroPanControl;
	public Track2 currentTrack;
	/**
	 * Output device; only createAudioTrack creates or replaces it, releasing the previous one
	 * first.
	 */
	AudioTrack audioTrack;
	/**
	 * Cleared before a recording thread starts; recordLoop spins until it is set or 2000 ms pass
	 * since lastTickTime, then sets it itself.
	 */
	protected boolean inputReady;
	/**
	 * Loop-continue flag shared with the loop thread: clearing it from any thread ends the current
	 * loop once the block being written is done.
	 */
	public boolean running;
	public Metronome metronome;
	public boolean minRecording;
	public boolean recordingThreadBuffer;
	public ArrayList<Track2> tracks = new ArrayList<Track2>();
	public int trackCount = 4;
	/** 0 = idle, 1 = playing, 2 = recording */
	public int mode;
	public boolean newSync;
	public boolean punchRecording;
	public boolean undoEnabled;
	public boolean channelSwitch;
	public boolean liveExportEnabled;
	public int effectCount = 8;
	/**
	 * Number of tracks already at their end when a loop starts or resumes; above 3 (all four
	 * tracks) the playback loops stop advancing the playhead.
	 */
	public int endedTrackCount;
	/**
	 * Milliseconds a calibration recording waits after recordLoop starts before it opens the input
	 * on its own.
	 */
	public int calibrationDelay = 700;
	public boolean restoreAfterPlay;
	/**
	 * Level of the last armed track as found by updateSelectedIndex, or -1 when none;
	 * restoreSelection prefers it.
	 */
	private int selectedIndex = -1;
	public boolean exportPending;
	/**
	 * Set while a WriteThread writes the previous export buffer; a block that finds the buffer
	 * full meanwhile is dropped and writeQueued is set.
	 */
	protected boolean writeInProgress;
	protected boolean writeQueued;
	private boolean calibrationRun;
	/**
	 * Set by record() under newSync; until triggerSync clears it, recordLoop replays the current
	 * block and the mic stays gated.
	 */
	protected boolean waitingForSync;
	private boolean savedMuteState;
	/**
	 * Minimum milliseconds between display redraws in advancePosition; at 60, a steady stream of
	 * blocks redraws about 16 times a second.
	 */
	private int redrawInterval = 60;
	public boolean punchActive;
	private boolean multiSolo;
	public Context context;
	public AudioConfig settings;
	public int sampleRate;
	public boolean hasEq;
	public int[] eqOrder;
	/**
	 * Block buffer shared by mixer.render and AudioTrack.write; its length of 128 matches the
	 * count passed to every render call.
	 */
	short[] sampleBuffer;
	/**
	 * Shows the error toasts for messages the loop threads send with what -1.
	 */
	final Handler uiHandler;
	/**
	 * Receives the sendAction messages.
	 */
	public Handler handler;
	private final MicCapture micCapture;
	public final Mixer mixer;
	private final PitchShifter[] pitchShifters;
	private final FuzzEffect[] fuzzes;
	private final Phaser[] phasers;
	private final ChorusEffect[] choruses;
	private final DelayEffect[] delays;
	private final ReverbEffect[] reverbs;
	private final GraphicEqualizer[] graphicEqs;
	private final GraphicEqualizer[] paramEqs;
	private final CompressorEffect[] compressors;
	public final PanTrack[] monoTracks;
	public final AudioSource[] gainTracks;
	public final Session recorder;
	public final Track2[] trackArray;
	public PunchTrack punchTrack;
	public boolean idle;

	private AudioEngine(Context appContext) {
		this.context = appContext;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// While this flag is unset, -1 is written under a key built from the class name and the
		// flag is set, so the block runs only until that commit succeeds.
		boolean firstRun = prefs.getBoolean("resetTheAudioSettingsv2", false);
		SharedPreferences.Editor setup = prefs.edit();
		if (firstRun == false) {
			setup.putInt(getClass().getName() + "sampleRate", -1);
			setup.putBoolean("resetTheAudioSettingsv2", true);
			setup.commit();
		}
		// The saved rate string overrides the static default; it must parse as an integer,
		// otherwise parseInt throws.
		MultiTrackerActivity.defaultSampleRate = Integer.parseInt(prefs.getString("defsamplerate", "" + MultiTrackerActivity.defaultSampleRate));
		int storedRate = prefs.getInt("defaultSamplerate", -1);
		if (storedRate == -1) { // find an audio format that works on this device
			int targetRate = MultiTrackerActivity.defaultSampleRate;
			settings = AudioSupport.openRecordingFormat(context, "MultiTrackerActivity", targetRate);
			storedRate = settings.sampleRate;
			// A probe that returns -1 still stores -1, so the next construction probes again; only
			// a real rate is copied into defaultSampleRate and the string preference.
			setup.putInt("defaultSamplerate", storedRate);
			if (storedRate != -1) {
				MultiTrackerActivity.defaultSampleRate = storedRate;
				setup.putString("defsamplerate", "" + MultiTrackerActivity.defaultSampleRate);
			}
			setup.commit();
		} else // a working format was already found, load it from the preferences
			settings = ViewUtils.loadAudioFormat(context, "MultiTrackerActivity");

		// flag certain Motorola models
		String devModel = android.os.Build.MODEL;
		String devManufacturer = android.os.Build.MANUFACTURER;
		// True only when both build strings are present, the manufacturer equals the literal here
		// and the model starts with one of the four listed prefixes.
		settings.needsWorkaround = devManufacturer != null && devModel != null && devManufacturer.equals("motorola") && (devModel.startsWith("XT102") || devModel.startsWith("XT103") || devModel.startsWith("XT104") || devModel.startsWith("XT830c"));

		// Either value at -1 means no working format was found; only the rate falls back to 11025,
		// and bufferSize keeps -1.
		if (settings.sampleRate == -1 || settings.bufferSize == -1) {
			// just set a default
			settings.sampleRate = 11025;
		}

		sampleRate = settings.sampleRate;
		// The hasEQ2 resource decides whether parametric EQs are built, which effect ids are
		// offered and where the compressors take their input.
		hasEq = context.getResources().getBoolean(R.bool.hasEQ2);
		// effect type ids in display order, as used by getTrackAt
		if (hasEq) {
			eqOrder = new int[] { 4, 10, 0, 6, 2, 1, 3, 15, 5 };
			// effectCount stays equal to eqOrder.length: 9 with the parametric EQ and pitch
			// shifter ids 15 and 5, 7 without them.
			effectCount = 9;
		} else {
			effectCount = 7;
			eqOrder = new int[] { 4, 10, 0, 6, 2, 1, 3 };
		}

		// Exactly four tracks, matching trackCount; every per-track array below has trackCount
		// slots, and loops that index them by trackArray's length rely on both being 4.
		tracks.add(new Track2(0, settings, this));
		tracks.add(new Track2(1, settings, this));
		tracks.add(new Track2(2, settings, this));
		tracks.add(new Track2(3, settings, this));
		sampleBuffer = new short[128];

		// Handlers bind to the Looper of the constructing thread, so the first getInstance call
		// must come from a thread that has one; the plain Handler constructor throws otherwise.
		uiHandler = new MessageHandler(this);
		handler = new Handler();
		// The mic capture reports through uiHandler and is given the track to record in
		// micCapture.start.
		micCapture = new MicCapture(settings, uiHandler, this);
		mixer = new Mixer(settings);
		pitchShifters = new PitchShifter[trackCount];
		// Built so getTrackAt(5) and getTrackAt(13) give a processor. The pitch shifter heads the chain
		// below (as its field is declared) and is offered after EQ2; the expander is in neither.
		for (int i = 0; i < pitchShifters.length; i++) {
			pitchShifters[i] = new PitchShifter(settings, this, i);
		}
		dynamics = new DynamicsProcessor[trackCount];
		for (int i = 0; i < dynamics.length; i++) {
			dynamics[i] = new DynamicsProcessor(settings, this, i);
		}
		// effect chain per track: pitch shift -> fuzz -> phaser -> chorus -> delay -> reverb -> graphic eq -> (parametric eq) -> compressor -> pan -> gain -> mixer
		fuzzes = new FuzzEffect[trackCount];
		for (int i = 0; i < fuzzes.length; i++) {
			fuzzes[i] = new FuzzEffect(settings, this, i);
		}
		phasers = new Phaser[trackCount];
		for (int i = 0; i < phasers.length; i++) {
			phasers[i] = new Phaser(settings, this, i);
			// setParent names the upstream stage: each phaser pulls from the fuzz of its own
			// track, and so on down the chain; the fuzz's own source is set once trackArray
			// exists.
			phasers[i].setParent(fuzzes[i]);
		}
		choruses = new ChorusEffect[trackCount];
		for (int i = 0; i < choruses.length; i++) {
			choruses[i] = new ChorusEffect(settings, this, i);
			choruses[i].setParent(phasers[i]);
		}
		delays = new DelayEffect[trackCount];
		for (int i = 0; i < delays.length; i++) {
			delays[i] = new DelayEffect(settings, this, i);
			delays[i].setParent(choruses[i]);
		}
		reverbs = new ReverbEffect[trackCount];
		for (int i = 0; i < reverbs.length; i++) {
			reverbs[i] = new ReverbEffect(settings, this, i);
			reverbs[i].setParent(delays[i]);
		}
		graphicEqs = new GraphicEqualizer[trackCount];
		for (int i = 0; i < graphicEqs.length; i++) {
			graphicEqs[i] = new GraphicEqualizer(settings, this, i);
			graphicEqs[i].setParent(reverbs[i]);
		}
		paramEqs = new GraphicEqualizer[trackCount];
		// Slots stay null without hasEq, so getTrackAt(15) then returns null and setBufferSize
		// allocates them only under the same flag.
		if (hasEq) {
			for (int i = 0; i < paramEqs.length; i++) {
				paramEqs[i] = new ParametricEqualizer(settings, this, i);
				paramEqs[i].setParent(graphicEqs[i]);
			}
		}
		compressors = new CompressorEffect[trackCount];
		for (int i = 0; i < compressors.length; i++) {
			compressors[i] = new CompressorEffect(settings, this, i);
			// The compressor takes its input from the last EQ built: parametric when present, else
			// graphic.
			if (hasEq)
				compressors[i].setParent(paramEqs[i]);
			else
				compressors[i].setParent(graphicEqs[i]);
		}
		monoTracks = new PanTrack[trackCount];
		for (int i = 0; i < monoTracks.length; i++) {
			monoTracks[i] = new PanTrack(settings, this, i);
			monoTracks[i].setParent(compressors[i]);
		}
		gainTracks = new AudioSource[trackCount];
		for (int i = 0; i < gainTracks.length; i++) {
			gainTracks[i] = new AudioSource();
			// The mixer is handed each gain stage here and the metronome volume stage in
			// initMetronome, so all track chains and the click meet in it.
			mixer.setParent(gainTracks[i]);
			gainTracks[i].setParent(monoTracks[i]);
		}
		// Must run after the mixer and the delays exist: it hands the metronome branch to the
		// mixer and sets each delay's tempo source.
		initMetronome();
		recorder = new Session(context);
		trackArray = new Track2[tracks.size()];
		for (int i = 0; i < trackArray.length; i++) {
			trackArray[i] = tracks.get(i);
			// Every track starts disabled; playback and recording enable tracks as they need them.
			trackArray[i].disable();
			// Each delay gets its track; trackArray must not be longer than the delays array.
			delays[i].track = trackArray[i];
		}
		for (int i = 0; i < fuzzes.length; i++) {
			// Closes the head of each chain: the pitch shifter reads the track and the fuzz reads
			// the pitch shifter.
			pitchShifters[i].setParent(trackArray[i]);
			fuzzes[i].setParent(pitchShifters[i]);
		}
		// Built whenever the app offers punch-in: the "mPunchRecording" setting is read later, in loadPreferences.
		if (context.getResources().getBoolean(R.bool.hasPunchRecording)) {
			// punchTrack stays null when the resource is false; loadPreferences reads
			// mPunchRecording only under the same resource.
			punchTrack = new PunchTrack(settings);
			punchTrack.engine = this;
		}

		// The mixer is prepared once all its inputs are attached; each loop calls prepare again
		// before its first render.
		mixer.prepare();
		idle = true;
	}

	/**
	 * actionHandler is not assigned in this class and must be set before this is called;
	 * exportLoop applies the collected actions at each block.
	 */
	public final void addAction(ValueQuintet event) {
		this.actionHandler.addAction(event);
	}

	/**
	 * Builds the engine on the first call; later calls return the same object and ignore their
	 * argument.
	 */
	public static AudioEngine getInstance(Context ctx) {
		if (instance == null)
			instance = new AudioEngine(ctx);
		return instance;
	}

	private void initMetronome() {
		metronome = new Metronome(settings, context);
		metroPanControl = new PanTrack(settings);
		metroPanControl.mono = true;
		metroVolumeControl = new AudioSource();
		// load saved metronome settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		metronome.timeSignatureIndex = prefs.getInt("metronomeAccent", Metronome.defaultAccent);
		// A stored 0 means no explicit value, so the bar length is taken from the selected time
		// signature.
		metronome.beatsPerBar = prefs.getInt("metronomeBeatsPerBar", 0);
		if (metronome.beatsPerBar == 0) {
			metronome.beatsPerBar = metronome.getTimeSignature();
		}
		metronome.clickEnabled = prefs.getBoolean("metronomeAccentOn", true);
		metronome.playingSolo = prefs.getBoolean("isPlayingSolo", true);
		metronome.beatIndex = prefs.getInt("metronomeIntroNrOfMeasures", 0);
		metronome.snapToInterval = prefs.getBoolean("snapToInterval", false);
		metronome.snapInterval = prefs.getInt("snapInterval", Metronome.defaultSnapInterval);
		// The metronome counts as playing whenever a positive intro measure count was stored.
		metronome.playing = metronome.beatIndex > 0;

		// The stored speed is offset by 20: the default 100 gives setValue(0, 120).
		metronome.setValue(0, prefs.getInt("metronomeSpeed", 100) + 20);
		metronome.clicker.seek(0);

		// selected set means the click is switched off; prepareMetronome then keeps the whole
		// branch stopped.
		metronome.selected = prefs.getBoolean("selected", false);

		metroVolumeControl.setValue(0, prefs.getInt("metroVolume", 50));
		metroPanControl.setValue(0, prefs.getInt("metroPanning", 50));

		// Metronome branch: the metronome feeds the pan stage, which feeds the volume stage, which
		// the mixer reads alongside the track chains.
		mixer.setParent(metroVolumeControl);

		metroVolumeControl.setParent(metroPanControl);
		metroPanControl.setParent(metronome);
		// All three stages are started here; prepareMetronome and the stop handlers later start
		// and stop them together.
		metroPanControl.start();

		metronome.start();

		metroVolumeControl.start();

		// Every delay gets the metronome as its tempo object.
		for (int i = 0; i < delays.length; i++) {
			delays[i].tempo = metronome;
		}
	}

	public final void setBufferSize(int size) {
		// The mixer buffers are sized through a static call, so the size applies to the mixer as a
		// whole; EQs, delays and choruses get the same size, and delays and choruses restart
		// through onStart to take it.
		Mixer.allocateBuffers(size);
		for (int i = 0; i < graphicEqs.length; i++) {
			graphicEqs[i].allocate(size);
		}
		for (int i = 0; i < graphicEqs.length; i++) {
			if (hasEq) {
				paramEqs[i].allocate(size);
			}
		}
		for (int i = 0; i < delays.length; i++) {
			delays[i].headroom = size;
			delays[i].onStart();
		}
		for (int i = 0; i < choruses.length; i++) {
			choruses[i].bufferLen = size;
			choruses[i].onStart();
		}
	}

	/**
	 * inputs needs one entry per track; null detaches every graphic EQ's listener.
	 */
	public final void setInputs(BufferSink[] inputs) {
		for (int i = 0; i < graphicEqs.length; i++) {
			if (inputs == null) {
				graphicEqs[i].setListener((BufferSink) null);
			} else {
				graphicEqs[i].setListener(inputs[i]);
			}
		}
	}

	/**
	 * Sets the loop start and moves there if looping is on.
	 */
	public final void setLoopStart(int pos) {
		this.loopStart = pos;
		if (this.playing) {
			seekTo(this.loopStart, true);
		}
	}

	public final void setLooping(boolean loop) {
		setLooping(loop, false);
	}

	/**
	 * @param loop
	 *            turns looping on or off for all tracks
	 * @param fromStart
	 *            true passes mode 0 to the tracks instead of the current mode
	 */
	public final void setLooping(boolean loop, boolean fromStart) {
		this.playing = loop;
		int trackMode = fromStart ? 0 : this.mode;
		for (Track2 track : tracks) {
			// Each track is told whether looping is on and under which mode; refreshState then
			// updates the display's loop markers.
			track.setMonitoringFor(this.playing, trackMode);
		}
		this.refreshState();
	}

	/**
	 * Does nothing until setTrackDisplay has supplied a display.
	 */
	public final void refreshState() {
		if (this.trackDisplay != null) {
			this.trackDisplay.setLoopEnabled(this.playing);
			this.trackDisplay.refreshLoop();
		}
	}

	/**
	 * Recomputes the shared longest length as the largest getDuration(true) over all tracks; when
	 * every track is empty it stays 0.
	 */
	public final void updateTimer() {
		Track2.setLongestLength(0L);
		for (Track2 track : this.tracks) {
			if (track.getDuration(true) > Track2.getLongestLength()) {
				Track2.setLongestLength(track.getDuration(true));
			}
		}
		if (this.sessionController != null) {
			this.sessionController.updateDisplay();
			this.sessionController.mainView.updatePosition(false);
		}
	}

	/**
	 * A beatsPerBarFinal of 0 or less derives the bar length from the time signature, as
	 * initMetronome does for an unset preference; setLevel(0) is the call seekTo makes with a
	 * position.
	 */
	public final void setMetronomeSettings(int speed, int indexFinal, boolean accent, int beatsPerBarFinal) {
		this.metronome.setValue(0, speed);
		this.metronome.timeSignatureIndex = indexFinal;
		this.metronome.clickEnabled = accent;

		if (beatsPerBarFinal <= 0) {
			this.metronome.beatsPerBar = this.metronome.getTimeSignature();
		} else {
			this.metronome.beatsPerBar = beatsPerBarFinal;
		}
		this.metronome.setLevel(0);
	}

	/**
	 * Reads selectedTrack's lastReadCount, or 0 while that field is null; the playback loops call
	 * this once all tracks have ended.
	 */
	public final int getTrackCounter() {
		if (this.selectedTrack != null)
			return this.selectedTrack.lastReadCount;
		return 0;
	}

	public final void resetTrackCounter() {
		if (this.selectedTrack != null)
			this.selectedTrack.lastReadCount = 0;
	}

	public final void refreshView() {
		if (this.sessionController != null) {
			this.sessionController.refreshFaders();
		}
	}

	/**
	 * Unlike refreshView this needs a non-null sessionController; the armed track, if any, is
	 * saved and selected there.
	 */
	public final void updateViews() {
		Track2 selectedTrack = getSelectedTrack();
		this.sessionController.notifyTrackChanged(selectedTrack);
		if (selectedTrack != null) {
			this.sessionController.invalidateTracks();
			this.sessionController.saveTrack(selectedTrack);
		}
		if (selectedTrack != null) {
			this.sessionController.selectTrack(selectedTrack);
		}
	}

	/**
	 * Returns the first track in list order whose armed2 flag is set, or null.
	 */
	public final Track2 getSelectedTrack() {
		for (int i = 0; i < this.tracks.size(); i++) {
			if (this.tracks.get(i).armed2)
				return this.tracks.get(i);
		}
		return null;
	}

	public final void setTrackLevels(int level) {
		if (this.tracks != null) {
			for (Track2 track : this.tracks) {
				track.setGain(level);
			}
		}
	}

	/**
	 * Applies the stored input, sync and mix settings, makes sure an AudioTrack exists, then
	 * either opens a session when none is open or seeks to a stored marker, the loop start or 0.
	 */
	public final void loadPreferences(SharedPreferences p, boolean createTrack2) {
		this.settings.micSource = p.getInt("micSource", 1);
		this.settings.bufferMultiplier = p.getInt("micNrOfChannels", 1);
		// The stereo offset key is used only when the channel preference is 2; any other value
		// reads the mono key.
		this.syncOffset = p.getInt(this.settings.bufferMultiplier == 2 ? "offset_stereo" : "offset", LatencyDialog.defaultOffset);
		if (this.trackArray != null) {
			for (int i = 0; i < this.trackArray.length; i++) {
				this.trackArray[i].setRate(this.syncOffset);
			}
		}
		this.newSync = p.getBoolean("mNewSync", true);
		// punchRecording is read only when the build offers punch-in, the same condition under
		// which the constructor built punchTrack.
		if (this.context.getResources().getBoolean(R.bool.hasPunchRecording))
			this.punchRecording = p.getBoolean("mPunchRecording", false);
		this.undoEnabled = this.context.getResources().getBoolean(R.bool.mHasUndoOption);
		this.channelSwitch = p.getBoolean("mHasChannelSwitch", false);
		this.liveExportEnabled = this.context.getResources().getBoolean(R.bool.hasLiveExport);
		this.minRecording = p.getBoolean("minRec", false);
		// One-time migration: while mixModeSet is absent, the old boolean mixMode (default true)
		// is copied into it as 1 or 0; afterwards only the string is read, and any value other
		// than 1 means false.
		String modeStr = p.getString("mixModeSet", "notset");
		boolean mixModeFork;
		if (modeStr.equals("notset")) {
			mixModeFork = p.getBoolean("mixMode", true);
			SharedPreferences.Editor ed = p.edit();
			ed.putString("mixModeSet", mixModeFork == true ? "1" : "0");
			ed.commit();
		} else {
			mixModeFork = modeStr.equals("1");
		}
		if (this.monoTracks != null) {
			for (int i = 0; i < this.monoTracks.length; i++) {
				this.monoTracks[i].mixDown = mixModeFork;
			}
		}
		// The stored float level is truncated, so 87.9 becomes 87.
		int level = (int) p.getFloat("miclevel", 100.0f);
		for (Track2 track : this.tracks) {
			track.setGain(level);
		}
		this.recordingThreadBuffer = p.getString("hasRecordingThreadBuffer", "1").equals("1");
		// true forces a fresh AudioTrack; false recreates it only when it is missing or not
		// initialized.
		if (createTrack2) {
			this.createAudioTrack();
		} else {
			this.restartAudioTrack();
		}
		SessionCreator sc = new SessionCreator();
		Session gm = this.recorder;
		LiveMixController lmc = this.sessionController;
		gm.rootPath = AppSettings.getSessionsPath();
		gm.dataPath = AppSettings.getMediaPath();
		// No open session: with an empty sessions folder a first session is created; otherwise the
		// last title, then an alternate, then a new untitled name are tried in turn, and a
		// successful load returns at once.
		if (gm.folderName == null) {
			int count = 0;
			File folder = FileUtils.existingDir(gm.rootPath);
			File[] supported = null;
			if (folder != null)
				supported = folder.listFiles();
			if (supported != null)
				count = supported.length;

			// Zero covers both a folder that cannot be listed and an empty one; any entry, file or
			// folder, counts.
			if (count == 0) {
				sc.createFirstSession(gm, gm.context.getResources().getString(R.string.dialog_savenewproject_firsttime_text), false, this, lmc);
			} else {
				gm.folderName = p.getString("currentSessionTitle", null);
				if (gm.folderName != null) {
					boolean loaded = sc.tryLoadSession(gm, gm.folderName, this, lmc, sc);
					if (loaded == true)
						return;
				}
				String field = OpenProjectDialog.pickAlternateSession(gm.folderName);
				// The alternate is tried only when it differs from the name that just failed to
				// load.
				if (field != null && (gm.folderName == null || !gm.folderName.equals(field))) {
					gm.folderName = field;
					boolean loaded = sc.tryLoadSession(gm, gm.folderName, this, lmc, sc);
					if (loaded == true)
						return;
				}

				gm.folderName = SaveProjectDialog.findUniqueName(gm, gm.context.getResources().getString(R.string.untitled));
				if (gm.folderName != null) {
					sc.createFirstSession(gm, gm.folderName, true, this, lmc);
				} else {
					// lmc must be non-null here, since the failure dialog takes its context from
					// the session controller.
					Context context = lmc.getContext();
					String message = context.getResources().getString(R.string.session_failed_msg, new Object[] { "ALLFAILED" });
					String title = context.getResources().getString(R.string.session_failed_title);
					OptionDialog failDialog = new OptionDialog(context);
					failDialog.showTextRow(5, title, message, "DISMISS", null, null, new DialogDismisser(failDialog));
					failDialog.show();
				}
			}
		} else { // a session is already open
			// A positive edit marker is used here once and then cleared; the stored long is
			// narrowed to int.
			int positionFromEdit = (int) p.getLong("markerPositionFromEdit", 0);
			if (positionFromEdit > 0) {
				this.seekTo(positionFromEdit, true);
				SharedPreferences.Editor ed = p.edit();
				ed.putLong("markerPositionFromEdit", 0); // set to zero so we only handle it once
				ed.commit();
			} else {
				// Without a marker the playhead goes to the loop start while looping, else to 0;
				// seekTo needs trackDisplay already set.
				if (this.playing) {
					this.seekTo(this.loopStart, true);
				} else {
					this.seekTo(0, true);
				}
			}
			this.refreshState();
		}
	}

	/**
	 * Asks the loop to stop, then polls every 20 ms until threadRunning clears or timeout ms pass;
	 * a timeout of 500 gives about 25 polls. currentTrack's recording flag is cleared only when
	 * the thread really ended.
	 */
	public final void waitForThread(final long timeout) {
		requestStop();
		final long startTime = System.currentTimeMillis();
		while (this.threadRunning) {
			ViewUtils.sleepQuietly(20L);
			if (System.currentTimeMillis() > startTime + timeout) {
				break;
			}
		}
		try {
			if (!this.threadRunning && this.currentTrack != null) {
				this.currentTrack.setRecording(false);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recomputes the maximum recording length from the minute limit, the sample rate and the channel count.
	 */
	public final void updateRecordLimit() {
		// Example: 10 minutes at 44100 Hz stereo gives 10 × 44100 × 60 × 2 = 52,920,000 samples;
		// the cast makes the outer product long while the inner product stays int.
		Track2.setBufferLimit((long) recordingOffset * (settings.sampleRate * 60 * settings.channelCount));
	}

	private void refreshTracks() {
		// After a jump, every disabled reverb has tailActive cleared.
		for (int i = 0; i < this.reverbs.length; i++) {
			if (!this.reverbs[i].isEnabled()) {
				this.reverbs[i].tailActive = false;
			}
		}
		// The action handler is re-seeded only when needsRefresh is set (MetronomeDialog sets it
		// before any live mix made a handler).
		if (this.needsRefresh && this.actionHandler != null) {
			this.actionHandler.initPosition(playbackPosition);
			this.actionHandler.start(playbackPosition);
		}
	}

	/**
	 * Moves all tracks and the metronome to pos and updates the display.
	 */
	public final void seekTo(int pos, boolean update) {
		this.playbackPosition = pos;
		for (int i = 0; i < this.trackArray.length; i++) {
			this.trackArray[i].setEffectActive(pos, update);
		}
		this.metronome.setLevel(pos);
		// sampleCounter counts interleaved samples: pos 1000 in stereo gives 2000.
		this.sampleCounter = this.settings.channelCount * pos;
		// trackDisplay must be non-null here; there is no check.
		this.trackDisplay.setPosition(pos);
		this.trackDisplay.setCursor(pos);
		this.refreshTracks();
	}

	/**
	 * Like seekTo but repositions only the given track and leaves the display cursor alone; the
	 * other tracks keep their read positions.
	 */
	public final void seekToTrack(int pos, Track2 selectedTrack) {
		this.playbackPosition = pos;
		selectedTrack.setEffectActive(pos, true);
		this.metronome.setLevel(pos);
		this.sampleCounter = this.settings.channelCount * pos;
		this.trackDisplay.setPosition(pos);
		this.refreshTracks();
	}

	/**
	 * Moves to pos, or to the loop start when looping is on, and resets the track counters.
	 */
	public final void rewindTo(int pos) {
		this.playbackPosition = pos;
		// While looping, the pos argument is replaced by loopStart.
		if (this.playing) {
			this.playbackPosition = this.loopStart;
		}
		for (int i = 0; i < this.trackArray.length; i++) {
			this.trackArray[i].setEffectActive(this.playbackPosition, true);
			this.trackArray[i].lastReadCount = 0;
		}
		this.refreshTracks();
		this.metronome.setLevel(this.playbackPosition);
		// Unlike seekTo, sampleCounter is zeroed instead of scaled by channelCount.
		this.sampleCounter = 0;
		this.trackDisplay.setPosition(this.playbackPosition);
	}

	/**
	 * Maps an effect id and track index to its stage; ids without a case (7, 8, 11, 12, 14 and
	 * others) return null, 15 is null without hasEq, and an index of trackCount or more throws.
	 */
	public final Track getTrackAt(int cap, int index) {
		switch (cap) {
			case 0:
				return this.choruses[index];
			case 1:
				return this.phasers[index];
			case 2:
				return this.reverbs[index];
			case 3:
				return this.compressors[index];
			case 4:
				return this.delays[index];
			case 5:
				return this.pitchShifters[index];
			case 6:
				return this.graphicEqs[index];
			case 9: // channel volume
				return this.gainTracks[index];
			case 10:
				return this.fuzzes[index];
			case 13:
				return this.dynamics[index];
			case 15:
				return this.paramEqs[index];
			default:
				return null;
		}
	}

	/**
	 * @param reopenTracks
	 *            reopens and prepares the track files after the change
	 */
	public final void setSampleRate(int sampleRate, boolean reopenTracks) {
		// An unchanged rate leaves the audio path alone; the display is refreshed in every case.
		if (this.settings.sampleRate != sampleRate) {
			// A rate the device cannot record shows a toast naming it and leaves the settings
			// untouched.
			if (AudioSupport.isRecordRateSupported(sampleRate, 2)) {
				this.settings.sampleRate = sampleRate;
				this.updateRecordLimit();
				if (reopenTracks) {
					for (int i = 0; i < trackArray.length; i++) {
						trackArray[i].reopen();
						trackArray[i].prepareFile();
					}
				}
				// Re-applies the metronome's current value so it is set again under the new rate;
				// the output is then rebuilt for that rate.
				metronome.setValue(0, metronome.getValue(0));
				this.createAudioTrack();
			} else {
				try {
					String excMsg = this.context.getString(R.string.toast_samplerate_error);
					Toast.makeText(this.context, excMsg + " " + sampleRate, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (this.sessionController != null) {
			this.sessionController.updateDisplay();
		}
	}

	/**
	 * Plays from the current position and returns there when stopped.
	 */
	public final void startPreview() {
		// onPlaybackStopped puts the saved position and track states back because restoreAfterPlay
		// is set.
		savedPosition = playbackPosition;
		saveTrackStates();
		restoreAfterPlay = true;
		enableAllTracks();
		// The metronome branch is stopped, so the preview plays the tracks only.
		this.metronome.stop();
		metroVolumeControl.stop();
		metroPanControl.stop();
		Metronome metronome = this.metronome;
		// The pending intro is parked in savedIntroPending and cleared, so the preview starts
		// without it.
		metronome.savedIntroPending = metronome.introPending;
		metronome.introPending = false;
		metronome.introDone = false;
		metronome.setLevel(0);
		mode = 1;
		startPlaybackThread();
	}

	/**
	 * Takes the level of the last armed track in array order, not its index; -1 when no track is
	 * armed.
	 */
	public final void updateSelectedIndex() {
		selectedIndex = -1;
		for (int i = 0; i < trackArray.length; i++) {
			if (trackArray[i].armed2) {
				selectedIndex = trackArray[i].getLevel();
			}
		}
	}

	/**
	 * A stored selection wins; otherwise the given index is used, and a negative index selects the
	 * first track.
	 */
	public final void restoreSelection(int trackIndex) {
		if (selectedIndex == -1) {
			if (trackIndex >= 0) {
				sessionController.selectTrackIndex(trackIndex);
				return;
			}
			// nothing selected yet, select the first track
			sessionController.selectTrackIndex(0);
			return;
		}
		sessionController.selectTrackIndex(selectedIndex);
	}

	public final void saveTrackStates() {
		if (savedActive == null)
			savedActive = new boolean[this.trackCount];
		for (int i = 0; i < this.trackArray.length; i++) {
			// Stores the inverse of isEnabled: true marks a track that was disabled, which
			// restoreTrackStates stops again.
			this.savedActive[i] = !this.trackArray[i].isEnabled();
		}
	}

	public final void enableAllTracks() {
		for (int i = 0; i < this.trackArray.length; i++) {
			this.trackArray[i].enable();
		}
	}

	public final void restoreTrackStates() {
		for (int i = 0; i < this.trackArray.length; i++) {
			// Without an earlier saveTrackStates the array is null and no track changes; the saved
			// states are used once and then dropped.
			if (savedActive != null && savedActive.length > 0) {
				if (savedActive[i])
					trackArray[i].stopQuiet();
				else
					trackArray[i].enable();
			}
		}
		savedActive = null;
	}

	/**
	 * Undoes a recording start that failed: action 0 goes out, the current track stops recording
	 * and every track reloads its file.
	 */
	private void abortRecording() {
		this.running = false;
		sendAction(0);
		if (this.currentTrack != null) {
			this.currentTrack.disable();
		}
		if (this.currentTrack != null) {
			this.currentTrack.setRecording(false);
		}
		this.mode = 0;
		for (int i = 0; i < this.trackArray.length; i++) {
			this.trackArray[i].prepareFile();
		}
	}

	/**
	 * Keeps an initialized AudioTrack; an exception from getState is only logged and leaves the
	 * old object in place.
	 */
	public final void restartAudioTrack() {
		if (audioTrack != null) {
			try {
				if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
					createAudioTrack();
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		createAudioTrack();
	}

	/**
	 * Releases the current {@link #audioTrack} and creates a new one.
	 */
	private void createAudioTrack() {
		if (audioTrack != null) {
			audioTrack.release();
		}
		int channel;
		if (settings.channelCount == 1) {
			channel = AudioFormat.CHANNEL_OUT_MONO;
		} else {
			channel = AudioFormat.CHANNEL_OUT_STEREO;
		}
		bufferSize = AudioTrack.getMinBufferSize(settings.sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
		minBufferSize = bufferSize;
		// minBufferSize keeps the raw value; a minimum of 3528 bytes, or a negative error code,
		// becomes 8192.
		if (bufferSize < 8192) {
			bufferSize = 8192;
		}
		TrackFactory factory = PlatformFactory.getFactory();
		// PlatformFactory may return null, in which case the legacy factory builds the track.
		audioTrack = (factory == null ? new LegacyTrackFactory() : factory).createTrack(settings, bufferSize, channel);
	}

	private void startPlaybackThread() {
		pauseRequested = false;
		running = true;
		// A previous thread still alive is interrupted but not waited for.
		if (playbackThread != null && playbackThread.isAlive()) {
			playbackThread.interrupt();
		}
		playbackThread = new Thread() {
			@Override
			public final void run() {
				threadRunning = true;
				// Pausing and flushing first drops any audio still queued from an earlier run.
				pauseAudio();
				idle = false;
				endedTrackCount = 0;
				// Tracks already at their end are counted so the loop can tell when all four are
				// finished.
				for (int i = 0; i < trackArray.length; i++) {
					if (trackArray[i].getPosition() == trackArray[i].getDuration(true)) {
						endedTrackCount++;
					}
					trackArray[i].lastReadCount = 0;
				}
				try {
					lastTickTime = System.currentTimeMillis();
					mixer.prepare();
					// The first block is rendered before the loop so the loop condition can see -1
					// from an empty mix.
					int read = mixer.render(sampleBuffer, 128);
					boolean advanced = false;
					int offset = 0;
					while (read != -1 && running) {
						if (pauseRequested) {
							if (!pauseNotified && pauseListener != null) {
								pauseListener.onPaused();
							}
							pauseNotified = true;
							ViewUtils.sleepQuietly(50L);
							// A pause held longer than 3000 ms ends playback as if stopped.
							if (System.currentTimeMillis() - pauseTime > 3000L) {
								running = false;
							}
							continue;
						}
						if (reportProgress && progressListener != null) {
							progressListener.onProgress(offset);
						}
						// With all four tracks ended the playhead stops moving and the selected
						// track's counter is reset.
						if (endedTrackCount > 3) {
							if (getTrackCounter() > 0) {
								resetTrackCounter();
							}
						} else if (read == -1) {
							read = sampleBuffer.length;
						} else {
							// read counts interleaved samples, so 128 in stereo moves the playhead
							// 64 frames; with loopStart 1000 and loopEnd 5000, a position of 5040
							// wraps to 1040.
							playbackPosition += read / settings.channelCount;
							if (playing && playbackPosition >= loopEnd) {
								playbackPosition -= loopEnd;
								playbackPosition += loopStart;
							}
							advancePosition(playbackPosition);
							advanced = true;
						}
						int remaining = read;
						offset = 0;
						while (offset < read && running) {
							// write may accept fewer samples than asked and the rest is retried;
							// play() is called whenever the track is not playing, so output starts
							// once data is queued.
							int written = audioTrack.write(sampleBuffer, offset, remaining);
							if (written > 0) {
								offset += written;
								remaining -= written;
							}
							if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
								audioTrack.play();
							}
						}
						if (running) {
							// The loop is switched on here, between blocks and on the loop thread.
							if (pendingLoopEnable) {
								pendingLoopEnable = false;
								setLooping(true, false);
							}
							read = mixer.render(sampleBuffer, 128);
							if (offset < 0) {
								offset = 0;
							}
							advanced = false;
						}
					}
					// If the loop ended on a block it had not counted, that block's frames are
					// added so the stored playhead matches the last render.
					if (!advanced && endedTrackCount <= 3 && read != -1) {
						playbackPosition += read / settings.channelCount;
						if (playing && playbackPosition >= loopEnd) {
							playbackPosition -= loopEnd;
							playbackPosition += loopStart;
						}
						advancePosition(playbackPosition);
					}
					if (trackDisplay != null) {
						trackDisplay.setPosition(playbackPosition);
					}
					onPlaybackStopped();
				} catch (Exception e) {
					e.printStackTrace();
					// what -1 makes uiHandler show the playback error toast on its own thread.
					uiHandler.sendEmptyMessage(-1);
					onPlaybackStopped();
				}
				// These resets run on both the normal and the error path; action 2 then reports
				// that playback ended.
				running = false;
				mode = 0;
				threadRunning = false;
				sendAction(2);
			}
		};
		playbackThread.start();
	}

	/**
	 * An initialized track is paused and flushed, and a failed pause still lets the flush run; a
	 * missing, uninitialized or failing track is replaced instead.
	 */
	protected final void pauseAudio() {
		try {
			if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				try {
					audioTrack.pause();
				} catch (Exception e) {
					e.printStackTrace();
				}
				audioTrack.flush();
				return;
			}
			createAudioTrack();
		} catch (Exception e) {
			e.printStackTrace();
			createAudioTrack();
		}
	}

	private void startRecording() {
		pauseRequested = false;
		running = true;
		recordingThreadBuffer = true;
		// Calibration runs (reportProgress) skip the intro setup and leave the tracks' read
		// offsets as they are.
		if (!reportProgress) {
			this.metronome.introDone = false;
			if (this.metronome.playing && this.metronome.introMode == 0) {
				Metronome metronome = this.metronome;
				// With intro measures on and introMode 0, the intro is pending unless the click is
				// switched off, and each track gets a read offset of introLength / channelCount
				// frames: 88200 stereo samples give 44100.
				metronome.introPending = !metronome.selected;
				metronome.introDone = false;
				boolean introPending = metronome.introPending;
				introLength = (int) this.metronome.getBeatPosition();
				for (int i = 0; i < trackArray.length; i++) {
					if (introLength == 0) {
						trackArray[i].setReadOffset(0);
					} else {
						trackArray[i].setReadOffset(introLength / settings.channelCount);
					}
				}
			} else {
				for (int i = 0; i < trackArray.length; i++) {
					trackArray[i].setReadOffset(0);
				}
			}
		}
		// A track whose engine is not ready shows the message for its errorCode, index 0 when the
		// code is 0 or less, and the start is undone.
		if (!currentTrack.isEngineReady()) {
			if (currentTrack.errorCode > 0) {
				Dialogs.showRecordFailed(context, Track2.RECORD_FAILED_MESSAGES[currentTrack.errorCode]);
			} else {
				Dialogs.showRecordFailed(context, Track2.RECORD_FAILED_MESSAGES[0]);
			}
			abortRecording();
			return;
		}
		// The output thread is started before the mic capture; recordLoop then waits up to two
		// seconds for inputReady.
		currentTrack.setRecording(true);
		startRecordingThread();
		micCapture.start(currentTrack);
	}

	private void startRecordingThread() {
		// Cleared before the thread starts so recordLoop waits for fresh input.
		inputReady = false;
		if (playbackThread != null && playbackThread.isAlive()) {
			playbackThread.interrupt();
		}
		playbackThread = new Thread() {
			@Override
			public final void run() {
				threadRunning = true;
				// Only the older sync mode primes the device; a negative write result ends the
				// priming early.
				if (!newSync) {
					try {
						// fill the output buffer with silence once
						short[] silence = new short[128];
						audioTrack.play();
						int written;
						for (int total = 0; total < bufferSize; total += written) {
							written = audioTrack.write(silence, 0, 128);
							if (written < 0) {
								break;
							}
						}
						audioTrack.pause();
						audioTrack.flush();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				recordLoop();
				running = false;
				threadRunning = false;
			}
		};
		playbackThread.start();
	}

	/**
	 * Only playback (mode 1) pauses; in any other mode the listener gets onStopped at once.
	 * Otherwise the loop thread sees pauseRequested, calls onPaused once and stops by itself after
	 * 3000 ms.
	 */
	public final void pause(PauseListener listener) {
		this.pauseListener = listener;
		if (mode != 1) {
			if (this.pauseListener != null) {
				this.pauseListener.onStopped();
			}
			return;
		}
		pauseNotified = false;
		pauseRequested = true;
		pauseTime = System.currentTimeMillis();
	}

	/**
	 * Recounts ended tracks and clears pauseRequested so the loop carries on from where it waited;
	 * the next pause call resets pauseNotified.
	 */
	public final void resume() {
		endedTrackCount = 0;
		for (int i = 0; i < trackArray.length; i++) {
			if (trackArray[i].getPosition() == trackArray[i].getDuration(true)) {
				endedTrackCount++;
			}
			trackArray[i].lastReadCount = 0;
		}
		pauseRequested = false;
	}

	/**
	 * Output loop while recording; runs until recording stops.
	 */
	public final void recordLoop() {
		idle = false;
		endedTrackCount = 0;
		try {
			for (int i = 0; i < trackArray.length; i++) {
				if (trackArray[i].getPosition() == trackArray[i].getDuration(true)) {
					endedTrackCount++;
				}
				trackArray[i].lastReadCount = 0;
			}
			lastTickTime = System.currentTimeMillis();
			mixer.prepare();
			// A fresh zeroed buffer, so the first 128 samples written are silence.
			sampleBuffer = new short[128];
			long startTime = System.currentTimeMillis();
			// wait for the input to start, at most two seconds
			while (!inputReady) {
				// The wait spins without sleeping; the two seconds count from the lastTickTime set
				// just above.
				if (System.currentTimeMillis() - lastTickTime > 2000L) {
					inputReady = true;
				}
			}
			while (true) {
				// read returns to 128 each time the inner loop breaks, so the current buffer is
				// written again without a new render.
				int read = 128;
				while (true) {
					// A calibration run ends when the mixer runs out (-1); any run ends once
					// running is cleared.
					if (read == -1 && reportProgress || !running) {
						onRecordingStopped();
						return;
					}
					if (pauseRequested) {
						ViewUtils.sleepQuietly(50L);
						if (System.currentTimeMillis() - pauseTime > 3000L) {
							running = false;
						}
						continue;
					}
					int remaining = read;
					int offset = 0;
					while (offset < read && running) {
						int written = audioTrack.write(sampleBuffer, offset, remaining);
						if (written > 0) {
							offset += written;
							remaining -= written;
						}
						if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
							audioTrack.play();
						}
					}
					// While waiting for sync, a second record() press (syncTriggered) or, in a
					// calibration run, calibrationDelay ms after the loop began opens the input
					// and renders the next block; until then break replays the same buffer, so the
					// mix does not advance.
					if (newSync && waitingForSync) {
						if (syncTriggered) {
							triggerSync();
							if (running) {
								read = mixer.render(sampleBuffer, 128);
							}
							continue;
						}
						if (calibrationRun && System.currentTimeMillis() - startTime > calibrationDelay) {
							triggerSync();
							if (running) {
								read = mixer.render(sampleBuffer, 128);
								continue;
							}
						}
						break;
					}
					if (running) {
						read = mixer.render(sampleBuffer, 128);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			uiHandler.sendEmptyMessage(-1);
			onRecordingStopped();
		}
	}

	/**
	 * Opens the mic gate and sends action 1; clearing waitingForSync returns recordLoop to normal
	 * rendering.
	 */
	private void triggerSync() {
		waitingForSync = false;
		micCapture.gated = false;
		sendAction(1);
	}

	/**
	 * Opens a temporary file in the session folder for the mix; returns false when the file cannot
	 * be opened or less than 2,000,000 bytes of storage are free.
	 */
	public final boolean openExportFile() {
		new File(recorder.getFolderPath());
		exportOpen = false;
		try {
			exportFile = FileUtils.createFileIn(recorder.getFolderPath(), "live_export_temp");
			exportStream = new FileOutputStream(exportFile);
			exportOpen = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		exportBytesWritten = 0L;
		availableBytes = StorageUtils.getAvailableStorageBytes();
		if (availableBytes < 2000000L) {
			exportOpen = false;
			Toast.makeText(context, "Not enough storage available", Toast.LENGTH_SHORT).show();
		}
		// The buffer and counters are reset even when false is returned.
		exportBuffer = new short[TrackWriter.bufferSize];
		exportCount = 0;
		return exportOpen;
	}

	/**
	 * Closes the stream and deletes the temporary file; clearing needsRefresh stops seeks from
	 * re-seeding the action handler.
	 */
	public final void cancelExport() {
		exportOpen = false;
		if (exportStream != null) {
			try {
				exportStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (exportFile != null) {
			exportFile.delete();
		}
		exportOpen = false;
		exportBuffer = null;
		needsRefresh = false;
	}

	/**
	 * Collects samples for the live export; a full buffer is written on a separate thread.
	 */
	private void bufferExportSamples(short[] samples, int count) {
		// A count of -1 from the mixer's end is ignored.
		if (count < 0) {
			return;
		}
		// Stops the loop once the written bytes plus this block, at 2 bytes per sample, would
		// exceed the free storage found at open; samples still buffered are not counted.
		if (exportBytesWritten + count * 2 > availableBytes) {
			running = false;
			return;
		}
		// On overflow the full buffer goes to a WriteThread and a new one of the same length
		// replaces it: length 4096 holding 4000 with 128 arriving swaps, then copies the 128 to
		// index 0. If a write is still running, this block is not stored and writeQueued is set.
		if (this.exportCount + count > exportBuffer.length) {
			if (writeInProgress) {
				writeQueued = true;
				return;
			}
			this.pendingSamples = exportBuffer;
			exportBuffer = new short[exportBuffer.length];
			writeInProgress = true;
			int filled = this.exportCount;
			short[] full = this.pendingSamples;
			new WriteThread(this, full, filled).start();
			this.exportCount = 0;
		}
		System.arraycopy(samples, 0, exportBuffer, this.exportCount, count);
		this.exportCount += count;
	}

	/**
	 * Runs on a WriteThread, or for the last partial buffer on the thread calling finishExport;
	 * writeInProgress is cleared even after an IOException.
	 */
	protected final void writeSamples(short[] samples, int count) {
		System.currentTimeMillis();
		try {
			byte[] bytes = SampleConverter.shortToBytes(samples, count);
			exportStream.write(bytes);
			exportBytesWritten += (long) bytes.length;
		} catch (IOException e) {
			e.printStackTrace();
		}
		writeInProgress = false;
	}

	final void finishExport() {
		exporting = false;
		pendingLoopEnable = false;
		calibrationRun = false;
		reportProgress = false;
		syncTriggered = false;
		clearIntro();
		// When skipMetronomeReset is set (togglePlayback sets it when the click was already
		// active), the metronome branch keeps running.
		if (!skipMetronomeReset) {
			metronome.stop();
			metroVolumeControl.stop();
			metroPanControl.stop();
		}
		try {
			audioTrack.stop();
			audioTrack.flush();
		} catch (Exception e) {
			// ignored
		}
		// Disabled reverbs are reinitialized so their state does not carry into the next run.
		for (int i = 0; i < reverbs.length; i++) {
			if (!reverbs[i].isEnabled()) {
				reverbs[i].reinit();
			}
		}
		stopRequested = false;
		idle = true;
		if (trackDisplay != null) {
			trackDisplay.updatePosition(false);
		}
		refreshView();
		// The last partial buffer is written only if it still fits in the free storage; the thread
		// first waits up to 900 ms for a running background write.
		if (exportCount > 0 && exportBytesWritten + exportCount * 2 < availableBytes) {
			long startTime = System.currentTimeMillis();
			while (writeInProgress) {
				ViewUtils.sleepQuietly(20L);
				if (System.currentTimeMillis() > startTime + 900L) {
					break;
				}
			}
			writeSamples(exportBuffer, exportCount);
		}
		pauseRequested = false;
		try {
			exportStream.flush();
			exportStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		exportOpen = false;
		// Action 8 reports an aborted export, 7 a completed one.
		if (exportAborted) {
			exportAborted = false;
			sendAction(8);
			return;
		}
		sendAction(7);
	}

	public final void onPlaybackStopped() {
		pendingLoopEnable = false;
		calibrationRun = false;
		reportProgress = false;
		syncTriggered = false;
		clearIntro();
		if (!skipMetronomeReset) {
			metronome.stop();
			metroVolumeControl.stop();
			metroPanControl.stop();
		}
		try {
			audioTrack.stop();
			audioTrack.flush();
		} catch (Exception e) {
			// ignored
		}
		for (int i = 0; i < reverbs.length; i++) {
			if (!reverbs[i].isEnabled()) {
				reverbs[i].reinit();
			}
		}
		if (progressListener != null) {
			// progressListener gets -1 after an explicit stop, and -2 when the mix ran out, the
			// pause timed out or an error ended the loop.
			if (stopRequested) {
				progressListener.onProgress(-1);
			} else {
				progressListener.onProgress(-2);
			}
		}
		stopRequested = false;
		idle = true;
		// A preview from startPreview returns the playhead to its saved position and restores
		// which tracks were enabled.
		if (restoreAfterPlay) {
			playbackPosition = savedPosition;
			rewindTo(playbackPosition);
			restoreTrackStates();
			restoreAfterPlay = false;
		}
		if (trackDisplay != null) {
			trackDisplay.updatePosition(false);
		}
		refreshView();
		// A pause whose loop ended before onPaused was sent is reported as onStopped instead.
		if (pauseRequested && !pauseNotified && pauseListener != null) {
			pauseListener.onStopped();
		}
		pauseRequested = false;
	}

	private void onRecordingStopped() {
		if (micCapture != null) {
			micCapture.running = false;
		}
		pendingLoopEnable = false;
		finishing = true;
		calibrationRun = false;
		reportProgress = false;
		syncTriggered = false;
		if (currentTrack != null && currentTrack.recording) {
			currentTrack.setRecording(false);
		}
		try {
			clearIntro();
			if (!skipMetronomeReset) {
				metronome.stop();
				metroVolumeControl.stop();
				metroPanControl.stop();
			}
			for (int i = 0; i < reverbs.length; i++) {
				if (!reverbs[i].isEnabled()) {
					reverbs[i].reinit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			audioTrack.stop();
			audioTrack.flush();
		} catch (Exception e) {
			// ignored
		}
		// Action 0 is sent here unless track 1 is calibrating; in that case it is sent below,
		// after the take is closed.
		if (trackArray[1] == null || !trackArray[1].calibrating) {
			sendAction(0);
		}
		currentTrack.disable();
		// A punch-in take is handed to punchTrack.onCopy; a normal take is stopped and closed on
		// the current track.
		if (punchRecording && punchActive) {
			punchTrack.onCopy(currentTrack, sessionController.getContext());
		} else {
			currentTrack.stopAndClose(sessionController.getContext());
		}
		punchActive = false;
		// The recorded track is re-synced to the current playhead.
		currentTrack.setEffectActive(playbackPosition, true);
		waitingForSync = false;
		mode = 0;
		if (currentTrack.calibrating) {
			sendAction(0);
		}
		stopRequested = false;
		idle = true;
		restoreAfterPlay = false;
		if (trackDisplay != null) {
			trackDisplay.updatePosition(false);
		}
		refreshView();
		// finishing stays set while this cleanup runs.
		finishing = false;
		pauseRequested = false;
	}

	public final void advancePosition(int amount) {
		sampleCounter += amount;
		// Once the counter passes the intro length, the intro is subtracted once and cleared:
		// introLength 1000 with a counter of 1200 leaves 200.
		if (introLength > 0 && sampleCounter > introLength) {
			sampleCounter -= introLength;
			introLength = 0;
		}
		// limit display updates to one per redrawInterval milliseconds
		if (System.currentTimeMillis() - lastRedrawTime > redrawInterval) {
			lastRedrawTime = System.currentTimeMillis();
			if (this.trackDisplay != null) {
				TrackDisplay display = this.trackDisplay;
				int position = this.playbackPosition;
				display.setCursor(position);
				display.notifyRedraw();
				display.updateFromPlayhead(position);
			}
		}
	}

	/**
	 * Clears the intro and every track's read offset; each stop handler calls this.
	 */
	private void clearIntro() {
		introLength = 0;
		for (int i = 0; i < trackArray.length; i++) {
			trackArray[i].setReadOffset(0);
		}
	}

	public final void record(int trackIndex) {
		// A press while waiting for sync only marks syncTriggered; recordLoop then opens the
		// input.
		if (newSync && waitingForSync) {
			syncTriggered = true;
			return;
		}
		// From idle it starts recording, in mode 2 it stops; during playback (mode 1) only
		// punch-in arms a take.
		if (mode != 1) {
			if (mode == 2) {
				if (punchRecording && punchActive) {
					this.punchTrack.setRecording(false);
				} else if (currentTrack != null) {
					currentTrack.setRecording(false);
				}
				running = false;
				return;
			}
			if (newSync) {
				waitingForSync = true;
			}
			// An index outside 0 to trackCount - 1 clears the sync wait and shows a toast.
			if (trackIndex >= 0 && trackIndex < trackCount) {
				currentTrack = trackArray[trackIndex];
				if (currentTrack == null) {
					waitingForSync = false;
					Toast.makeText(context, R.string.toast_notrackselected, Toast.LENGTH_SHORT).show();
					return;
				}
				metronome.setLevel(playbackPosition);
				// The click starts unless it is switched off or an intro in introMode 0 is set; in
				// those cases the branch is stopped.
				if (!metronome.selected && (!metronome.playing || metronome.introMode != 0)) {
					prepareMetronome();
				} else {
					metronome.stop();
					metroVolumeControl.stop();
					metroPanControl.stop();
				}
				// The track's mute state before recording is kept on the track, then the track is
				// enabled for the take.
				savedMuteState = currentTrack.bypassed;
				currentTrack.savedMuteState = savedMuteState;
				currentTrack.enable();
				mode = 2;
				startRecording();
				return;
			}
			waitingForSync = false;
			Toast.makeText(context, R.string.toast_notrackselected, Toast.LENGTH_SHORT).show();
			return;
		}
		if (punchRecording) {
			if (trackIndex < 0 || trackIndex >= trackCount) {
				waitingForSync = false;
				Toast.makeText(context, R.string.toast_notrackselected, Toast.LENGTH_SHORT).show();
				return;
			}
			currentTrack = trackArray[trackIndex];
			if (currentTrack == null) {
				waitingForSync = false;
				Toast.makeText(context, R.string.toast_notrackselected, Toast.LENGTH_SHORT).show();
				return;
			}
			prepareMetronome();
			savedMuteState = currentTrack.bypassed;
			currentTrack.savedMuteState = savedMuteState;
			currentTrack.enable();
			mode = 2;
			// Arms punchTrack with the current track as source and waitingForPunch set;
			// punchActive then routes stop requests in record and togglePlayback to punchTrack.
			PunchTrack punchTrack = this.punchTrack;
			punchTrack.source = currentTrack;
			punchTrack.waitingForPunch = true;
			punchActive = true;
		}
	}

	/**
	 * Records track 2 while track 1 plays, for a little longer than track 1.
	 */
	public final boolean startCalibration() {
		calibrationRun = true;
		waitingForSync = true;
		currentTrack = trackArray[1];
		currentTrack.selected = true;
		currentTrack.calibrating = true;
		// The limit runs sampleRate frames past track 0: at 44100 Hz a 441000-frame track 0 gives
		// 485100.
		currentTrack.limit = (int) trackArray[0].getDuration(true) + settings.sampleRate;
		saveTrackStates();
		prepareMetronome();
		savedMuteState = currentTrack.isEnabled();
		currentTrack.savedMuteState = savedMuteState;
		currentTrack.enable();
		mode = 2;
		// reportProgress makes startRecording skip the intro and lets recordLoop end when the
		// mixer runs out; the method always returns true.
		reportProgress = true;
		startRecording();
		return true;
	}

	/**
	 * A call during playback only requests a stop. Types 0 and 2 reset the intro counter, type 1
	 * (playFromCursor) notifies the controller, type 0 also reports per-block progress, and action
	 * 3 announces the start.
	 */
	public final void play(int type) {
		if (mode == 1) {
			running = false;
			stopRequested = true;
			return;
		}
		mode = 1;
		if (type == 0 || type == 2) {
			sampleCounter = 0;
		}
		if (type == 1 && sessionController != null) {
			sessionController.onPlaybackStarting();
		}
		prepareMetronome();
		if (type == 0) {
			reportProgress = true;
		}
		startPlaybackThread();
		sendAction(3);
	}

	public final void playFromCursor() {
		play(1);
	}

	/**
	 * The flag makes finishExport send action 8 instead of 7.
	 */
	public final void abortExport() {
		exportAborted = true;
		running = false;
		stopRequested = true;
	}

	public final void togglePlayback() {
		if (mode == 1) {
			running = false;
			stopRequested = true;
			mode = 0;
			// With punch-in on, stopping also ends the punch take.
			if (punchRecording) {
				PunchTrack punchTrack = this.punchTrack;
				punchTrack.punchDone = true;
				punchTrack.punching = false;
				punchTrack.setRecording(false);
				return;
			}
		} else {
			if (mode == 0) {
				if (sessionController != null) {
					sessionController.onPlaybackStarting();
				}
				// Remembers whether the click was already active, so the stop handlers then leave
				// it running.
				skipMetronomeReset = metronome.isActive();
				prepareMetronome();
				if (punchRecording) {
					punchActive = true;
					running = true;
					// Punch-in records against track 0's position, rate and base path; on failure
					// the message for the punch track's error code is shown and the start is
					// undone.
					if (!this.punchTrack.startPunch(trackArray[0].getPosition(), trackArray[0].rate, trackArray[0].basePath)) {
						if (this.punchTrack.errorCode > 0) {
							Dialogs.showRecordFailed(context, Track2.RECORD_FAILED_MESSAGES[this.punchTrack.errorCode]);
						} else {
							Dialogs.showRecordFailed(context, Track2.RECORD_FAILED_MESSAGES[0]);
						}
						abortRecording();
					} else {
						startRecordingThread();
						micCapture.start(this.punchTrack);
					}
				} else {
					startPlaybackThread();
				}
				sendAction(3);
				// mode is set to 1 after either branch.
				mode = 1;
				return;
			}
			if (mode == 2) {
				if (punchRecording && punchActive) {
					this.punchTrack.setRecording(false);
				} else if (currentTrack != null) {
					currentTrack.setRecording(false);
				}
				running = false;
				stopRequested = true;
			}
		}
	}

	public final void prepareMetronome() {
		// A metronome switched off (selected) stays out of the mix, as in record().
		if (metronome.selected) { metronome.stop(); metroVolumeControl.stop(); metroPanControl.stop(); return; }
		metronome.start();
		metroVolumeControl.start();
		metroPanControl.start();
	}

	/**
	 * message.what stays 0. The action travels in the bundle under "action", and the one Bundle is
	 * reused for every call, with each message getting its own copy.
	 */
	public final void sendAction(int action) {
		if (messageData == null) {
			messageData = new Bundle();
		}
		messageData.putInt("action", action);
		if (handler != null) {
			Message message = new Message();
			message.setData(new Bundle(messageData));
			if (handler != null) {
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * In single-solo mode the last track with the frozen flag (set by setSolo) wins and setSolo
	 * reapplies it; none frozen changes nothing. In multi-solo mode any frozen track mutes every
	 * unfrozen one, and with none frozen each track's own mute flag is reapplied.
	 */
	public final void updateSolo() {
		boolean multiSolo = this.multiSolo;
		boolean anySolo = false;
		int i = 0;
		if (!multiSolo) {
			int soloIndex = -1;
			for (; i < trackArray.length; i++) {
				if (trackArray[i].frozen) {
					soloIndex = i;
				}
			}
			if (soloIndex != -1) {
				setSolo(soloIndex, true);
			}
			return;
		}
		for (int j = 0; j < trackArray.length; j++) {
			if (trackArray[j].frozen) {
				anySolo = true;
			}
		}
		if (anySolo) {
			for (; i < trackArray.length; i++) {
				if (!trackArray[i].frozen) {
					trackArray[i].setAllBypassed(true);
				}
			}
			return;
		}
		for (; i < trackArray.length; i++) {
			trackArray[i].setChecked(trackArray[i].bypassed);
		}
	}

	/**
	 * Single-solo: the chosen track's frozen flag and every other track's bypass take the solo
	 * value, so un-soloing unmutes all others. Multi-solo: only the chosen flag changes and
	 * updateSolo recomputes.
	 */
	public final void setSolo(int trackIndex, boolean solo) {
		boolean multiSolo = this.multiSolo;
		int i = 0;
		if (!multiSolo) {
			soloActive = solo;
			for (; i < trackArray.length; i++) {
				if (i == trackIndex) {
					trackArray[i].setFrozen(solo);
				} else {
					trackArray[i].setAllBypassed(solo);
				}
			}
			return;
		}
		if (solo) {
			trackArray[trackIndex].setFrozen(true);
			updateSolo();
			return;
		}
		trackArray[trackIndex].setFrozen(false);
		updateSolo();
	}

	/**
	 * The new display, or null, is also handed to punchTrack when it exists.
	 */
	public final void setTrackDisplay(TrackDisplay trackDisplay) {
		this.trackDisplay = trackDisplay;
		if (this.trackDisplay != null) {
			this.trackDisplay.setPosition(playbackPosition);
			if (punchTrack != null) {
				punchTrack.setView(this.trackDisplay);
			}
		} else if (punchTrack != null) {
			punchTrack.setView((TrackDisplay) null);
		}
	}

	public final void setChannelsEnabled(boolean enabled) {
		if (this.sessionController != null) {
			LiveMixController controller = this.sessionController;
			for (int i = 0; i < controller.trackViews.length; i++) {
				controller.trackViews[i].enabled = enabled;
			}
		}
	}

	/**
	 * mode is reset here only when no loop thread runs; otherwise the thread resets it as it
	 * exits.
	 */
	public final void requestStop() {
		running = false;
		if (!running && !threadRunning) {
			mode = 0;
		}
	}

	/**
	 * Returns gain, the rate field, the metronome position and the loop range to their starting
	 * values and turns looping off.
	 */
	public final void reset() {
		gain = 0.0F;
		sampleRate = MultiTrackerActivity.defaultSampleRate;
		metronome.setLevel(0);
		setLooping(false, false);
		loopStart = 0;
		loopEnd = 0;
	}

	public final void saveMuteSolo() {
		if (savedMuted == null) {
			savedMuted = new boolean[trackCount];
		}
		for (int i = 0; i < trackArray.length; i++) {
			savedMuted[i] = trackArray[i].bypassed;
		}
		if (savedSolo == null) {
			savedSolo = new boolean[trackCount];
		}
		for (int i = 0; i < trackArray.length; i++) {
			savedSolo[i] = trackArray[i].frozen;
		}
	}

	/**
	 * Requires an earlier saveMuteSolo; the arrays are null before it.
	 */
	public final void restoreMuteSolo() {
		for (int i = 0; i < trackArray.length; i++) {
			trackArray[i].setChecked(savedMuted[i]);
		}
		for (int i = 0; i < trackArray.length; i++) {
			trackArray[i].setFrozen(savedSolo[i]);
		}
	}

	/**
	 * Playback loop that also writes the mix to the live export file.
	 */
	static void exportLoop(AudioEngine engine) {
		engine.idle = false;
		engine.endedTrackCount = 0;
		for (int i = 0; i < engine.trackArray.length; i++) {
			if (engine.trackArray[i].getPosition() == engine.trackArray[i].getDuration(true)) {
				engine.endedTrackCount++;
			}
			engine.trackArray[i].lastReadCount = 0;
		}
		try {
			lastTickTime = System.currentTimeMillis();
			engine.mixer.prepare();
			int read = engine.mixer.render(engine.sampleBuffer, 128);
			// Each block is buffered for export before it is played, starting with this first one.
			engine.bufferExportSamples(engine.sampleBuffer, read);
			System.currentTimeMillis();
			// sessionController and actionHandler must both be set before export starts.
			engine.sessionController.refreshFaders();
			engine.exporting = true;
			outer:
			while (true) {
				boolean advanced = false;
				while (read != -1 && engine.running) {
					if (engine.pauseRequested) {
						if (!engine.pauseNotified && engine.pauseListener != null) {
							engine.pauseListener.onPaused();
						}
						engine.pauseNotified = true;
						ViewUtils.sleepQuietly(50L);
						if (System.currentTimeMillis() - engine.pauseTime > 3000L) {
							engine.running = false;
						}
						continue;
					}
					// With all four tracks ended the playhead stops moving, as in the playback
					// loop.
					if (engine.endedTrackCount > 3) {
						if (engine.getTrackCounter() > 0) {
							engine.resetTrackCounter();
						}
					} else if (read == -1) {
						read = engine.sampleBuffer.length;
					} else {
						engine.playbackPosition += read / engine.settings.channelCount;
						if (engine.playing && engine.playbackPosition >= engine.loopEnd) {
							engine.playbackPosition -= engine.loopEnd;
							engine.playbackPosition += engine.loopStart;
						}
						engine.advancePosition(engine.playbackPosition);
						advanced = true;
					}
					int remaining = read;
					int offset = 0;
					while (offset < read && engine.running) {
						int written = engine.audioTrack.write(engine.sampleBuffer, offset, remaining);
						if (written > 0) {
							offset += written;
							remaining -= written;
						}
						if (engine.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
							engine.audioTrack.play();
						}
					}
					if (engine.running) {
						read = engine.mixer.render(engine.sampleBuffer, 128);
						engine.bufferExportSamples(engine.sampleBuffer, read);
						// Recorded mix actions are applied at the new playhead after each render;
						// continue outer resets advanced for the next block.
						engine.actionHandler.applyActions(engine.playbackPosition);
						continue outer;
					}
				}
				if (!advanced && engine.endedTrackCount <= 3 && read != -1) {
					engine.playbackPosition += read / engine.settings.channelCount;
					if (engine.playing && engine.playbackPosition >= engine.loopEnd) {
						engine.playbackPosition -= engine.loopEnd;
						engine.playbackPosition += engine.loopStart;
					}
					engine.advancePosition(engine.playbackPosition);
				}
				if (engine.trackDisplay != null) {
					engine.trackDisplay.setPosition(engine.playbackPosition);
				}
				// finishExport writes the last buffered samples and closes the file on both the
				// normal and the error path.
				engine.finishExport();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			engine.uiHandler.sendEmptyMessage(-1);
			engine.finishExport();
		}
	}

	/**
	 * Holds the engine weakly so pending messages do not keep it alive; what 0 and -1 show toasts,
	 * and other values are ignored.
	 */
	static final class MessageHandler extends Handler {
		private final WeakReference<AudioEngine> engineRef;

		MessageHandler(AudioEngine engine) {
			engineRef = new WeakReference<>(engine);
		}

		@Override
		public final void handleMessage(Message message) {
			AudioEngine engine = engineRef.get();
			if (engine != null) {
				if (message.what == 0) {
					Toast.makeText(engine.context, R.string.toast_contact_developer, Toast.LENGTH_SHORT).show();
					return;
				}
				if (message.what == -1) {
					Toast.makeText(engine.context, R.string.toast_error_occurred_playingtrack, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Called from the loop thread (onPaused, and onStopped through onPlaybackStopped) or from the
	 * caller of pause.
	 */
	public interface PauseListener {
		void onPaused();

		void onStopped();
	}

	/**
	 * Receives the offset reached writing the previous block when reportProgress is set, then -1
	 * after a requested stop or -2 when playback ended by itself.
	 */
	public interface ProgressListener {
		void onProgress(int value);
	}

	// Set while a live mix runs (LiveMixController.initLiveMix); FX cards record their changes then.
	public boolean liveMixEnabled;

	// Each track's looping state, kept across a MixdownTask render and restored after it.
	public boolean[] trackBusy;

	// The loop state (playing) as the loop screen found it (LoopActivity, SelectionEditScreen).
	public boolean loopPlaying;

	/**
	 * Gives every track a new writer of this kind (TrackWriter.create): the align screen and the
	 * sync test's review take 2, the sync test's recording 6, and leaving them 0 again
	 * (WaveformAligner.onAttach also returns its track to 0).
	 */
	public final void setTrackCounters(int kind) {
		for (int i = 0; i < this.trackArray.length; i++) {
			this.trackArray[i].createEngine(kind);
		}
	}

	// Idle stop, read by LiveMixController.markActivity: a user action clears the recording flag
	// of the master track (multi-input) or of the current track and cancels a pending stop.
	public boolean idleStopEnabled;
	public boolean idleStopPending;
	public boolean multiInput;
	public boolean masterInputActive;
	public Track2 masterTrack;
}
