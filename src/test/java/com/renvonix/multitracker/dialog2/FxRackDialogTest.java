/*
 * Checks each effect type in a track's FX rack by playing a synthetic signal through the real
 * engine. start fills track 1, add opens the rack through the main panel and clicks the button for
 * an effect type, and render pulls blocks from the end of the track's chain. Output is then
 * compared with the input sample by sample, by RMS or by zero-crossing frequency, with knobs
 * changed through setValue or setParam between renders and click pressing a card's bypass or
 * remove button.
 */
package com.renvonix.multitracker.dialog2;

import static org.junit.Assert.*;
import static com.renvonix.multitracker.TestTools.*;

import android.view.View;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.effects.ParametricEqualizer;
import com.renvonix.multitracker.effects2.BaseEffect;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.playback.Track2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The FX rack (track menu, FX page): add an effect to track 1, render a known signal from its file through the track's effect chain. */
@RunWith(RobolectricTestRunner.class)
public class FxRackDialogTest
{
	/**
	 * Set by start; every helper below reads them, so start must run first in each test.
	 */
	MultiTrackerActivity activity;
	AudioEngine engine;
	Track2 track;

	/** Launches the app and writes the signal as track 1's raw 16-bit file. */
	void start(short[] signal) throws Exception
	{
		activity = AppLauncher.launch().get();
		engine = activity.audioEngine;
		track = fill(engine, 0, signal);
	}

	/** Opens the track menu's FX rack, then clicks the rack's button for the effect type. */
	Track add(int type)
	{
		activity.mainPanel.showFxRack(track);
		idle();
		// Every button whose type matches is clicked, and getInsertByType then returns the track's
		// insert for that type.
		FxRackDialog dialog = (FxRackDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < dialog.functionTypes.length; i++)
			if (dialog.functionTypes[i] == type)
				dialog.functionButtons[i].performClick();
		idle();
		return track.getInsertByType(type);
	}

	/** Renders n samples from the end of the track's effect chain (what the pan stage pulls). */
	short[] render(int n)
	{
		// Tests compare whole renders with the input after earlier renders, which holds only if
		// each call begins again at the file's first sample.
		track.prepareFile();
		short[] out = new short[n];
		short[] block = new short[128];
		for (int at = 0; at < n; at += 128)
		{
			// Blocks are 128 samples; a block that returns nothing leaves zeros, and the last one
			// is cut to the room left, e.g. n = 44100 copies only 68 samples at at = 44032.
			int got = engine.monoTracks[0].parent.render(block, 128);
			if (got > 0) System.arraycopy(block, 0, out, at, Math.min(got, n - at));
		}
		return out;
	}

	static short[] impulse(int n, int at)
	{
		short[] s = new short[n];
		s[at] = 10000;
		return s;
	}

	static short[] sine(int n, double hz, int amp)
	{
		short[] s = new short[n];
		for (int i = 0; i < n; i++) s[i] = (short) (amp * Math.sin(2 * Math.PI * hz * i / 44100));
		return s;
	}

	static double rms(short[] s, int from, int to)
	{
		double sum = 0;
		for (int i = from; i < to; i++) sum += (double) s[i] * s[i];
		return Math.sqrt(sum / (to - from));
	}

	/** Clicks a button (R.id.selectbutton or R.id.removebutton) on the effect's card in the FX page. */
	void click(Track fx, int button)
	{
		((BaseEffect) fx.filter).screenView.findViewById(button).performClick();
		idle();
	}

	@Test
	public void delayEchoesAtTheSetTimeBypassAndRemovePassTheDrySignal() throws Exception
	{
		short[] in = impulse(16384, 10);
		start(in);
		assertEquals(44100, engine.sampleRate);
		Track delay = add(4);
		short[] out = render(16384);
		assertEquals(10000, out[10]);
		assertEquals(10000, out[10 + 11025]); // 250 ms, the default knob (50 x 5 ms)
		delay.setValue(0, 20); // delay knob to 100 ms
		out = render(16384);
		// At 44100 Hz, 100 ms is 4410 samples.
		assertEquals(10000, out[10 + 4410]);
		// The first click bypasses the delay, so output equals input exactly; the second brings it
		// back with the 100 ms setting kept.
		click(delay, R.id.selectbutton);
		assertArrayEquals(in, render(16384));
		click(delay, R.id.selectbutton);
		assertEquals(10000, render(16384)[10 + 4410]);
		click(delay, R.id.removebutton);
		assertFalse(delay.isEnabled());
		assertArrayEquals(in, render(16384));
	}

