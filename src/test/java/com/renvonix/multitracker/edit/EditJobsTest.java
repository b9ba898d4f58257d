/*
 * Drives the track editor and the loop screen end to end under Robolectric, with audio output
 * handled by ShadowAudioOut. Each test writes known samples into a track's file and opens a screen
 * the way a user would. It then sets a region on the session's track, picks a function from the
 * edit dialog and reads the track's file back to check exact sample values. Work started by a
 * click gets time to finish only through idle(), so file reads come after an idle. The helpers are
 * used in the order open, select, function.
 */
package com.renvonix.multitracker.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.renvonix.multitracker.TestTools.*;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renvonix.multitracker.AppLauncher;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.R;
import com.renvonix.multitracker.ShadowAudioOut;
import com.renvonix.multitracker.TestTools;
import com.renvonix.multitracker.edit.ui.TextViewTime;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAudioOut.class)
public class EditJobsTest
{
	/**
	 * Runs the main looper fifty times with a 20 ms sleep after each, so at least one second of
	 * wall time passes. This lets work on other threads post its results back, and lets playback
	 * advance between two readings.
	 */
	static void idle()
	{
		for (int i = 0; i < 50; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	/**
	 * Clicks the entry whose text is the given string in the dialog shown last, then waits with
	 * idle() for whatever the click started.
	 */
	static void clickInDialog(EditActivity edit, int label)
	{
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), edit.getString(label));
		idle();
	}

	/**
	 * Runs one editor function the way a user does: the edit button opens an EditDialog, then the
	 * entry whose text matches the label is clicked. The latest dialog is cast to EditDialog, so
	 * this throws a ClassCastException if the edit button showed any other dialog.
	 */
	static void function(EditActivity edit, int label)
	{
		edit.findViewById(R.id.editbutton).performClick();
		idle();
		EditDialog dialog = (EditDialog) ShadowDialog.getLatestDialog();
		String text = edit.getString(label);
		clickText(dialog.getWindow().getDecorView(), text);
		idle();
	}

	/** Launches the app, writes the samples as track 1's file and opens the editor from the track's menu (EDIT). */
	static EditActivity open(short[] samples) throws Exception
	{
		return open(AppLauncher.launch().get(), samples);
	}

	/**
	 * Fills track 1 of the given main activity, makes it active and clicks the Edit text on the
	 * main screen. The started intent must name the portrait editor, which is then built from that
	 * same intent so it opens on the filled track.
	 */
	static EditActivity open(MultiTrackerActivity main, short[] samples) throws Exception
	{
		fill(main.audioEngine, 0, samples);
		main.mainPanel.setActiveTrack(0);
		idle();
		assertTrue(clickText(main.getWindow().getDecorView(), main.getString(R.string.secondscreen_edit)));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(EditActivityPortrait.class.getName(), intent.getComponent().getClassName());
		EditActivity edit = Robolectric.buildActivity(EditActivityPortrait.class, intent).setup().get();
		idle();
		return edit;
	}

	/**
	 * The file the session's track reads and writes; tests read it back after each function.
	 */
	static File file(EditActivity edit)
	{
		return new File(edit.session.track.getPath());
	}

	/**
	 * Sets the region directly on the session's track without touching the screen: start goes
	 * through setEffectEnabled and end through setEndIndex. The end is exclusive, as the cut test
	 * shows: 200..500 takes out 300 samples.
	 */
	static void select(EditActivity edit, int start, int end)
	{
		edit.session.track.setEffectEnabled(start, false);
		edit.session.track.setEndIndex(end);
	}

	@Test
	public void cutRemovesTheSelection() throws Exception
	{
		// The asserts rely on ramp(n) holding i + 1 at index i. Cutting 200..500 removes values
		// 201..500, so index 199 keeps 200, index 200 now holds 501, and the engine's length drops
		// to 700 as well.
		EditActivity edit = open(ramp(1000));
		select(edit, 200, 500);
		function(edit, R.string.edit_function_cut);
		short[] left = read(file(edit));
		assertEquals(700, left.length);
		assertEquals(200, left[199]);
		assertEquals(501, left[200]);
		assertEquals(700, edit.session.track.engine3.getLength());
	}

