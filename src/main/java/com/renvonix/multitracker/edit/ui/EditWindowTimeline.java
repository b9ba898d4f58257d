/*
 * Implements the EditWindow callbacks for a timeline sized by the longest track, with positions
 * kept in the transport's loopStart and loopEnd. On-screen offsets are positions multiplied by
 * editView.samplesPerPixel, and computePlayheadBeat divides the scroll position back and seeks the
 * transport there. applyZoom stores the zoom in transport.gain and fitZoomToWidth reads it back;
 * when none is stored, the zoom is derived from the longest length divided by the sample rate.
 * attachTransport must run before the other methods, because they read the transport, settings and
 * tracks it stores.
 */
package com.renvonix.multitracker.edit.ui;

import android.view.View;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.ui.MainScreenLayout;

public final class EditWindowTimeline extends EditWindow
{

    public EditWindowTimeline(MainScreenLayout frame, EditController t)
    {
        super(frame, t);
    }

    /**
     * Swaps the loop bounds if they arrive reversed, so start is never above end afterwards: start
     * 500 and end 200 become 200 and 500; the track argument is not used.
     */
    @Override
    public final void attachTransport(AudioEngine eng, Track2 track)
    {
        this.transport = eng;
        this.sequence = this.transport.settings;
        tracks = eng.trackArray;
        if(transport.loopStart > transport.loopEnd)
        {
            int s = transport.loopStart;
            transport.loopStart = transport.loopEnd;
            transport.loopEnd = s;
        }
    }

    @Override
    public final void bindEditView()
    {
        editView = activity.getLoopView();
        editView.setVisibility(View.VISIBLE);
        editView.setEditWindow(this);
        editView.setId(R.id.editview);
        // Seeds scratchColors with each track's length cast to int; the loop runs to
        // scratchColors.length, so tracks needs at least that many entries.
        for(int t = 0; t < editView.scratchColors.length; t++)
            editView.scratchColors[t] = (int)tracks[t].engine3.getLength();
        
        this.ready = true;
    }

    @Override
    public final void updateScale()
    {
        // Integer division: 44100 Hz gives 44 and rates under 1000 give 0; setPlayheadFloat uses
        // twice this as its snap threshold.
        sampleRateKhz = sequence.sampleRate / 1000;
        applyZoomToView();
    }

    @Override
    public final int computeMaxPosition()
    {
        maxPosition = (int)(Track2.getLongestLength() * editView.samplesPerPixel);
        return maxPosition;
    }

    @Override
    public final boolean isZoomSufficient()
    {
        // Length over sample rate, floored at 1: 441000 over 44100 gives 10, so zoom must be at
        // least 10, and a length below one rate's worth gives 0, raised to 1.
        int beatFit = (int)(Track2.getLongestLength() / sequence.sampleRate);
        if(beatFit <= 0)
            beatFit = 1;
        return zoom >= beatFit;
    }

    // toggles between a loop over the whole length and the saved loop range
    @Override
    public final void refreshView()
    {
        // A loop spanning 0 to the longest length counts as full and is restored from the saved
        // bounds; any other loop has its bounds saved and is widened to full.
        if(transport.loopStart != 0 || transport.loopEnd != (int)Track2.getLongestLength())
        {
            savedStart = transport.loopStart;
            transport.setLoopStart(0);
            savedPosition = transport.loopEnd;
            transport.loopEnd = (int)Track2.getLongestLength();
        } else
        {
            // -1 means no end was saved, so the full length is used as the end.
            if(savedPosition == -1)
                savedPosition = (int)Track2.getLongestLength();
            transport.setLoopStart(savedStart);
            transport.loopEnd = savedPosition;
        }
        // Markers, the max position and the view are refreshed after either branch because the
        // loop bounds changed.
        editor.updateSelectionMarkers();
        computeMaxPosition();
        editView.resetMarkers();
        editor.sendRefreshMessage();
    }

