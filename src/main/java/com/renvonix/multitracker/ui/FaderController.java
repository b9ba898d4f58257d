package com.renvonix.multitracker.ui;

import com.renvonix.multitracker.playback.AudioSource;
import com.renvonix.multitracker.playback.BufferSink;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.secondscreen.LiveMixController;
import com.renvonix.multitracker.effects2.EffectsPanel;
import com.renvonix.multitracker.ui.views.FaderBitmaps;
import com.renvonix.multitracker.ui.views.FaderView;

/**
 * Level meter and fader controller for one track's {@link FaderView}.
 *
 * <p>Two input paths drive {@code updatePeakLevel()}:</p>
 * <ol>
 *   <li><strong>Short mode</strong> ({@code byteMode = false}): peak-detects short
 *       samples copied by {@link #write}.</li>
 *   <li><strong>Byte mode</strong> ({@code byteMode = true}): peak-detects little-endian
 *       16-bit samples from the bytes copied by {@link #onFrame}.</li>
 * </ol>
 * Both paths update the meter at most once per {@code updateIntervalMs} (25 ms by default).
 * {@code lastPosition} detects position changes in {@link #write}. Timing accumulators
 * ({@code accumulatedTime}, {@code peakProcessingTime}) record processing cost.
 */
public final class FaderController implements AudioSource.PcmListener, BufferSink, Track2.FrameListener, EffectsPanel.ParamListener {
    public MainScreenLayout host;
    public LiveMixController controller;
    public FaderView fader;
    public Track2 track;

    /** Whether this fader processes incoming PCM and updates the display. */
    public boolean enabled;
    /** Last track position seen in {@link #write}. */
    int lastPosition;
    private int faderIndex;
    public boolean active;

    private short[] shortBuffer;
    private byte[] byteBuffer;
    private int readOffset;
    private int sampleCount;
    private boolean byteMode;
    /** Peak of the last scanned block, scaled to the fader. */
    private int peakLevel;

    public AudioSource audioSource;
    private boolean pending;
    /** Timestamp of the last meter update (ms). */
    private long lastDrawTime;
    /** Minimum interval between meter updates, in milliseconds. */
    public int updateIntervalMs;
    /** Cumulative milliseconds spent copying samples into shortBuffer in {@link #write}. */
    long accumulatedTime;
    long lastPeakTime;
    long decayTime;
    long holdTime;
    /** Cumulative milliseconds spent scanning buffers for the peak value. */
    long peakProcessingTime;
    /** Last level (0–100) written to the {@link FaderView} thumb. */
    public int level;

    /**
     * @param host           parent layout
     * @param livePlayback   the playback controller
     * @param fader2         fader index in the layout
     * @param images         images for the fader view
     */
    public FaderController(MainScreenLayout host, LiveMixController livePlayback, int fader2, FaderBitmaps images) {
        this.enabled = true;
        this.pending = false;
        this.updateIntervalMs = 25;
        this.host = host;
        this.controller = livePlayback;
        this.faderIndex = fader2;
        // The buffer starts at 128 shorts, grows to the incoming buffer's length on demand and
        // never shrinks.
        this.shortBuffer = new short[128];
        this.fader = host.getFader(fader2);
        this.fader.setImages(images);
        this.fader.setFader(this);
    }