	@Test
	public void amplifyDoublesWithinClipping() throws Exception
	{
		EditActivity edit = open(level(1000, 1000));
		select(edit, 0, 1000);
		function(edit, R.string.edit_function_amplify);
		AmplifyDialog dialog = (AmplifyDialog) ShadowDialog.getLatestDialog();
		((android.widget.SeekBar) dialog.findViewById(R.id.amplifybar)).setProgress(200);
		dialog.findViewById(R.id.leftbutton).performClick();
		idle();
		short[] out = read(file(edit));
		assertEquals(1000, out.length);
		assertEquals(2000, out[0]);
		assertEquals(2000, out[999]);
	}

	@Test
	public void amplifyWithoutClippingStaysBelowFullScale() throws Exception
	{
		EditActivity edit = open(level(1000, 20000));
		select(edit, 0, 1000);
		function(edit, R.string.edit_function_amplify);
		// The dialog's default setting is applied unchanged: a level of 20000 comes out at 32600
		// at both ends, under the 16-bit limit of 32767.
		ShadowDialog.getLatestDialog().findViewById(R.id.leftbutton).performClick();
		idle();
		short[] out = read(file(edit));
		assertEquals(32600, out[0]);
		assertEquals(32600, out[999]);
	}

	@Test
	public void pastePutsTheCopyAtTheCursor() throws Exception
	{
		// Copy takes 100..200 (values 101..200), and jumpTo moves the cursor to 600. Paste writes
		// nothing until its OK button is pressed.
		EditActivity edit = open(ramp(1000));
		select(edit, 100, 200);
		function(edit, R.string.edit_function_copy);
		jumpTo(edit, 600);
		function(edit, R.string.edit_function_paste);
		edit.findViewById(R.id.okpastebutton).performClick();
		idle();
		assertPastedAt600(read(file(edit)));
	}

	/** The cursor goes to the selection's start by the Start readout's Jump (its rows give way, the waveform grows). */
	static void jumpTo(EditActivity edit, int start)
	{
		// A 100-sample region gives the Start readout a position to show. Clicking the readout
		// brings up the jump button that acts on it.
		select(edit, start, start + 100);
		edit.findViewById(R.id.selectstart).performClick();
		idle();
		edit.findViewById(R.id.jumptomarkerbutton).performClick();
		idle();
	}

	/** ramp(1000) with 101..200 over 600..699. */
	static void assertPastedAt600(short[] out)
	{
		// Paste writes over the samples at the cursor instead of inserting, so the length stays
		// 1000. Index 599 still holds 600, 600..699 hold the copied 101..200, and 700 keeps 701.
		assertEquals(1000, out.length);
		assertEquals(600, out[599]);
		assertEquals(101, out[600]);
		assertEquals(200, out[699]);
		assertEquals(701, out[700]);
	}

	@Test
	public void undoBringsTheCutBack() throws Exception
	{
		EditActivity edit = open(ramp(1000));
		select(edit, 200, 500);
		function(edit, R.string.edit_function_cut);
		assertEquals(700, read(file(edit)).length);
		// Undo restores every sample and empties the track's list of edits.
		function(edit, R.string.undotitle);
		assertArrayEquals(ramp(1000), read(file(edit)));
		assertEquals(0, edit.session.track.edits.size());
	}

	@Test
	public void backSavesOrUndoesTheEdits() throws Exception
	{
		EditActivity edit = open(ramp(1000));
		select(edit, 0, 500);
		function(edit, R.string.edit_function_cut);
		// Back with a cut pending asks what to do with it. Save keeps the cut (500 samples left),
		// finishes the editor and removes the clips folder under the track's base path.
		edit.onBackPressed();
		clickInDialog(edit, R.string.edit_commit_save);
		assertEquals(500, read(file(edit)).length);
		assertTrue(edit.isFinishing());
		assertFalse(new File(edit.session.track.basePath + AudioClip.clipsFolder).exists());

		// A new editor on fresh samples: this time the undo button in the back dialog throws the
		// cut away and the file is whole again.
		edit = open(ramp(1000));
		select(edit, 0, 500);
		function(edit, R.string.edit_function_cut);
		edit.onBackPressed();
		clickInDialog(edit, R.string.undobutton);
		assertArrayEquals(ramp(1000), read(file(edit)));
		assertTrue(edit.isFinishing());
	}

