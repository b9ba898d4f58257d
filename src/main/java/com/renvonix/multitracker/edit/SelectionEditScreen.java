/*
 * Edit screen for choosing a loop selection. initViews builds the waveform, transport,
 * control-panel and timeline views and wires the project and its tracks to them.
 * updateSelectionMarkers shows loop start, end and length. seekBy moves one end of the selection
 * to the playhead, and applyPlaybackState starts or stops loop playback and keeps the transport's
 * loop button in step.
 */
package com.renvonix.multitracker.edit;

import com.renvonix.multitracker.edit.ui.EditControlsPanel;
import com.renvonix.multitracker.edit.ui.EditHandler;
import com.renvonix.multitracker.edit.ui.EditWindow;
import com.renvonix.multitracker.edit.ui.EditWindowTimeline;
import com.renvonix.multitracker.edit.ui.TextViewTime;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.ui.EditTrackDisplay;
import com.renvonix.multitracker.ui.TransportControls;

public final class SelectionEditScreen extends EditController 
{
	public SelectionEditScreen(EditActivity editor, EditSession session) { super(editor, session); }
	
	@Override
	public final void updateSelectionMarkers() 
	{
		EditControlsPanel panel = this.buttonPanel;
		AudioEngine project = this.project;
		EditWindow timeline = this.timelineView;
		int sampleRate = panel.editor.project.sampleRate;
		
		panel.loopStartTime.setValue(project.loopStart, sampleRate, timeline);
		panel.loopEndTime.setValue(project.loopEnd, sampleRate, timeline);
		
		TextViewTime lengthView = panel.loopLengthTime;
		int length = project.loopEnd - project.loopStart;
		
		// Format 2 shows bars and beats, using the full bar-position text when getBarPosition
		// returns info and a plain bars/beats text otherwise; other formats show the length as
		// time at the sample rate.
		if (lengthView.format == 2)
		{
			int bars = TextViewTime.toBarCount(length, timeline);
			int beats = TextViewTime.toBeatCount(length, timeline);
			TextViewTime.BarPosition info = lengthView.getBarPosition(length, timeline);
			
			if (info != null)
			{
				lengthView.formatBarPosition(bars, beats, info);
				return;
			}
			
			lengthView.setSimpleTime(bars, beats);
			return;
		}
		
		lengthView.setTime(length, sampleRate);
	}

	@Override
	protected final void initViews() 
	{
        // The views are created first, since the timeline and waveform calls below use them.
        this.waveView = new EditTrackDisplay( uiLayout, this );
        this.transportControls = new TransportControls( uiLayout, this );
        this.buttonPanel = new EditControlsPanel( uiLayout, SelectionEditScreen.this );
        this.timelineView =  new EditWindowTimeline( uiLayout, this );
        
        timelineView.attachTransport(project, project.getSelectedTrack());
        timelineView.bindEditView();
        buttonPanel.setTimeFormat(session.offset);
        waveView.setCursorFormat(session.offset);
		waveView.setTrack(project, project.settings.sampleRate * 30);
		waveView.setTakeIndex(track);
		project.setTrackDisplay(waveView);
		// The timeline becomes the project's progress listener, and each track draws into the same
		// waveform view.
		project.progressListener = timelineView;

	    this.messageHandler = new EditHandler(this);
	    
		for(final Track2 t : project.trackArray)
		{
	            t.setView(waveView);
		}
		
		transportControls.setSnapEnabled( project.metronome.isEnabled() );
		this.refreshControls();
		this.position = this.waveView.frameRate;
		this.refreshViews();
		this.waveView.notifyLevel(this.project.playbackPosition);
	}

	@Override
	public final void refreshControls() 
	{
		this.setPlayingState(project.playing);	
	}
	
