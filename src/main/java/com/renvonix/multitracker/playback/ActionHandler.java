/*
 * Records and replays per-track mixer automation as ValueQuintet entries, with first as the
 * position (-1 for snapshot entries), second as the track level, third as the action type, fourth
 * as the attribute and fifth as the value. Four parallel sets of lists and cursors, one per track,
 * hold the timeline (trackNSavedActions), a starting snapshot (initialTrackN), a snapshot taken at
 * the start position (recordedTrackN) and the actions gathered in the current pass
 * (playbackTrackN). start or initPosition rewinds the cursors; initPosition also restores the
 * starting snapshot and replays every entry before the position, and applyActions then moves each
 * cursor through 128-wide windows. syncTracks compares stored state with the live tracks,
 * mergeActions folds new actions into an older timeline, and writeActions and loadActions move
 * lists to and from text. The lists are chosen by track level 0 to 3, but the cursor methods
 * number tracks 1 to 4.
 */
package com.renvonix.multitracker.playback;

import android.util.Log;

import com.renvonix.multitracker.effects2.BaseEffect;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;

// Action types in ValueQuintet.third: 17 bypass, 18 frozen, 9 gain, 16 mono; other values are insert slots
public final class ActionHandler
{
	/**
	 * Position written into an action's first when applyRange could not apply it; that action is
	 * then queued in pendingActions.
	 */
	public static int INVALID_INDEX = -9;
	public AudioEngine engine;
	public String fileName;
	//Saved actions per track
	public ArrayList<ValueQuintet> track1SavedActions;
	/**
	 * Each trackNSavedActions list is the timeline that nextAction walks for one track. Entries
	 * must be in ascending order of first, because the range loops stop at the first entry outside
	 * their window.
	 */
	public ArrayList<ValueQuintet> track2SavedActions;
	public ArrayList<ValueQuintet> track3SavedActions;
	public ArrayList<ValueQuintet> track4SavedActions;
	
	//Recorded data
	ArrayList<ValueQuintet> recordedTrack1;
	/**
	 * Snapshots that initPosition takes at the start position when it is past 0, which syncTracks
	 * compares with the live tracks. Only initPosition assigns them, so a start at or before 0
	 * leaves the previous ones in place.
	 */
	ArrayList<ValueQuintet> recordedTrack2;
	ArrayList<ValueQuintet> recordedTrack3;
	ArrayList<ValueQuintet> recordedTrack4;
	//Copy of saved data
	public ArrayList<ValueQuintet> savedTrack1;
	/**
	 * Working snapshot per track: initPosition fills it from initialTrackN, syncTrack updates it
	 * in place to the live state, and syncTracks replaces it with the snapshot it compared.
	 */
	public ArrayList<ValueQuintet> savedTrack2;
	public ArrayList<ValueQuintet> savedTrack3;
	public ArrayList<ValueQuintet> savedTrack4;
	//Next action for each track
	public ValueQuintet nextActionTrack1;
	/**
	 * Cursor per track, holding the next entry of trackNSavedActions not yet applied, or null once
	 * the list is used up. nextAction writes it, so the range methods leave it on the first entry
	 * they did not consume.
	 */
	public ValueQuintet nextActionTrack2;
	public ValueQuintet nextActionTrack3;
	public ValueQuintet nextActionTrack4;
	
	/**
	 * Index into trackNSavedActions of the entry nextAction returns next, which is one past the
	 * entry held in nextActionTrackN.
	 */
	public int track1Index;
	public int track2Index;
	public int track3Index;
	public int track4Index;
	
	/**
	 * Cleared by initPosition and set by syncTrack when a bypass, frozen, gain or mono entry no
	 * longer matches the live track; insert entries never set it.
	 */
	public boolean changed;
	
	/**
	 * Actions that applyRange could not apply, with first overwritten by INVALID_INDEX.
	 * initPosition creates this list, so it must run before applyActions meets a failure.
	 */
	public ArrayList<ValueQuintet> pendingActions;
	
	/**
	 * Starting snapshot per track. initPosition copies it into savedTrackN and applies it, and
	 * fails if any of the four is null.
	 */
	public ArrayList<ValueQuintet> initialTrack1;
	public ArrayList<ValueQuintet> initialTrack2;
	public ArrayList<ValueQuintet> initialTrack3;
	public ArrayList<ValueQuintet> initialTrack4;
	