	static void tap(View view, float x)
	{
		// Taps at a fixed height of 10 px, so only x chooses the place in the view.
		TestTools.tap(view, x, 10);
	}

	/** Sets a loop marker from the loop screen: the playhead goes to the position, then the marker's readout, then "Move". */
	static void moveMarker(LoopActivity loop, int readout, int position)
	{
		// The marker takes the engine's position, so the seek must come before the readout and
		// Move clicks.
		loop.session.audioEngine.seekTo(position, true);
		loop.findViewById(readout).performClick();
		loop.findViewById(R.id.setmarkertocursorbutton).performClick();
		idle();
	}

	@Test
	public void loopScreenSetsTheRegionPlaybackRepeats() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		AudioEngine engine = main.audioEngine;
		Track2 track = engine.trackArray[0];
		// Writes 88200 samples of 10000 straight to track 1's file. prepareFile and updateTimer
		// let the engine and the length display see them before the tap.
		write(new File(track.getPath()), level(88200, 10000));
		track.prepareFile();
		engine.updateTimer();
		// Tapping the track length display starts the portrait loop screen, which is built here
		// from that intent.
		tap(main.findViewById(R.id.tracklengthdisplay_view), 200);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LoopActivityPortrait.class.getName(), intent.getComponent().getClassName());
		LoopActivity loop = Robolectric.buildActivity(LoopActivityPortrait.class, intent).setup().get();
		idle();
		moveMarker(loop, R.id.selectstart, 20000);
		moveMarker(loop, R.id.selectend, 30000);
		// The marker moves set the engine's loop bounds at once, not only when the loop screen
		// closes.
		assertEquals(20000, engine.loopStart);
		assertEquals(30000, engine.loopEnd);
		loop.onBackPressed();
		idle();
		assertTrue(loop.isFinishing());

		// Looping is on and play starts at the region's start. Every reading over thirty idles
		// must lie in 20000..29999, and at least one must fall below the reading before it, which
		// only a jump back to the start produces.
		engine.setLooping(true);
		engine.seekTo(20000, true);
		main.mainPanel.display.getPlayButton().performClick();
		boolean wrapped = false;
		int last = engine.playbackPosition;
		for (int i = 0; i < 30; i++)
		{
			idle();
			int now = engine.playbackPosition;
			assertTrue(now >= 20000 && now < 30000);
			wrapped |= now < last;
			last = now;
		}
		assertTrue(wrapped);
		// Stops the playback the play button started.
		engine.togglePlayback();
	}

	/** Draws the view once, as the screen does after a change: its markers take their places on screen. */
	static void frame(View view)
	{
		// The bitmap takes the view's own size, so the view must already be laid out with a
		// nonzero width and height, or createBitmap throws.
		view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	static void drag(View view, float from, float to)
	{
		// Down at from, then ten moves in equal steps (from 240 to 200: 236, 232 ... 200), then up
		// at to. The final idle and frame let the view settle and redraw its markers.
		float y = view.getHeight() / 2;
		touch(view, android.view.MotionEvent.ACTION_DOWN, from, y);
		for (int i = 1; i <= 10; i++)
			touch(view, android.view.MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
		touch(view, android.view.MotionEvent.ACTION_UP, to, y);
		idle();
		frame(view);
	}

	static String digits(LoopActivity loop, int readout)
	{
		// The readout's digits array as text, in minutes, seconds and milliseconds, for example
		// 00:01:500 for 1.5 s.
		return new String(((TextViewTime) loop.findViewById(readout)).digits);
	}

	@Test
	public void loopViewDragSetsTheRegionAndItsPlayRepeatsIt() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		final AudioEngine engine = main.audioEngine;
		// 441000 samples of 10000: ten seconds at 44100 Hz.
		fill(engine, 0, level(441000, 10000));
		tap(main.findViewById(R.id.tracklengthdisplay_view), 200);
		LoopActivity loop = Robolectric.buildActivity(LoopActivityPortrait.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		View view = loop.findViewById(R.id.editview);
		frame(view);
		// 320 px show 20 s, the region's start (0 s) at the middle, x 160, and its end (5 s) at x 240
		drag(view, 240, 200);
		// The drag above moved the end back 40 px, which at 16 px per second is 2.5 s, or 110250
		// samples. This drag moves the start right, to 66150 samples (1.5 s), as the readouts
		// confirm.
		drag(view, 160, 180);
		assertEquals(66150, engine.loopStart);
		assertEquals(110250, engine.loopEnd);
		assertEquals("00:01:500", digits(loop, R.id.selectstart));
		assertEquals("00:02:500", digits(loop, R.id.selectend));

		((android.widget.CompoundButton) loop.findViewById(R.id.loopbutton)).setChecked(true);
		// The output collected before play is taken and dropped here; the check after stopping
		// uses the next take().
		ShadowAudioOut.take();
		loop.findViewById(R.id.play).performClick();
		// Playback first has to reach the region's start. After that, every reading must stay
		// inside 66150..110249 until one falls below the reading before it, which shows a wrap.
		until(() -> engine.playbackPosition >= 66150);
		final int[] last = {engine.playbackPosition};
		until(() -> {
			int now = engine.playbackPosition;
			assertTrue(now >= 66150 && now < 110250);
			boolean wrapped = now < last[0];
			last[0] = now;
			return wrapped;
		});
		engine.togglePlayback();
		// The output of the stopped playback must peak above 5000, so the looped region really
		// reached the output.
		assertTrue(ShadowAudioOut.loudest(ShadowAudioOut.take()) > 5000);
	}

	@Test
	public void helpButtonShowsTheHelpDialog() throws Exception
	{
		EditActivity edit = open(ramp(1000));
		edit.findViewById(R.id.helpbutton).performClick();
		idle();
		android.app.Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(edit.getString(R.string.edit_dialog_help_title),
				((android.widget.TextView) help.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void functionsAreRefusedWithoutAudioOrClipboard() throws Exception
	{
		// On an empty track cut is refused with a toast, the edit dialog stays open and no edit is
		// recorded.
		EditActivity edit = open(new short[0]);
		function(edit, R.string.edit_function_cut);
		assertEquals("Track is empty", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, edit.session.track.edits.size());

		edit = open(ramp(1000));
		// With nothing copied yet, paste shows the clipboard-empty toast and leaves both the file
		// and the edit list untouched.
		function(edit, R.string.edit_function_paste);
		assertEquals(edit.getString(R.string.clipboard_empty), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(ramp(1000), read(file(edit)));
		assertEquals(0, edit.session.track.edits.size());
	}

	@Test
	public void trimKeepsOnlyTheSelection() throws Exception
	{
		EditActivity edit = open(ramp(1000));
		select(edit, 200, 500);
		// Trim drops everything outside 200..500: 300 samples remain, from value 201 to 500.
		function(edit, R.string.edit_function_trim);
		short[] left = read(file(edit));
		assertEquals(300, left.length);
		assertEquals(201, left[0]);
		assertEquals(500, left[299]);
		function(edit, R.string.undotitle);
		assertArrayEquals(ramp(1000), read(file(edit)));
	}

	@Test
	public void clearSilencesTheSelection() throws Exception
	{
		EditActivity edit = open(level(1000, 1000));
		select(edit, 200, 500);
		// Clear sets 200..499 to zero but keeps the length and the samples on both sides.
		function(edit, R.string.edit_function_clear);
		short[] out = read(file(edit));
		assertEquals(1000, out.length);
		assertEquals(1000, out[199]);
		assertEquals(0, out[200]);
		assertEquals(0, out[499]);
		assertEquals(1000, out[500]);
		function(edit, R.string.undotitle);
		assertArrayEquals(level(1000, 1000), read(file(edit)));
	}

	@Test
	public void markersMoveToThePlayhead() throws Exception
	{
		EditActivity edit = open(ramp(88200));
		// 88200 samples at 44100 Hz are two seconds; the two seeks put the markers at 1 s and 1.5
		// s.
		edit.session.audioEngine.seekTo(44100, true);
		edit.findViewById(R.id.selectstart).performClick();
		edit.findViewById(R.id.setmarkertocursorbutton).performClick();
		edit.session.audioEngine.seekTo(66150, true);
		edit.findViewById(R.id.selectend).performClick();
		edit.findViewById(R.id.setmarkertocursorbutton).performClick();
		idle();
		assertEquals(44100, edit.session.track.getStartOffset());
		assertEquals(66150, edit.session.track.getEndIndex());
		assertEquals("00:01:000", new String(((TextViewTime) edit.findViewById(R.id.selectstart)).digits));
		// The length readout shows 66150 - 44100 = 22050 samples, which is half a second.
		assertEquals("00:00:500", new String(((TextViewTime) edit.findViewById(R.id.selectlen)).digits));
	}

	@Test
	public void playRepeatsTheSelectionWhenLooping() throws Exception
	{
		EditActivity edit = open(level(88200, 1000));
		select(edit, 20000, 30000);
		((android.widget.CompoundButton) edit.findViewById(R.id.loopbutton)).setChecked(true);
		idle();
		// Checking the loop button sets looping on the session's track itself.
		assertTrue(edit.session.track.isLooping());
		float playhead = playhead(edit);
		edit.findViewById(R.id.play).performClick();
		boolean wrapped = false;
		int last = edit.session.track.getPosition();
		for (int i = 0; i < 30; i++)
		{
			idle();
			int now = edit.session.track.getPosition();
			// Unlike the loop-screen test, here the position may equal the region's end, 30000.
			assertTrue(now >= 20000 && now <= 30000);
			wrapped |= now < last;
			last = now;
		}
		assertTrue(wrapped);
		assertNotEquals(playhead, playhead(edit), 0f); // the editor's playhead follows playback
		edit.session.audioEngine.togglePlayback();
	}

	/** The editor's playhead: the waveform view's scroll position, in pixels. */
	static float playhead(EditActivity edit) throws Exception
	{
		// Reads private fields by reflection: the EditWindow's editView is taken from the
		// controller's timelineView, and that view's float scrollPosition is returned. Renaming
		// either field breaks this helper at run time.
		java.lang.reflect.Field view = com.renvonix.multitracker.edit.ui.EditWindow.class.getDeclaredField("editView");
		java.lang.reflect.Field scroll = com.renvonix.multitracker.edit.ui.EditView.class.getDeclaredField("scrollPosition");
		view.setAccessible(true);
		scroll.setAccessible(true);
		return scroll.getFloat(view.get(edit.controller.timelineView));
	}

	@Test
	public void sessionClipCopyExportsTheRegionAndPastesAtTheCursor() throws Exception
	{
		EditActivity edit = open(ramp(1000));
		select(edit, 100, 200);
		function(edit, R.string.edit_function_sessionclipcopy);
		// The session clip is a file named ClipListDialog.clipMarker in the folder formed by
		// basePath plus sessionClipPrefix. It holds exactly the region's 100 samples.
		File clip = new File(edit.session.track.basePath + ClipListDialog.sessionClipPrefix, ClipListDialog.clipMarker);
		short[] exported = read(clip);
		assertEquals(100, exported.length);
		assertEquals(101, exported[0]);
		assertEquals(200, exported[99]);

		// The region is cleared first so the paste has something to restore. Pasting to the clip's
		// own position puts 101..200 back at 100..199, and the file equals the ramp again.
		function(edit, R.string.edit_function_clear);
		assertEquals(0, read(file(edit))[150]);
		function(edit, R.string.edit_function_sessionclippaste);
		clickInDialog(edit, R.string.edit_session_clip_pasteto_clipposition);
		edit.findViewById(R.id.okpastebutton).performClick();
		idle();
		assertArrayEquals(ramp(1000), read(file(edit)));
	}

	@Test
	public void sessionClipPastesAtTheCursor() throws Exception
	{
		EditActivity edit = open(ramp(1000));
		select(edit, 100, 200);
		function(edit, R.string.edit_function_sessionclipcopy);
		// Same clip, but the cursor is at 600 and the paste dialog's position choice puts the clip
		// there, with the same overwrite as a plain paste.
		jumpTo(edit, 600);
		function(edit, R.string.edit_function_sessionclippaste);
		clickInDialog(edit, R.string.edit_session_clip_pasteto_position);
		edit.findViewById(R.id.okpastebutton).performClick();
		idle();
		assertPastedAt600(read(file(edit)));
	}

	@Test
	public void fadesFollowThePositionInTheSelection() throws Exception
	{
		// 1234 samples: the fade's blocks of the file (1 % of its bytes, rounded) don't fall on its percent steps
		EditActivity edit = open(level(2468, 10000));
		// Fade in over 0..1234, then fade out over 1234..2468, both on a constant 10000.
		select(edit, 0, 1234);
		function(edit, R.string.edit_function_fadein);
		select(edit, 1234, 2468);
		function(edit, R.string.edit_function_fadeout);
		short[] out = read(file(edit));
		assertEquals(2468, out.length);
		for (int i = 0; i < 1234; i++)
		{
			// whole percent steps of the position in the selection, never below 1 %
			int in = Math.max(1, (int) (i * 100.0 / 1234));
			int outPercent = Math.max(1, (int) ((1.0 - i / 1234.0) * 100.0));
			// At i = 617 both percents are 50, so both halves hold 5000. At i = 0 the fade in
			// gives max(1, 0) = 1 %, which is 100, while the fade out gives 10000. At i = 1233 the
			// fade in is 99 %, 9900, and the fade out rounds down to 0 and is raised to 1 %, 100.
			assertEquals("fade in at " + i, (short) (10000 * (in / 100.0)), out[i]);
			assertEquals("fade out at " + i, (short) (10000 * (outPercent / 100.0)), out[1234 + i]);
		}
	}

	@Test
	public void renderFxWritesTheTrackEffectIntoTheFile() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		// The fx rack for track 1 is opened and delay chosen in it before the editor is opened on
		// the same main activity.
		main.mainPanel.showFxRack(main.audioEngine.trackArray[0]);
		idle();
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.edit_function_delay)));
		// Two impulses of 10000, at 0 and at 10, in 11040 samples of silence; the region then ends
		// at 11030.
		short[] in = new short[11040];
		in[0] = 10000;
		in[10] = 10000;
		EditActivity edit = open(main, in);
		select(edit, 0, 11030);
		function(edit, R.string.edit_function_renderfx);
		short[] out = read(file(edit));
		assertEquals(11040, out.length);
		// The dry impulse at 10 stays. The echo of the impulse at 0 lands 11025 samples later,
		// inside the region, while the echo of the impulse at 10 would land at 11035, past 11030,
		// and is not written.
		assertEquals(10000, out[10]);
		assertEquals(10000, out[11025]); // the delay's echo at its default 250 ms
		assertEquals(0, out[10 + 11025]); // past the region: left as it was
	}

	@Test
	public void editsLeftOpenReopenTheEditorOnResume() throws Exception
	{
		// returningUser runs before launch. A file named edit in the track's clips folder then
		// makes the main screen, on resume, start the portrait editor with mustShowResumeMessage
		// set.
		returningUser();
		org.robolectric.android.controller.ActivityController<? extends MultiTrackerActivity> app = AppLauncher.launch();
		MultiTrackerActivity main = app.get();
		File clips = new File(main.audioEngine.trackArray[0].basePath + AudioClip.clipsFolder);
		clips.mkdirs();
		write(new File(clips, "edit"), ramp(10));
		app.pause().resume();
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(EditActivityPortrait.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("mustShowResumeMessage", false));
	}

	@Test
	public void editOpensTheLandscapeEditorWhenFixedToLandscape() throws Exception
	{
		MultiTrackerActivity main = AppLauncher.launch().get();
		// The fixedOrientation preference set to "1" makes Edit start the landscape editor, with
		// selectedTrack naming the active track, 0.
		android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putString("fixedOrientation", "1").commit();
		main.mainPanel.setActiveTrack(0);
		idle();
		assertTrue(clickText(main.getWindow().getDecorView(), main.getString(R.string.secondscreen_edit)));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(EditActivityLandscape.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("selectedTrack", -1));
	}
}