    /**
     * Direction 0 moves the selection start to the playhead; when the playhead is at or past the
     * end, the end first moves to keep the length, so start 1000, end 3000, playhead 5000 gives
     * start 5000, end 7000. Any other direction moves the end to the playhead, first moving the
     * start back when the playhead is at or before it, so start 5000, end 7000, playhead 3000
     * gives start 1000, end 3000, within the clamps below.
     */
    @Override
	public final void seekBy(int direction) 
	{
    	
	    int length = project.loopEnd - project.loopStart;
	    int anchor = project.playbackPosition;
	    
	    if ( direction == 0 )
	    {
	        if ( project.loopEnd <= anchor )
	        {
	            long position = length + anchor;
	            
	            // The new end is capped at getLongestLength minus getPlayheadBeat; if that leaves
	            // it not after the playhead, nothing changes.
	            if ( position > ( Track2.getLongestLength() - timelineView.getPlayheadBeat() ) )
	            {
	                position = Track2.getLongestLength() - timelineView.getPlayheadBeat();
	            }
	            
	            if ( position <= anchor )
	            {
	                return;
	            }
	            
	            timelineView.setPlayheadFloat(position);
	            timelineView.setEndMarker((int) position);
	        }
	        
	        // The start goes through setLoopStart, while the end below is assigned to loopEnd
	        // directly.
	        project.setLoopStart( anchor );
	        timelineView.setStartMarker( anchor );

	        return;
	    }
	    
	    if ( project.loopStart >= anchor )
	    {
	    
	        long position = anchor - length;
	        
	        // The new start is at least getPlayheadBeat; if that leaves it not before the
	        // playhead, nothing changes.
	        if ( position < timelineView.getPlayheadBeat() )
	        {
	            position = timelineView.getPlayheadBeat();
	        }
	        
	        if ( position >= anchor )
	        {
                return;
            }
	        
	        timelineView.seekToPosition( position, false );
	        timelineView.setStartMarker( (int) position );
	    }

	    project.loopEnd = anchor;
	    timelineView.setEndMarker( anchor );
	}
    
    /**
     * Only calls project.play(1); applyPlaybackState calls it before and after starting a loop
     * when the project is in mode 1.
     */
    @Override
	public final void saveAndExit() 
    {
        project.play( 1 );
    }
	
	@Override
	public final void applyPlaybackState(boolean play) 
	{
		boolean wasRecording = false;

		if (play) 
		{
			// In mode 1, play(1) is called and the loop start waits for project.idle, polling
			// every 50 ms and giving up after about 300 ms.
			if (project.mode == 1) 
			{
				saveAndExit();
				wasRecording = true;
				long d = System.currentTimeMillis();
				
				while(!project.idle) 
				{
					try 
					{
						Thread.sleep(50L);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
					
					long t = System.currentTimeMillis();
					
					if((t) > d + 300) { break; }
				}
			}
			
			project.setLooping(true, false);
			
		} 
		else 
		{
			project.playing = false;
			
			// playing was just set false, so every track's monitoring is turned off.
			for (final Track2 t : project.tracks) 
			{
				t.setMonitoring(project.playing);
			}
			
			project.refreshState();
		}

		project.loopPlaying = project.playing;
		
		if ( project.playing )
		{
		    // A playhead outside the loop range, before the start or at or after the end, is reset
		    // to the start.
		    if ( project.playbackPosition >= project.loopEnd ) 
		    { 
		    	timelineView.resetToStart();
		    } 
		    else if ( project.playbackPosition < project.loopStart ) 
		    { 
		    	 timelineView.resetToStart();
		    }

		    // Mode 1 gets play(1) again once loop playback has begun.
		    if (wasRecording) 
		    { 
		    	saveAndExit();
		    }
		} 
		else 
		{
			timelineView.safeUpdatePlayhead();
		}
		
		if ( project.playing ) { this.setPlayingState(true); } else { this.setPlayingState(false); }
		
		timelineView.invalidateView();
	}

	@Override
	public final void setPlayingState(boolean bool) 
	{
		// The transport's loop button state follows the playing flag.
		transportControls.setLoopEnabled(bool);
	}
}