	/**
	 * Actions gathered in the current pass. addAction appends to them, syncTracks replaces them
	 * with the differences it found, and start, initPosition and syncTrack reset them to empty
	 * lists.
	 */
	public ArrayList<ValueQuintet> playbackTrack1;
	public ArrayList<ValueQuintet> playbackTrack2;
	public ArrayList<ValueQuintet> playbackTrack3;
	public ArrayList<ValueQuintet> playbackTrack4;
	
	
	public ActionHandler(AudioEngine engine)
	{
		this.engine = engine;
	}
	
	
	/**
	 * Builds a snapshot of a track's state with first = -1, which is the marker loadActions uses
	 * to sort entries into its snapshot list. The order is fixed: bypass, frozen, gain, mono, and
	 * then for each insert an enabled entry, a select entry and one entry per fader. syncTracks
	 * and syncTrack walk each insert's entries by this layout. Example: two inserts with three
	 * faders each give 4 + 2 × (2 + 3) = 14 entries.
	 */
	public static ArrayList<ValueQuintet> buildActions(Track2 track)
	{
		ArrayList<ValueQuintet> result = new ArrayList<ValueQuintet>();
		ValueQuintet nextAction = null;
		
		nextAction = new ValueQuintet();	//Bypass
		nextAction.first = -1;
		nextAction.second = track.getLevel();
		nextAction.third = 17;
		nextAction.fifth = ((track.bypassed) ? 1 : 0);
		result.add(nextAction);
		
		nextAction = new ValueQuintet();	//Frozen
		nextAction.first = -1;
		nextAction.second = track.getLevel();
		nextAction.third = 18;
		nextAction.fifth = ((track.frozen) ? 1 : 0);
		result.add(nextAction);
		
		nextAction = new ValueQuintet();	//Gain
		nextAction.first = -1;
		nextAction.second = track.getLevel();
		nextAction.third = 9;
		nextAction.fourth = 0;
		nextAction.fifth = track.getLevelControl().getValue(0);
		result.add(nextAction);
		
		nextAction = new ValueQuintet();	//Mono/Stereo
		nextAction.first = -1;
		nextAction.second = track.getLevel();
		nextAction.third = 16;
		nextAction.fourth = 0;
		nextAction.fifth = track.getFader().getValue(0);
		result.add(nextAction);
		
		for (int p = 0; p < track.inserts.length; p++)
		{
			Track insert = track.inserts[p];
				//Master Attribute
			nextAction = new ValueQuintet();	//Enabled
			nextAction.first = -1;
			nextAction.second = track.getLevel();
			nextAction.third = insert.slot;
			nextAction.fourth = BaseEffect.BUTTON_UNUSED;
			nextAction.fifth = ((insert.isEnabled()) ? 1 : 0);
			result.add(nextAction);
			
			nextAction = new ValueQuintet();	//Selected
			nextAction.first = -1;
			nextAction.second = track.getLevel();
			nextAction.third = insert.slot;
			nextAction.fourth = BaseEffect.BUTTON_SELECT;
			// The select flag is stored inverted: 1 means the insert is not active, matching
			// applySettings, which makes the insert active when the value is 0.
			nextAction.fifth = ((!insert.isActive()) ? 1 : 0);
			result.add(nextAction);
				//Controls
			for (int f = 0; f < insert.faderCount; f++)
			{
				nextAction = new ValueQuintet();	//Fader Value
				nextAction.first = -1;
				nextAction.second = track.getLevel();
				nextAction.third = insert.slot;
				nextAction.fourth = f;
				nextAction.fifth = insert.getControlValue(f);
				result.add(nextAction);
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the same layout as buildActions but stamps every entry with first = pos, and reads
	 * fader values through insert.getValue rather than getControlValue.
	 */
	private static ArrayList<ValueQuintet> buildActionsAt(Track2 track, int pos)
	{
		ArrayList<ValueQuintet> result = new ArrayList<ValueQuintet>();
		ValueQuintet nextAction = null;
		
		nextAction = new ValueQuintet();	//Bypass
		nextAction.first = pos;
		nextAction.second = track.getLevel();
		nextAction.third = 17;
		nextAction.fifth = ((track.bypassed) ? 1 : 0);
		result.add(nextAction);
		
		nextAction = new ValueQuintet();	//Frozen
		nextAction.first = pos;
		nextAction.second = track.getLevel();
		nextAction.third = 18;
		nextAction.fifth = ((track.frozen) ? 1 : 0);
		result.add(nextAction);
		
		nextAction = new ValueQuintet();	//Gain
		nextAction.first = pos;
		nextAction.second = track.getLevel();
		nextAction.third = 9;
		nextAction.fourth = 0;
		nextAction.fifth = track.getLevelControl().getValue(0);
		result.add(nextAction);
		
		nextAction = new ValueQuintet();	//Mono/Stereo
		nextAction.first = pos;
		nextAction.second = track.getLevel();
		nextAction.third = 16;
		nextAction.fourth = 0;
		nextAction.fifth = track.getFader().getValue(0);
		result.add(nextAction);
		
		for (int p = 0; p < track.inserts.length; p++)
		{
			Track insert = track.inserts[p];
				//Master Attribute
			nextAction = new ValueQuintet();	//Enabled
			nextAction.first = pos;
			nextAction.second = track.getLevel();
			nextAction.third = insert.slot;
			nextAction.fourth = BaseEffect.BUTTON_UNUSED;
			nextAction.fifth = ((insert.isEnabled()) ? 1 : 0);
			result.add(nextAction);
			
			nextAction = new ValueQuintet();	//Selected
			nextAction.first = pos;
			nextAction.second = track.getLevel();
			nextAction.third = insert.slot;
			nextAction.fourth = BaseEffect.BUTTON_SELECT;
			nextAction.fifth = ((!insert.isActive()) ? 1 : 0);
			result.add(nextAction);
				//Controls
			for (int f = 0; f < insert.faderCount; f++)
			{
				nextAction = new ValueQuintet();	//Fader Value
				nextAction.first = pos;
				nextAction.second = track.getLevel();
				nextAction.third = insert.slot;
				nextAction.fourth = f;
				nextAction.fifth = insert.getValue(f);
				result.add(nextAction);
			}
		}
		
		return result;
	}
	
	/**
	 * For pos > 0, compares the snapshot that initPosition took at pos (or, without one, the live
	 * state at pos) with each track's live state. The entries that differ become that track's
	 * playback actions. For pos <= 0 each track goes through syncTrack instead. Track-level entries
	 * are corrected in place and the same object is queued, while insert entries are queued as
	 * copies.
	 */
	public final void syncTracks(int pos)
	{
		ValueQuintet currentAction = null;
		for (int i = 0; i < engine.trackArray.length; i++)
		{
			// Past 0 the differences are queued for replay; at or before 0, syncTrack only
			// refreshes the working snapshot.
			if(pos > 0)
			{
				Track2 track = engine.trackArray[i];
				ArrayList<ValueQuintet> result = new ArrayList<ValueQuintet>();
				ArrayList<ValueQuintet> newActions = new ArrayList<ValueQuintet>();
				ArrayList<ValueQuintet> recorded = new ArrayList<ValueQuintet>();
				ArrayList<ValueQuintet> savedActions = new ArrayList<ValueQuintet>();
				
				// The track's level, not its array index, picks the list. A level outside 0 to 3
				// leaves the empty placeholder lists, so nothing is compared and no list is
				// replaced.
				if(track.getLevel() == 0){recorded = recordedTrack1;}
				if(track.getLevel() == 1){recorded = recordedTrack2;}
				if(track.getLevel() == 2){recorded = recordedTrack3;}
				if(track.getLevel() == 3){recorded = recordedTrack4;}
				// With no snapshot from initPosition (a play tap during a replay, or a replay armed
				// past 0), the track's live state at pos is the snapshot.
				if(recorded == null){recorded = buildActionsAt(track, pos);}
				
				if(track.getLevel() == 0){savedActions = savedTrack1;}
				if(track.getLevel() == 1){savedActions = savedTrack2;}
				if(track.getLevel() == 2){savedActions = savedTrack3;}
				if(track.getLevel() == 3){savedActions = savedTrack4;}
				
				for(int n = 0; n < recorded.size(); n++)
				{
					// For bypass, frozen, gain and mono, recorded ends up holding the live value,
					// which matters because recorded becomes savedTrackN at the end.
					currentAction = recorded.get(n);
					if(currentAction.third == 17)
					{
						if(currentAction.fifth != (track.bypassed?1:0))
						{
							currentAction.fifth = (track.bypassed?1:0);
							newActions.add(currentAction);
						}
					}
					else if(currentAction.third == 18)
					{
						if(currentAction.fifth != (track.frozen?1:0))
						{
							currentAction.fifth = (track.frozen?1:0);
							newActions.add(currentAction);
						}
					}
					else if(currentAction.third == 9)
					{
						Log.d("J4T", "CHecking settings, action:" + currentAction + " device val:" + track.getLevelControl().getValue(currentAction.fourth));
						if(currentAction.fifth != track.getLevelControl().getValue(currentAction.fourth))
						{
							currentAction.fifth = track.getLevelControl().getValue(currentAction.fourth);
							newActions.add(currentAction);
						}
					}
					else if(currentAction.third == 16)
					{
						if(currentAction.fifth != track.getFader().getValue(currentAction.fourth))
						{
							currentAction.fifth = track.getFader().getValue(currentAction.fourth);
							newActions.add(currentAction);
						}
					}
					
					else if(currentAction.fourth == BaseEffect.BUTTON_UNUSED)	//Checking ENABLED on insert
					{
						// An enabled entry heads its insert's entries: the select entry follows
						// it, then one entry per fader, as buildActions lays them out. The live
						// enabled state is read through getControlValue using the same attribute.
						Track insert = track.getInsertByType(currentAction.third);
						if(currentAction.fifth != (insert.getControlValue(currentAction.fourth)))
						{
							// The insert has been switched on, so a copy marked as a select with
							// value 1 is queued. In savedActions, this slot's enabled entry is set
							// to 1, its select entry at b + 1 to 0, and the fader entries from b +
							// 2 onward to the live values. The select and fader entries after the
							// current one are not stepped over here; the outer loop reaches them
							// next.
							if(insert.getControlValue(currentAction.fourth) == 1)
							{
								ValueQuintet newAction = new ValueQuintet(currentAction);
								
								//Add a select action for the insert and update its saved actions
								newAction.fourth = BaseEffect.BUTTON_SELECT;
								newAction.fifth = 1;
								newActions.add(newAction);
								for(int b = 0; b < savedActions.size(); b++)
								{
									ValueQuintet savedAction = savedActions.get(b);
									if(savedAction.third == newAction.third)
									{
										if(savedAction.fourth == BaseEffect.BUTTON_UNUSED)	//Enable the insert
										{
											savedAction.fifth = 1;
											savedAction = savedActions.get(b + 1);	//Set next as unselected
											savedAction.fifth = 0;
											for (int f = 0; f < insert.faderCount; f++)
											{
												// Example: with the enabled entry at b = 4 and three
												// faders, the fader entries are read at indexes 6, 7
												// and 8.
												savedAction = savedActions.get(b + f + 2);		//Loop through current settings
												savedAction.fifth = insert.getControlValue(savedAction.fourth);
											}
											break;
										}
									}
								}
							}
							else	//Disable the insert in the saved actions
							{
								// The insert has been switched off, so only the saved enabled
								// entry is set to 0. No action is queued, and the select and fader
								// entries are left as they were.
								for(int b = 0; b < savedActions.size(); b++)
								{
									ValueQuintet savedAction = savedActions.get(b);
									if(savedAction.third == currentAction.third)
									{
										if(savedAction.fourth == BaseEffect.BUTTON_UNUSED)
										{
											savedAction.fifth = 0;
											break;
										}
									}
								}
							}
						}
						else	//Enabled is the same, check if the other saved settings have changed
						{
							// Enabled is unchanged, so this steps over the select entry and each
							// fader entry and queues a copy of any whose value differs from the
							// live insert. These copies leave the entries in recorded unchanged.
							n++;
							currentAction = recorded.get(n);
							if(currentAction.fifth != insert.getControlValue(currentAction.fourth))
							{
								//New action and add
								ValueQuintet newAction = new ValueQuintet(currentAction);
								newAction.fifth = insert.getControlValue(currentAction.fourth);
								newActions.add(newAction);
							}
							for (int f = 0; f < insert.faderCount; f++)
							{
								n++;
								currentAction = recorded.get(n);
								if(currentAction.fifth != insert.getControlValue(currentAction.fourth))
								{
								//New action and add
								ValueQuintet newAction = new ValueQuintet(currentAction);
								newAction.fifth = insert.getControlValue(currentAction.fourth);
								newActions.add(newAction);
								}
							}
						}
					}
				}
				// The differences become the playback list, and the compared snapshot, with its
				// track-level entries now corrected, becomes the working snapshot.
				if(track.getLevel() == 0){playbackTrack1 = newActions;	savedTrack1 = recorded;}
				if(track.getLevel() == 1){playbackTrack2 = newActions;	savedTrack2 = recorded;}
				if(track.getLevel() == 2){playbackTrack3 = newActions;	savedTrack3 = recorded;}
				if(track.getLevel() == 3){playbackTrack4 = newActions;	savedTrack4 = recorded;}
			}
			else
			{
				syncTrack(engine.trackArray[i]);
			}
		}
	}
	/**
	 * Brings savedTrackN up to the track's live state in place and empties playbackTrackN. It
	 * needs savedTrackN to be non-null, as initPosition leaves it. Track-level differences set
	 * changed, while insert entries are overwritten one by one without any check.
	 */
	private void syncTrack(Track2 track)
	{
		ValueQuintet currentAction =null;
		
		ArrayList<ValueQuintet> result = new ArrayList<ValueQuintet>();
		ArrayList<ValueQuintet> newActions = new ArrayList<ValueQuintet>();
		ArrayList<ValueQuintet> recorded = new ArrayList<ValueQuintet>();
		ArrayList<ValueQuintet> savedActions = new ArrayList<ValueQuintet>();
		if(track.getLevel() == 0){recorded = savedTrack1;}
		if(track.getLevel() == 1){recorded = savedTrack2;}
		if(track.getLevel() == 2){recorded = savedTrack3;}
		if(track.getLevel() == 3){recorded = savedTrack4;}
		
		if(track.getLevel() == 0){savedActions = playbackTrack1;}
		if(track.getLevel() == 1){savedActions = playbackTrack2;}
		if(track.getLevel() == 2){savedActions = playbackTrack3;}
		if(track.getLevel() == 3){savedActions = playbackTrack4;}
		
		for(int n = 0; n < recorded.size(); n++)
		{
			currentAction = recorded.get(n);
			if(currentAction.third == 17)
			{
				if(currentAction.fifth != (track.bypassed?1:0))
				{
					currentAction.fifth = (track.bypassed?1:0);
					changed = true;
				}
			}
			else if(currentAction.third == 18)
			{
				if(currentAction.fifth != (track.frozen?1:0))
				{
					currentAction.fifth = (track.frozen?1:0);
					changed = true;
				}
			}
			else if(currentAction.third == 9)
			{
				Log.d("J4T", "CHecking settings, action:" + currentAction + " device val:" + track.getLevelControl().getValue(currentAction.fourth));
				if(currentAction.fifth != track.getLevelControl().getValue(currentAction.fourth))
				{
					currentAction.fifth = track.getLevelControl().getValue(currentAction.fourth);
					changed = true;
				}
			}
			else if(currentAction.third == 16)
			{
				if(currentAction.fifth != track.getFader().getValue(currentAction.fourth))
				{
					currentAction.fifth = track.getFader().getValue(currentAction.fourth);
					changed = true;
				}
			}
			
			else if(currentAction.fourth == BaseEffect.BUTTON_UNUSED)	//Checking ENABLED on insert
			{
				// Overwrites the enabled entry, then the select entry after it, then each fader
				// entry. n ends on the insert's last fader entry, so the loop's n++ moves to the
				// next insert's entries.
				Track insert = track.getInsertByType(currentAction.third);
				currentAction.fifth = insert.getControlValue(currentAction.fourth);
				n++;
				currentAction = recorded.get(n);
				currentAction.fifth = insert.getControlValue(currentAction.fourth);
				for (int f = 0; f < insert.faderCount; f++)
				{
					n++;
					currentAction = recorded.get(n);
					currentAction.fifth = insert.getControlValue(currentAction.fourth);
				}
				
			}
		}
		// newActions is never filled in this method, so the track's playback list becomes empty.
		if(track.getLevel() == 0){playbackTrack1 = newActions;	savedTrack1 = recorded;}
		if(track.getLevel() == 1){playbackTrack2 = newActions;	savedTrack2 = recorded;}
		if(track.getLevel() == 2){playbackTrack3 = newActions;	savedTrack3 = recorded;}
		if(track.getLevel() == 3){playbackTrack4 = newActions;	savedTrack4 = recorded;}
	}
	/**
	 * Pushes a snapshot onto a track, with bypass and frozen going through the Quiet setters.
	 * Track-level types are tested first, and the select test comes before the enabled test, so
	 * any other attribute is treated as a fader index.
	 */
	private static void applySettings(Track2 track, ArrayList<ValueQuintet> saved)
	{
		for (ValueQuintet action : saved)
    	{
			Log.d("J4T", "UIACTIONHANDEL initSettings, action:" + action);
    		if (action.third == 17)
    		{
    			track.setBypassedQuiet((action.fifth == 1) ? true : false);
    		}
    		else if (action.third == 18)
    		{
    			track.setFrozenQuiet((action.fifth == 1) ? true : false);
    		}
    		else if (action.third == 9)
    		{
    			track.getLevelControl().setControl(action.fourth, action.fifth);
    		}
    		else if (action.third == 16)
    		{
    			track.getFader().setControl(action.fourth, action.fifth);
    		}
    		else if (action.fourth == BaseEffect.BUTTON_SELECT)
    		{
    			Track insert = track.getInsertByType(action.third);
    			// A value of 0 makes the insert active, the inverse of the stored select flag.
    			insert.setActive((action.fifth == 0 ? true : false));
    		}
    		else if (action.fourth == BaseEffect.BUTTON_UNUSED)
    		{
    			Track insert = track.getInsertByType(action.third);
    			insert.setEnabled((action.fifth == 1 ? true : false));
    		}
    		else
    		{
    			Track insert = track.getInsertByType(action.third);
    			insert.setControl(action.fourth, action.fifth);
    		}
    	}
	}
	
	/**
	 * Puts every track into the state it had at pos. It restores the starting snapshots, replays
	 * all timeline entries before pos, and then pushes the result to the track controls and views.
	 * It needs initialTrackN and trackNSavedActions to be non-null and trackArray to hold at least
	 * four tracks. Past 0, it also records each track's state as recordedTrackN for syncTracks.
	 */
	public final void initPosition(int pos)
    {
    	Log.d("J4T", "UIACTIONHANDEL initPosition");
    	changed = false;
    	pendingActions = new ArrayList();
    	
    	track1Index = track2Index = this.track3Index = track4Index = 0;
    	playbackTrack1 = new ArrayList();
    	playbackTrack2 = new ArrayList();
    	playbackTrack3 = new ArrayList();
    	playbackTrack4 = new ArrayList();
    	savedTrack1 = new ArrayList();
    	savedTrack2 = new ArrayList();
    	savedTrack3 = new ArrayList();
    	savedTrack4 = new ArrayList();
    	// Each savedTrackN is a new list holding the same entry objects as initialTrackN, so
    	// in-place edits to those entries also show in initialTrackN.
    	savedTrack1.addAll(initialTrack1);
    	savedTrack2.addAll(initialTrack2);
    	savedTrack3.addAll(initialTrack3);
    	savedTrack4.addAll(initialTrack4);
    	
    	// Here tracks are applied by array index, while the other methods choose lists by track
    	// level.
    	applySettings(engine.trackArray[0], savedTrack1);
    	applySettings(engine.trackArray[1], savedTrack2);
    	applySettings(engine.trackArray[2], savedTrack3);
    	applySettings(engine.trackArray[3], savedTrack4);
    	
    	// Each cursor starts on the first action with first >= 0 (or >= pos when pos is negative).
    	nextActionTrack1 = nextActionAt(1, Math.min(pos, 0));
    	nextActionTrack2 = nextActionAt(2, Math.min(pos, 0));
    	nextActionTrack3 = nextActionAt(3, Math.min(pos, 0));
    	nextActionTrack4 = nextActionAt(4, Math.min(pos, 0));
        
    	// Steps in 128-wide blocks, the last one ending at pos, so every action before pos is
    	// applied and none at or after it. Example: pos = 300 runs blocks starting at -84, 44 and 172.
    	for (int i = pos - ((pos + 127) / 128) * 128; i < pos; i += 128)
    	{
    		// Each call gets the cursor field as it stands after the previous block advanced it,
    		// so every block resumes where the last one stopped. For pos <= 0 the loop starts at
    		// pos itself, so no block runs. Example: pos = 0 gives 0 - 0 × 128 = 0.
    		performRange(nextActionTrack1, i, 1);
            performRange(nextActionTrack2, i, 2);
            performRange(nextActionTrack3, i, 3);
            performRange(nextActionTrack4, i, 4);
    	}
    	
    	engine.sessionController.onTrackStarted(engine.getSelectedTrack());
    	
    	for (int i = 0; i < engine.trackArray.length; i++)
        {
        	Track2 track = engine.trackArray[i];
        	// Each control is set to its own current value after the quiet replay.
        	track.setFrozen(track.frozen);
        	track.setChecked(track.bypassed);
        	
        	
            track.getLevelControl().setValue(track.getLevelControl().getValue(0), false);
            track.getFader().setVolume(track.getFader().getValue(0));
            Log.d("J4T", "track:" + i + " amp:" + track.getLevelControl().getValue(0));
        	
        	// A snapshot is recorded only past 0; otherwise recordedTrackN keeps its earlier
        	// value.
        	if(pos > 0)
            {
            	if(track.getLevel() == 0)
                {
            		recordedTrack1 = buildActionsAt(track, pos);
            	}
                else if(track.getLevel() == 1)
                {
                	recordedTrack2 = buildActionsAt(track, pos);
                }
                else if(track.getLevel() == 2)
                {
                	recordedTrack3 = buildActionsAt(track, pos);
                }
                else if(track.getLevel() == 3)
                {
                	recordedTrack4 = buildActionsAt(track, pos);
                }
            }
        	
        }
    	engine.updateViews();
    }
    
	/**
	 * Appends to the playback list chosen by action.second (level 0 to 3), creating that list on
	 * first use. An action with any other level is dropped.
	 */
	public final void addAction(ValueQuintet action)
	{
		if(action.second == 0)
		{
			if(playbackTrack1 == null)
			{
				playbackTrack1 = new ArrayList<ValueQuintet>();
			}
			playbackTrack1.add(action);
		}
		else if(action.second == 1)
		{
			if(playbackTrack2 == null)
			{
				playbackTrack2 = new ArrayList<ValueQuintet>();
			}
			playbackTrack2.add(action);
		}
		else if(action.second == 2)
		{
			if(playbackTrack3 == null)
			{
				playbackTrack3 = new ArrayList<ValueQuintet>();
			}
			playbackTrack3.add(action);
		}
		else if(action.second == 3)
		{
			if(playbackTrack4 == null)
			{
				playbackTrack4 = new ArrayList<ValueQuintet>();
			}
			playbackTrack4.add(action);
		}
	}
	
	/**
	 * Applies each track's entries whose first lies in [pos, pos + 128), starting from its cursor.
	 * A cursor that still points before pos fails the window test on that entry, so the track
	 * applies nothing until it is repositioned.
	 */
	public final void applyActions(int pos)
	{
		applyRange(nextActionTrack1, pos, 1);
        applyRange(nextActionTrack2, pos, 2);
        applyRange(nextActionTrack3, pos, 3);
        applyRange(nextActionTrack4, pos, 4);
	}
	
	/**
	 * Works like performRange but uses the non-quiet controls and checks each result. A bypass or
	 * frozen entry counts as a failure while the track's mute or solo display button is pressed.
	 */
	private void applyRange(ValueQuintet undoIndex, int startTime, int track)
	{
	    if (undoIndex == null) {
	      return;
	    }
	    while ((undoIndex.first >= startTime) && 
	      (undoIndex.first < startTime + 128))
	    {
	      boolean applied = true;
	      int level = undoIndex.second;
	      int ft = undoIndex.third;
	      int attr = undoIndex.fourth;
	      int value = undoIndex.fifth;
	      if ((int)ft == 9)
	      {
	        applied=engine.gainTracks[level].setControl(attr, value);
	      }
	      else if ((int)ft == 16)
	      {
	        applied=engine.monoTracks[level].setControl(attr, value);
	      }
	      
	      else if((int)ft==18)
	      {
	    	// applied only if the frozen button of this track is not pushed
	      	if (!( engine.sessionController.display.getSolo(undoIndex.second).isPressed()))
          {
      		  engine.sessionController.recordButtons[undoIndex.second].onRemoteControl(undoIndex.fourth, undoIndex.fifth);
          }
          else
          {
        	  applied=false;
          }
	      }
	      else if((int)ft==17)
	      {
	    	// applied only if the bypass button of this track is not pushed
	      	if (!( engine.sessionController.display.getMute(undoIndex.second).isPressed()))
          {
      		  engine.sessionController.recordButtons[undoIndex.second].onRemoteControl(undoIndex.fourth, undoIndex.fifth);
          }
          else
          {
        	  applied=false;
          }
	      }
	      
	      else
	      {
	        	applied=engine.trackArray[level].getInsertByType(ft).setControl(attr, value);
	      }
	      
	      if(applied == true){
	    	  undoIndex = nextAction(track);
	      }
	      else{//Change unsuccessful, add as pending action
	    	  // The failed entry is changed inside trackNSavedActions itself, so later passes find
	    	  // it at INVALID_INDEX rather than at its old position.
	    	  undoIndex.first = INVALID_INDEX;
	    	  pendingActions.add(undoIndex);
	    	  undoIndex = nextAction(track);
	      }
	      
	      // The cursor has already advanced on both paths, so a null here means the track's
	      // timeline is used up.
	      if (undoIndex == null) {
	        break;
	      }
	    }
	}
	/**
	 * Replays the entries in [startTime, startTime + 128) for initPosition. It uses the quiet
	 * record-button calls and ignores results, so nothing is added to pendingActions.
	 */
	private void performRange(ValueQuintet undoIndex, int startTime, int track)
	{
	    if (undoIndex == null) {
	      return;
	    }
	    while ((undoIndex.first >= startTime) && 
	      (undoIndex.first < startTime + 128))
	    {
	      int level = undoIndex.second;
	      int ft = undoIndex.third;
	      int attr = undoIndex.fourth;
	      int value = undoIndex.fifth;
	      if ((int)ft == 9)
	      {
	        engine.gainTracks[level].setControl(attr, value);
	      }
	      else if ((int)ft == 16)
	      {
	        engine.monoTracks[level].setControl(attr, value);
	      }
	      
	      else if((int)ft==18)
	      {
    		  engine.sessionController.recordButtons[undoIndex.second].onRemoteControlQuiet(undoIndex.fourth, undoIndex.fifth);
	      }
	      else if((int)ft==17)
	      {
      		  engine.sessionController.recordButtons[undoIndex.second].onRemoteControlQuiet(undoIndex.fourth, undoIndex.fifth);
	      }

	      else
	      {
	        Track insert = engine.trackArray[level].getInsertByType(ft);
	        	insert.setControl(attr, value);
	      }
	        undoIndex = nextAction(track);
	      if (undoIndex == null) {
	        break;
	      }
	    }
	}
	
	/**
	 * Reads entries from the current index until one has first >= pos, discarding the earlier
	 * ones, and returns null if the list runs out. It always consumes at least one entry, so the
	 * index must be reset first, as start and initPosition do.
	 */
	private ValueQuintet nextActionAt(int track, int pos)
	{
		ValueQuintet undoIndex = null;
		
		undoIndex = nextAction(track);
		if (undoIndex == null) {
			return null;
		}
		while (undoIndex.first < pos)
		{
			undoIndex = nextAction(track);
			if (undoIndex == null) {
				break;
			}
		}
		return undoIndex;
	}
	
	
	/**
	 * Returns the entry at the track's index, advances the index and stores the entry (or null at
	 * the end) in nextActionTrackN. track is numbered 1 to 4; any other number returns null
	 * without changing state. It throws if that track's list is null.
	 */
	private ValueQuintet nextAction(int track)
	{
		if (track == 1)
		{
			if (track1Index >= track1SavedActions.size())
			{
				nextActionTrack1 = null;
			}
			else
			{
				nextActionTrack1 = track1SavedActions.get(track1Index);
				track1Index++;
			}
			return nextActionTrack1;
		}
		if (track == 2)
		{
			if (track2Index >= track2SavedActions.size())
			{
				nextActionTrack2 = null;
			}
			else
			{
				nextActionTrack2 = track2SavedActions.get(track2Index);
				track2Index++;
			}
			return nextActionTrack2;
		}
		if (track == 3)
		{
			if (this.track3Index >= track3SavedActions.size())
			{
				nextActionTrack3 = null;
			}
			else
			{
				nextActionTrack3 = track3SavedActions.get(this.track3Index);
				this.track3Index += 1;
			}
			return nextActionTrack3;
		}
		if (track == 4)
		{
			if (track4Index >= track4SavedActions.size())
			{
				nextActionTrack4 = null;
			}
			else
			{
				nextActionTrack4 = track4SavedActions.get(track4Index);
				track4Index++;
			}
			return nextActionTrack4;
		}
		return null;
	}
	
	/**
	 * Writes one line per action using toString; loadActions reads such lines back with
	 * ValueQuintet.parse.
	 */
	public static void writeActions(ArrayList<ValueQuintet> history, BufferedWriter out) throws IOException
	{
		for (ValueQuintet action : history) {
			out.write(action.toString() + "\n");
		}
	}
	
	/**
	 * Reads lines until endString or the end of input; the endString line is consumed without
	 * being parsed. Entries with first = -1, the snapshot entries buildActions makes, go to files,
	 * and all other entries go to result, in file order.
	 */
	public static void loadActions(String endString, ArrayList<ValueQuintet> files, ArrayList<ValueQuintet> result, BufferedReader in) throws IOException
	{
		ValueQuintet nextAction = null;
		String line = in.readLine();
		Log.d("J4T", "UIACTIOnHandler.loadLiveExport2,line:" + line);
		while ((line != null) && (!line.equals(endString)))
		{
			nextAction = ValueQuintet.parse(line);
			
			if (nextAction.first == -1)
			{
				files.add(nextAction);
			}
			else
			{
				result.add(nextAction);
			}
			line = in.readLine();
		}
	}
	
	
	/**
	 * Merges two lists ordered by first into a new ordered list, putting the live entry first when
	 * positions are equal. While live entries remain, an old entry survives only if it targets
	 * insert slot 0 to 8 on an enabled insert, so old gain, mono, bypass and frozen entries are
	 * dropped. Once the live list ends, every remaining old entry is kept.
	 */
	public final ArrayList<ValueQuintet> mergeActions(ArrayList<ValueQuintet> liveActions, ArrayList<ValueQuintet> oldActions)
	  {
		ArrayList<ValueQuintet> result = new ArrayList<ValueQuintet>();
	    
		
	    int liveIndex = 0;
	    int oldIndex = 0;
	    ValueQuintet oldAction = oldActions.size() > 0 ? oldActions.get(oldIndex) : null;
	    ValueQuintet liveAction = liveActions.size() > 0 ? liveActions.get(liveIndex) : null;
	    while ((oldAction != null) || (liveAction != null))
	    {
	      if (liveAction != null)
	      {
	        if (oldAction == null)
	        {
	          result.add(liveAction);
	          
	          liveIndex++;
	          liveAction = liveIndex < liveActions.size() ? liveActions.get(liveIndex) : null;
	        }
	        else if (liveAction.first <= oldAction.first)
	        {
	          result.add(liveAction);	          
	          Log.d("J4T", "UIACTIONHANDEL adding new, action:" + liveAction);
	          liveIndex++;
	          liveAction = liveIndex < liveActions.size() ? liveActions.get(liveIndex) : null;
	        }
	        else
	        {
	          // Example: live entries at 100 and 300 and old entries at 50, 200 and 400 give 50
	          // (if it passes this test), 100, 200 (if it passes), 300, and then 400 with no test.
	          if ((oldAction.third >= 0) && 
	            (oldAction.third < 10) && (oldAction.third != 9) &&
	            (engine.trackArray[oldAction.second].getInsertByType(oldAction.third).isEnabled()))
	          {
	            result.add(oldAction);
	          }
	          oldIndex++;
	          oldAction = oldIndex < oldActions.size() ? oldActions.get(oldIndex) : null;
	        }
	      }
	      else if (oldAction != null)
	      {
	        result.add(oldAction);
	        oldIndex++;
	        oldAction = oldIndex < oldActions.size() ? oldActions.get(oldIndex) : null;
	        
	      }
	    }
	    for(ValueQuintet action: result){
	    	Log.d("J4T", "savedaction:" + action.toString());
	    }
	    return result;
	  }
	/**
	 * Rewinds the cursors to the first entry at or after pos without applying anything earlier,
	 * unlike initPosition, and empties the playback lists. Any null timeline list is replaced by
	 * an empty one, so nextAction cannot throw after this call.
	 */
	public final void start(int pos)
    {
    	track1Index = track2Index = this.track3Index = track4Index = 0;
    	if (track1SavedActions == null) {
    		track1SavedActions = new ArrayList<ValueQuintet>();
    	}
    	if (this.track2SavedActions == null) {
    		this.track2SavedActions = new ArrayList<ValueQuintet>();
    	}
    	if (track3SavedActions == null) {
    		track3SavedActions = new ArrayList<ValueQuintet>();
    	}
    	if (track4SavedActions == null) {
    		track4SavedActions = new ArrayList<ValueQuintet>();
    	}
    	Log.d("J4T", "start, track1SavedActions:" + track1SavedActions.size() + " track2SavedActions:" + this.track2SavedActions.size());
    	Log.d("J4T", "start, track3SavedActions:" + track3SavedActions.size() + " track4SavedActions:" + this.track4SavedActions.size());
    	playbackTrack1 = new ArrayList();
    	playbackTrack2 = new ArrayList();
    	playbackTrack3 = new ArrayList();
    	playbackTrack4 = new ArrayList();
    	
    	Log.d("J4T", "start, track3SavedActions:" + track3SavedActions.size() + " track4SavedActions:" + this.track4SavedActions.size());
    	
    	nextActionTrack1 = nextActionAt(1, pos);
        nextActionTrack2 = nextActionAt(2, pos);
        nextActionTrack3 = nextActionAt(3, pos);
        nextActionTrack4 = nextActionAt(4, pos);
        Log.d("J4T", "ActionHandler.start, markerpos:" + pos + " buffersize:" + 128 + " track3startindex:" + this.track3Index);
        if(this.nextActionTrack2!=null)
      	  {
        	Log.d("J4T", "nextActionTrack2:" + nextActionTrack2.toString());
      	  }
        if(this.nextActionTrack3!=null)
  	  	{
  	  		Log.d("J4T", "nextActionTrack3:" +nextActionTrack3.toString());
  	  	}
    }
}