    /**
     * Short-sample path.
     *
     * <p>Ignores {@code sampleCount == -1}. While the track position is valid and differs
     * from the engine's current index, copies up to {@code sampleCount} shorts into
     * {@code shortBuffer} at most once per {@code updateIntervalMs} and updates the meter.
     * Otherwise a change of the track position resets the meter via {@link #flush()}.</p>
     *
     * @param sampleCount number of valid shorts in {@code sharedBuffer}
     * @param sharedBuffer 16-bit signed PCM for this block
     */
    @Override
    public final void write(int sampleCount, short[] sharedBuffer) {
        // -1 is rejected before byteMode is touched, so such a call keeps the previous mode.
        if(sampleCount == -1) {
            return;
        }
        this.byteMode = false;
        if (this.enabled) {
        	// The meter runs only while the position is valid and differs from the engine's
        	// current index. Otherwise the meter is reset once per position change, tracked
        	// through lastPosition.
        	if(track.getPosition() != -1 && track.getPosition() != track.engine3.getLength()) {
        		// The comparison is strict: with 25 ms, a call exactly 25 ms after the last draw
        		// is still skipped. That allows at most about 40 updates a second.
        		if (System.currentTimeMillis() > this.lastDrawTime + ((long) this.updateIntervalMs)) {
	            	if(sampleCount > 0) {
	                    this.pending = true;
	                    if (this.shortBuffer == null || this.shortBuffer.length < sharedBuffer.length) {
	                        this.shortBuffer = new short[sharedBuffer.length];
	                    }
	                    // The count is clamped to the source length so the arraycopy stays in
	                    // bounds.
	                    if (sampleCount > sharedBuffer.length) {
	                    	sampleCount = sharedBuffer.length;
	                    }
	                    try {
	                        long startTime = System.currentTimeMillis();
	                        System.arraycopy(sharedBuffer, 0, this.shortBuffer, 0, sampleCount);
	                        this.readOffset = 0;
	                        this.sampleCount = sampleCount;
	                        long total = System.currentTimeMillis() - startTime;
	                        this.accumulatedTime += total;
	                        this.readOffset = 0;
	                        this.sampleCount = sampleCount;
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	        		} else {
	                    // A zero-length block scans nothing. updatePeakLevel then skips
	                    // updateProgress, so the meter keeps its last value and only the timestamp
	                    // moves.
	                    this.pending = true;
	                    this.readOffset = 0;
	                    this.sampleCount = 0;
	        		}
	                this.lastDrawTime = System.currentTimeMillis();
	                updatePeakLevel();
	                this.host.postInvalidateAll();
	            }
	            // lastPosition is updated on every valid call, including throttled ones.
	            this.lastPosition = track.getPosition();
        	} else if(this.lastPosition != track.getPosition()) {
        		// Reset the level to zero
        		this.lastPosition = track.getPosition();
        		this.flush();
        		return;
        	}
        }
    }

    /**
     * Byte path.
     *
     * <p>Sets {@code byteMode = true}. While {@code enabled}, copies up to
     * {@code sampleCount} bytes into {@code byteBuffer} at most once per
     * {@code updateIntervalMs}, then calls {@code updatePeakLevel()} and
     * {@code host.postInvalidateAll()}.</p>
     *
     * @param sampleCount number of valid bytes in {@code sharedBuffer}
     * @param sharedBuffer little-endian 16-bit PCM for this frame
     */
    @Override
    public final void onFrame(int sampleCount, byte[] sharedBuffer) {
        // Unlike write(), this path does not check the track position.
        if (this.enabled) {
            this.byteMode = true;
            if (System.currentTimeMillis() > this.lastDrawTime + ((long) this.updateIntervalMs)) {
                this.pending = true;
                if (this.byteBuffer == null || this.byteBuffer.length < sharedBuffer.length) {
                    this.byteBuffer = new byte[sharedBuffer.length];
                }
                if (sampleCount > sharedBuffer.length) {
                	sampleCount = sharedBuffer.length;
                }
                try {
                    System.arraycopy(sharedBuffer, 0, this.byteBuffer, 0, sampleCount);
                    this.readOffset = 0;
                    this.sampleCount = sampleCount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updatePeakLevel();
                this.host.postInvalidateAll();
                this.lastDrawTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Resets the meter state and zeroes the {@link FaderView} progress.
     */
    @Override
    public final void flush() {
        // Only the meter is zeroed. The thumb position in level is left as it is.
        this.pending = false;
        this.lastPeakTime = 0;
        this.decayTime = 0;
        this.holdTime = 0;
        this.fader.progress = 0;
        this.fader.postInvalidate();
    }

    /**
     * Moves the fader thumb to {@code levelToUpdate}, clamped to [0, 100].
     *
     * @param levelToUpdate desired 0–100 level
     */
    @Override
    public final void notifyLevel(int levelToUpdate) {
    	// Out-of-range values are clamped, e.g. 130 becomes 100 and -5 becomes 0. The thumb is
    	// redrawn even when the level is unchanged.
    	if(levelToUpdate < 0) levelToUpdate = 0;
    	if(levelToUpdate > 100) levelToUpdate = 100;
    	
    	if(levelToUpdate != this.level) {
    		this.level = levelToUpdate;
    	}
        this.fader.updateThumbPosition(this.level);
    }

    /**
     * Moves the fader thumb to {@code value} unless the fader is being dragged.
     *
     * @param paramIndex parameter slot index (not used)
     * @param value      target level
     * @return {@code true} if the thumb was moved
     */
    @Override
    public final boolean onParamChange(int paramIndex, int value) {
        // A drag in progress wins. false tells the caller that the value was not shown.
        if (!this.fader.dragging) {
            this.fader.updateThumbPosition(value);
            return true;
        }
        return false;
    }

    /**
     * Scans the pending buffer, short or byte depending on {@code byteMode},
     * and clears the pending flag.
     */
    private void updatePeakLevel() {
        if (this.enabled) {
        	if(this.pending) {
	        	if(!this.byteMode) {
	            	this.updatePeakLevel(this.readOffset, this.sampleCount, this.shortBuffer);
	            } else {
		        	this.updatePeakLevel(this.sampleCount, this.byteBuffer);
	            }
        	}
            // pending is cleared even when no scan ran, so a block is shown at most once.
            this.pending = false;
        }
    }

    /**
     * Peak-detects signed 16-bit samples from {@code buffToScan} in range
     * [{@code readIndex}, {@code readIndex + readLength}).
     *
     * <p>After scanning, multiplies the peak by the fader's {@code scale},
     * raises it to {@code stepSize} if the result is between
     * {@code stepSize / 2} and {@code stepSize}, and calls
     * {@code updateProgress(peakLevel)} on the {@link FaderView}.
     * Also accumulates scan time into {@code peakProcessingTime}.</p>
     *
     * @param readIndex   start index of the scan window in {@code buffToScan}
     * @param readLength  number of samples to scan
     * @param buffToScan  signed 16-bit PCM to scan for peak amplitude
     */
    private void updatePeakLevel(int readIndex, int readLength, short[] buffToScan) {
        long startTime = System.currentTimeMillis();
        peakLevel = 0;
        // When both are zero nothing is drawn, which leaves the previous progress in place.
        if (readLength != 0 || readIndex != 0) {
        	readLength = Math.min(readLength, buffToScan.length);
            if (buffToScan.length > 0) {
                for (int offset = 0; offset < readLength; offset++) {
                    if (Math.abs(buffToScan[readIndex + offset]) > peakLevel) {
                        peakLevel = Math.abs(buffToScan[readIndex + offset]);
                    }
                }
            }
            // Scaled peaks from half a step up to just below a step snap up to one step. With
            // stepSize 10, a result of 5 to 9 becomes 10, while 4 stays 4.
            peakLevel = (int) (((float) peakLevel) * this.fader.scale);
            if (((float) peakLevel) < this.fader.stepSize && ((float) peakLevel) >= this.fader.stepSize / 2.0f) {
                peakLevel = (int) this.fader.stepSize;
            }
            this.fader.updateProgress(peakLevel);
            this.peakProcessingTime += System.currentTimeMillis() - startTime;
        }
    }

    /**
     * Peak-detects little-endian 16-bit samples from the first {@code readLength}
     * bytes of {@code buffToScan}, then scales and shows the peak like the short path.
     */
    private void updatePeakLevel(int readLength, byte[] buffToScan) {
        long startTime = System.currentTimeMillis();
        peakLevel = 0;
        // A null buffer means onFrame never copied anything, so no update is drawn.
        if (buffToScan != null) {
        	readLength = Math.min(readLength, buffToScan.length);
            if (buffToScan.length > 0) {
	    		int pos = 0;
	    		byte[] outbuf = buffToScan;
	    		// Convert byte pairs to samples
	    		while(pos < readLength) {
	    			// Two bytes are read per sample, so readLength counts bytes. The low byte is
	    			// masked and the high byte keeps its sign, e.g. 0x34, 0x12 gives 4660. The
	    			// short cast keeps values such as 0x00, 0x80 at -32768, whose int abs is
	    			// 32768.
	    			int sVal = (outbuf[pos++]&0xff)|(outbuf[pos++]<<8);
	    			if (Math.abs((short)sVal) > peakLevel) {
	    				peakLevel = Math.abs((short)sVal);
	    			}
	    		}
            }
            peakLevel = (int) (((float) peakLevel) * this.fader.scale);
            if (((float) peakLevel) < this.fader.stepSize && ((float) peakLevel) >= this.fader.stepSize / 2.0f) {
                peakLevel = (int) this.fader.stepSize;
            }
            this.fader.updateProgress(peakLevel);
            this.peakProcessingTime += System.currentTimeMillis() - startTime;
        }
    }
}