	@Test
	public void fxPageRackButtonAddsAnEffectCardToTheSelectedTrack() throws Exception
	{
		start(impulse(16384, 10));
		activity.mainPanel.selectTrackIndex(0); // the track's record button selects it, and the FX page loads it
		idle();
		assertTrue(activity.findViewById(R.id.addfxbuttonid).performClick());
		FxRackDialog dialog = (FxRackDialog) ShadowDialog.getLatestDialog();
		dialog.functionButtons[0].performClick(); // eqOrder[0]: delay
		idle();
		Track delay = track.getInsertByType(4);
		assertTrue(delay.isEnabled());
		View card = ((BaseEffect) delay.filter).screenView;
		assertTrue(card.isShown());
		assertEquals(10000, render(16384)[10 + 11025]);
	}

	@Test
	public void trackNameButtonPointsTheFxPageAtItsTrack() throws Exception
	{
		start(impulse(16384, 10));
		assertTrue(clickText(activity.getWindow().getDecorView(), "TRACK 3")); // opens track 3's menu
		idle();
		clickMenu(activity, R.string.cancelbutton);
		assertTrue(activity.findViewById(R.id.addfxbuttonid).performClick());
		((FxRackDialog) ShadowDialog.getLatestDialog()).functionButtons[0].performClick(); // delay
		idle();
		// trackArray[2] is TRACK 3: clicking its name points the FX page at it even after its menu
		// is cancelled, so the delay lands there and not on track 1.
		assertTrue(engine.trackArray[2].getInsertByType(4).isEnabled());
		assertFalse(track.getInsertByType(4).isEnabled());
	}

	@Test
	public void chorusAddsAModulatedDelayedCopy() throws Exception
	{
		short[] in = sine(16384, 1000, 8000);
		start(in);
		add(0);
		short[] out = render(16384);
		// Before the delayed copy arrives the output equals the dry input; afterwards the added
		// copy lifts the RMS by over 20%.
		assertArrayEquals(Arrays.copyOf(in, 500), Arrays.copyOf(out, 500));
		assertTrue(rms(out, 4096, 16384) > 1.2 * rms(in, 4096, 16384));
	}

	@Test
	public void chorusWithShortDelayAndFullDepthKeepsRendering() throws Exception
	{
		short[] in = sine(16384, 1000, 8000);
		start(in);
		Track chorus = add(0);
		chorus.setValue(0, 0); // delay knob: 1 ms
		chorus.setValue(2, 100); // depth knob: 5 ms, a look-back longer than the line
		// Only requires that rendering still runs and changes the signal when the look-back
		// exceeds the line.
		assertFalse(Arrays.equals(in, render(16384)));
	}

	@Test
	public void phaserSweepsAndItsMoogLowPassCutsHighs() throws Exception
	{
		short[] in = sine(32768, 1000, 8000);
		start(in);
		Track phaser = add(1);
		short[] out = render(32768);
		assertFalse(Arrays.equals(in, out));
		// Windows starting 2048 and 14336 samples in must differ in RMS by over 5%, which a fixed
		// filter would not give.
		double a = rms(out, 2048, 6144), b = rms(out, 14336, 18432);
		assertTrue(a + " " + b, Math.abs(a - b) > 0.05 * a); // the notch moves
		phaser.setValue(4, 0); // level knob: wet off, dry only
		double open = rms(render(32768), 4096, 32768);
		phaser.setValue(2, 0); // LP knob down: the Moog ladder filter closes
		double closed = rms(render(32768), 4096, 32768);
		assertTrue(open + " " + closed, closed < 0.5 * open);
	}

	@Test
	public void reverbLeavesATailAfterAnImpulse() throws Exception
	{
		short[] in = impulse(32768, 10);
		start(in);
		add(2);
		short[] out = render(32768);
		// The input is silent after 4410 samples, so any RMS there comes from the reverb tail.
		assertEquals(0, rms(in, 4410, 32768), 0);
		assertTrue(rms(out, 4410, 32768) > 1);
	}