    @Override
    public final void safeUpdatePlayhead()
    {
        // Exceptions from the convert-and-seek are printed and swallowed so the caller carries on.
        try
        {
            computePlayheadBeat();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void updateWhilePlaying(int position)
    {
        setPlayheadPosition(position);
        if(System.currentTimeMillis() > lastRedrawTime + redrawIntervalMs)
        {
            setPlayheadPosition(position);
            if(System.currentTimeMillis() > lastInvalidateTime + invalidateIntervalMs)
            {
                lastInvalidateTime = System.currentTimeMillis();
                postRedraw();
            }
        }
    }

    @Override
    public final void seekAndRedraw(int position)
    {
        setPlayheadPosition(position);
        postRedraw();
    }

    @Override
    protected final void setPlayheadPosition(int beat)
    {
        // lastRedrawTime is stamped on every call.
        lastRedrawTime = System.currentTimeMillis();
        loopLength = Track2.getLongestLength();
        // Only while stopped, a position past the longest length is pulled back to 4 before its
        // end (length 1000 and beat 1200 give 996), and in transport mode 1 playback then starts
        // with play(1).
        if(!transport.playing && beat > loopLength)
        {
            beat = (int)(loopLength - 4L);
            if(transport.mode == 1)
                transport.play(1);
        }
        editView.scrollPosition = (float)(beat) * editView.samplesPerPixel;
        postRedraw();
    }

    @Override
    public final void resetPlayhead()
    {
        // Skipped while busy; otherwise it seeks the transport to the current scroll position and
        // redraws at the position the transport then reports.
        if(busy)
        {
            return;
        } else
        {
            computePlayheadBeat();
            seekAndRedraw(transport.playbackPosition);
            editView.rightMarker.update();
            postRedraw();
            return;
        }
    }

    @Override
    protected final int computePlayheadBeat()
    {
        // Truncation can drop a fraction: with samplesPerPixel 0.5, scroll 498.7 gives index 997.
        int sampleIndex = (int)(editView.scrollPosition / editView.samplesPerPixel);
        transport.seekTo(sampleIndex, true);
        return sampleIndex;
    }

    @Override
    public final boolean isOffsetAllowed(int trackIndex)
    {
        return tracks[trackIndex].isActive();
    }

    @Override
    protected final void seekToPlaybackStart()
    {
        // Puts the scroll at the longest length, or while playing at 2 view units before loopEnd,
        // then seeks the transport to match.
        editView.scrollPosition = Track2.getLongestLength() * editView.samplesPerPixel;
        if(transport.playing)
        {
            editView.scrollPosition = transport.loopEnd * editView.samplesPerPixel;
            editView.scrollPosition -=2.0f;
        }
        computePlayheadBeat();
        seekAndRedraw(transport.playbackPosition);
        editView.rightMarker.update();
    }

    @Override
    protected final void fitZoomToWidth()
    {
        // zoom is restored from transport.gain; a gain of 0 means none was stored, so the step for
        // beatFit is chosen, and applyZoom runs in both cases.
        int beatFit = (int)(Track2.getLongestLength() / sequence.sampleRate);
        if(beatFit <= 0)
            beatFit = 1;
        zoom = transport.gain;
        float savedZoom;
        savedZoom = transport.gain;
        if(savedZoom == 0.0F)
        {
            zoom = beatFit;
            zoomForLevel(beatFit);
        }
            applyZoom();
    }

    @Override
    public final void zoomForLevel(int level)
    {
        // Rounds a level up to a zoom step: 1 gives 3, 2 gives 4, 3 or 4 give 5, 7 gives 10, 25
        // gives 30, 1920 or more gives 3840, and 0 or negative levels give 5.
        if(level == 1)
        {
            zoom = 3F;
            return;
        }
        if(level == 2)
        {
            zoom = 4F;
            return;
        }
        if(level < 5)
        {
            zoom = 5F;
            return;
        }
        if(level < 10)
        {
            zoom = 10F;
            return;
        }
        if(level < 20)
        {
            zoom = 20F;
            return;
        }
        if(level < 30)
        {
            zoom = 30F;
            return;
        }
        if(level < 60)
        {
            zoom = 60F;
            return;
        }
        if(level < 120)
        {
            zoom = 120F;
            return;
        }
        if(level < 240)
        {
            zoom = 240F;
            return;
        }
        if(level < 480)
        {
            zoom = 480F;
            return;
        }
        if(level < 960)
        {
            zoom = 960F;
            return;
        }
        if(level < 1920)
        {
            zoom = 1920F;
            return;
        }
        if(level >= 1920)
            zoom = 3840F;
    }

    @Override
    public final void zoomOut()
    {
        super.zoomOut();
    }

    @Override
    public final void zoomToBeatFit()
    {
        // pendingBeat keeps the playback position so applyZoom can scroll back to it at the new
        // scale.
        pendingBeat = transport.playbackPosition;
        int beatFit = (int)(Track2.getLongestLength() / sequence.sampleRate);
        if(beatFit <= 0)
            beatFit = 1;
        float temp = zoom;
        // Zooming in stops once zoom reaches beatFit + 2: with beatFit 10, zoom 12 returns here
        // and zoom 11 tries another step.
        if(zoom >= (float)beatFit + 2)
            return;
        temp = zoom;
        zoomIn();
        // If zoomIn left zoom unchanged, nothing is reapplied.
        if(zoom == temp)
        {
            return;
        } else
        {
            applyZoom();
            return;
        }
    }

    @Override
    final void applyZoom()
    {
        applyZoomToView();
        editView.resetSnapping();
        // Storing zoom in transport.gain is what lets fitZoomToWidth restore it later.
        transport.gain = zoom;
        editView.refreshRange();
        editView.scrollPosition = pendingBeat * editView.samplesPerPixel;
        // A NaN scroll from the conversion is reset to 0 so later drawing and seeking get a
        // number.
        if(Double.isNaN(editView.scrollPosition))
            editView.scrollPosition = 0.0F;
        editView.sliderHandle.position = fixedEnd;
        editView.leftMarker.update();
        // The playhead is recomputed from the new scroll, which also seeks the transport, before
        // the right marker updates.
        computePlayheadBeat();
        editView.rightMarker.update();
        if(canCut())
            scheduleRedraw();
        postRedraw();
    }

    @Override
    public final void resetToStart()
    {
        // Marks the window changed and scrolls to 0, or to loopStart while playing, before
        // resetPlayhead seeks there; resetPlayhead skips the seek while busy.
        changed = true;
        editView.leftMarker.update();
        editView.scrollPosition = 0.0F;
        if(transport.playing)
            editView.scrollPosition = transport.loopStart * editView.samplesPerPixel;
        resetPlayhead();
    }

    @Override
    public final void rewind()
    {
    	transport.seekTo(transport.loopStart, true);
    }

    @Override
    public final void setTrackPosition(int beat)
    {
        transport.loopEnd = beat;
        computeMaxPosition();
    }

    @Override
    public final boolean isPlaybackSettled()
    {
        // Settled means playing with both markers at the same position, within 1e-9.
        return transport.playing && Math.abs(editView.leftMarker.position - editView.rightMarker.position) < 1.0E-9D;
    }

    @Override
    public final void forward()
    {
        // While playing, the seek lands 2 before loopEnd instead of on it.
        if(transport.playing)
        {
        	transport.seekTo(transport.loopEnd - 2, true);
        } else
        {
            transport.seekTo(transport.loopEnd, true);
        }
    }

    @Override
    public final int getCurrentPosition()
    {
        // loopStart serves as the current position: PlayheadHandle.update reads it, and
        // seekToFloat and seekToPosition write it truncated to int, with the flag ignored.
        return transport.loopStart;
    }

    @Override
    public final void seekToFloat(float pos)
    {
        transport.loopStart = (int)pos;
    }

    @Override
    public final void seekToPosition(float pos, boolean flag)
    {
        transport.loopStart = (int)pos;
    }

    @Override
    public final void applyStartPosition()
    {
        // positionApplied makes this run once; markerPosition is clamped to the longest length,
        // and clearing lastInvalidateTime lets the next throttled invalidate in updateWhilePlaying
        // pass.
        if(positionApplied)
        {
            return;
        } else
        {
            positionApplied = true;
            if(markerPosition > Track2.getLongestLength())
                markerPosition = (int)Track2.getLongestLength();
            lastInvalidateTime = 0L;
            transport.seekTo((int)markerPosition, true);
            return;
        }
    }

    @Override
    public final int getLoopLength()
    {
        return transport.loopEnd - transport.loopStart;
    }

    @Override
    public final void setPlayheadFloat(float value)
    {
        // Values under twice sampleRateKhz snap to 0 before becoming loopEnd: at 44 the threshold
        // is 88, so 50 gives 0 and 100 stays 100.
        if(value < sampleRateKhz*2)
            value = 0.0F;
        transport.loopEnd = (int)value;
    }

    @Override
    public final int getCurrentBeat()
    {
        return transport.loopEnd;
    }

    /**
     * Fixed answers for this window: no track playing, no pending clipboard, and a loop end of 0.
     */
    @Override
    public final boolean isTrackPlaying()
    {
        return false;
    }

    @Override
    public final boolean hasPendingClipboard()
    {
        return false;
    }

    @Override
    public final long getLoopEnd()
    {
        return 0;
    }
}