	@Test
	public void compressorReducesOnlyWhatIsAboveTheThreshold() throws Exception
	{
		short[] quiet = sine(22050, 1000, 3000), loud = sine(22050, 1000, 16000);
		short[] in = Arrays.copyOf(quiet, 44100);
		System.arraycopy(loud, 0, in, 22050, 22050);
		start(in);
		Track comp = add(3);
		// Amplitude 3000 stays under the threshold, about 6550 at 20% of full scale, while 16000
		// is well above it.
		comp.setValue(0, 20); // threshold knob: 20% of full scale
		short[] out = render(44100);
		assertArrayEquals(quiet, Arrays.copyOf(out, 22050));
		// The window is the last 11025 samples of the loud half.
		assertTrue(rms(out, 33075, 44100) < 0.7 * rms(in, 33075, 44100));
	}

	@Test
	public void graphicEqualizerCutsTheBandItsFaderLowers() throws Exception
	{
		start(sine(16384, 800, 8000));
		Track eq = add(6);
		double flat = rms(render(16384), 4096, 16384);
		eq.setValue(2, 0); // the 800 Hz fader all the way down
		double cut = rms(render(16384), 4096, 16384);
		assertTrue(flat + " " + cut, cut < 0.5 * flat);
	}

	@Test
	public void parametricEqualizerBandBoostsAndCutsItsFrequency() throws Exception
	{
		short[] in = sine(16384, 400, 4000);
		start(in);
		ParametricEqualizer eq = (ParametricEqualizer) add(15);
		assertEquals(1, eq.enabledCount);
		eq.setParam(0, 0, 0); // band 1 (400 Hz) level knob to -24 dB
		// -24 dB is an amplitude factor of about 0.063 and +12 dB about 3.98, so the bounds 0.2
		// and 2 leave margin.
		assertTrue(rms(render(16384), 4096, 16384) < 0.2 * rms(in, 4096, 16384));
		eq.setParam(0, 0, 100); // +12 dB
		assertTrue(rms(render(16384), 4096, 16384) > 2 * rms(in, 4096, 16384));
		click(eq, R.id.selectbutton); // bypasses the band
		assertArrayEquals(in, render(16384));
	}

	/** Frequency from the upward zero crossings between from and to. */
	static double hz(short[] s, int from, int to)
	{
		// A crossing is a negative sample followed by a non-negative one; n crossings span n - 1
		// periods over last - first samples, so fewer than two crossings give NaN or an infinity.
		int n = 0, first = -1, last = -1;
		for (int i = from + 1; i < to; i++)
			if (s[i - 1] < 0 && s[i] >= 0) { n++; if (first < 0) first = i; last = i; }
		return 44100.0 * (n - 1) / (last - first);
	}

	@Test
	public void pitchShiftMovesA440SineByTheKnobsSemitones() throws Exception
	{
		short[] in = sine(32768, 440, 8000);
		start(in);
		Track shifter = add(5);
		// Six semitones up from 440 Hz is 440 × 2^0.5, about 622 Hz.
		assertEquals(440 * Math.pow(2, 6 / 12.0), hz(render(16384), 4096, 16384), 6); // default knob 50: 6 semitones up
		shifter.setValue(0, 100); // 12 semitones
		assertEquals(880, hz(render(16384), 4096, 16384), 8);
		shifter.setValue(1, 0); // direction: down
		assertEquals(220, hz(render(16384), 4096, 16384), 3);
		click(shifter, R.id.selectbutton);
		assertArrayEquals(Arrays.copyOf(in, 16384), render(16384));
	}

	@Test
	public void fuzzDistortsASineAndItsToneKnobFilters() throws Exception
	{
		short[] in = sine(16384, 1000, 8000);
		start(in);
		Track fuzz = add(10);
		short[] out = render(16384);
		assertTrue(rms(out, 4096, 16384) > 2 * rms(in, 4096, 16384));
		fuzz.setValue(1, 6); // tone knob low: the low-pass after the clipper darkens the sound
		double dark = rms(render(16384), 4096, 16384);
		fuzz.setValue(1, 60); // tone knob high
		double bright = rms(render(16384), 4096, 16384);
		assertTrue(dark + " " + bright, dark < 0.95 * bright);
	}
}
