/*
 * Wires the edit screen's buttons and time readouts to an EditController. The constructor takes
 * each widget from the EditScreen, styles it, and registers this object as its click listener, and
 * also as the long-click listener for the two zoom buttons. onClick sends each tap to a controller
 * call, but drops taps entirely while the session's worker reports busy, and it asks for a refresh
 * after every tap it handles. Tapping the loop start or end time swaps the main controls for jump,
 * move and back buttons tied to that side, until one of them is tapped. Long presses run a
 * background thread that repeats an action for as long as the button stays pressed.
 */
package com.renvonix.multitracker.edit.ui;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.EditModeDialog;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.EditSession;
import com.renvonix.multitracker.ui.EditScreen;

public final class EditControlsPanel
    implements android.view.View.OnClickListener, android.view.View.OnLongClickListener
{

    /**
     * Every widget comes from controlsHost, so the EditScreen's views must already exist;
     * forwardButton, skipButton, loopButton, rewindButton, titleLabel and positionTime are not
     * assigned here.
     */
    public EditControlsPanel(EditScreen view, EditController controller)
    {
    	timeFormat = 0;
        lastClickTime = 0L;
        controlsHost = view;
        editor = controller;
        editButton = controlsHost.getEditButton();
        editButton.setBackgroundResource(R.drawable.btn_menubasic);
        editButton.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.dialog_button));
        editButton.setText(controlsHost.context.getString(R.string.editbutton));
        editButton.setOnClickListener(this);
        helpButton = controlsHost.getHelpButton();
        helpButton.setBackgroundResource(R.drawable.btn_menubasic);
        helpButton.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.dialog_button));
        helpButton.setText(controlsHost.context.getString(R.string.helpbutton));
        helpButton.setOnClickListener(this);
        modeButton = controlsHost.getOptionsButton();
        modeButton.setBackgroundResource(R.drawable.btn_menubasic);
        modeButton.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.dialog_button));
        modeButton.setText(controlsHost.context.getString(R.string.modebutton));
        modeButton.setOnClickListener(this);
        // Only the start and end readouts get click listeners; the length readout just displays.
        loopStartTime = controlsHost.getSelectStartView();
        loopEndTime = controlsHost.getSelectEndView();
        loopLengthTime = controlsHost.getSelectLenView();
        loopStartTime.setBackgroundResource(R.drawable.time_background);
        loopEndTime.setBackgroundResource(R.drawable.time_background);
        loopLengthTime.setBackgroundResource(R.drawable.time_background);
        loopStartTime.setClickable(true);
        loopStartTime.setOnClickListener(this);
        loopEndTime.setClickable(true);
        loopEndTime.setOnClickListener(this);
        loopStartTime.setMaxLines(1);
        loopEndTime.setMaxLines(1);
        loopLengthTime.setMaxLines(1);
        loopStartTime.setLines(1);
        loopStartTime.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.computergreen));
        loopEndTime.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.computergreen));
        loopLengthTime.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.computergreen));
        loopLengthTime.setGravity(Gravity.CENTER);
        loopEndTime.setGravity(Gravity.CENTER);
        startLoopLabel = controlsHost.getSelectStartTitle();
        startLoopLabel.setBackgroundResource(R.drawable.btn_marker);
        startLoopLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.dialog_button));
        startLoopLabel.setText(controlsHost.context.getString(R.string.edit_startlooptext));
        startLoopLabel.setClickable(true);
        startLoopLabel.setOnClickListener(this);
        startLoopLabel.setSingleLine(true);
        endLoopLabel = controlsHost.getSelectEndTitle();
        endLoopLabel.setBackgroundResource(R.drawable.btn_marker);
        endLoopLabel.setSingleLine(true);
        endLoopLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.dialog_button));
        endLoopLabel.setClickable(true);
        endLoopLabel.setOnClickListener(this);
        endLoopLabel.setText(controlsHost.context.getString(R.string.edit_endlooptext));
        loopLengthLabel = controlsHost.getSelectLenTitle();
        loopLengthLabel.setText(controlsHost.context.getString(R.string.edit_looplentext));
        loopLengthLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.white));
        loopLengthLabel.setSingleLine(true);
        startLoopLabel.setGravity(Gravity.CENTER);
        endLoopLabel.setGravity(Gravity.CENTER);
        loopLengthLabel.setGravity(Gravity.CENTER);
        startLoopLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
        endLoopLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
        loopLengthLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F);
        zoomInButton = controlsHost.getZoomInButton();
        zoomInButton.setBackgroundResource(R.drawable.multitracks_btn_zoom_in);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = controlsHost.getZoomOutButton();
        zoomOutButton.setBackgroundResource(R.drawable.multitracks_btn_zoom_out);
        zoomOutButton.setOnClickListener(this);
        zoomInButton.setOnLongClickListener(this);
        zoomOutButton.setOnLongClickListener(this);
        // In dual mode the edit button stays hidden, and setControlsVisibility
        // keeps it so.
        if(editor.isDualMode())
            editButton.setVisibility(View.GONE);
    }

    /**
     * The jump, move and back buttons stay null until showJumpMoveButtons first runs, hence the
     * checks; the zoom buttons are shown separately because setControlsVisibility does not touch
     * them.
     */
    private void showMainControls()
    {
        if(jumpButton != null)
            jumpButton.setVisibility(View.GONE);
        if(moveButton != null)
            moveButton.setVisibility(View.GONE);
        if(backButton != null)
            backButton.setVisibility(View.GONE);
        setControlsVisibility(View.VISIBLE);
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);
    }

    /**
     * side is 0 for the loop start and 1 for the loop end; it picks the LEFT or RIGHT word in both
     * button captions and stays in jumpSide for the jump or move tap that follows.
     */
    private void showJumpMoveButtons(int side)
    {
        // While the jump panel is already showing, a tap on the other side's time or label is
        // ignored, so jumpSide keeps the first side until the panel closes.
        if(jumpButton != null && jumpButton.getVisibility() == View.VISIBLE)
        {
            return;
        } else
        {
            jumpSide = side;
            setControlsVisibility(View.GONE);
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
            // The three buttons are fetched, restyled and given listeners again on every opening.
            jumpButton = controlsHost.getJumpToMarkerButton();
            jumpButton.setText(controlsHost.context.getString(R.string.jumpbuttonText, new Object[] {
                jumpSide == 0 ? "LEFT" : "RIGHT"
            }));
            jumpButton.setBackgroundResource(R.drawable.btn_menubasic);
            jumpButton.setOnClickListener(this);
            jumpButton.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.dialog_button));
            jumpButton.setVisibility(View.VISIBLE);
            moveButton = controlsHost.getSetMarkerToCursorButton();
            moveButton.setText(controlsHost.context.getString(R.string.movebuttonText, new Object[] {
                jumpSide != 0 ? "RIGHT" : "LEFT"
            }));
            moveButton.setBackgroundResource(R.drawable.btn_menubasic);
            moveButton.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.dialog_button));
            moveButton.setOnClickListener(this);
            moveButton.setVisibility(View.VISIBLE);
            backButton = controlsHost.getDoneButton();
            backButton.setOnClickListener(this);
            backButton.setBackgroundResource(R.drawable.btn_menubasic);
            backButton.setTextColor(android.support.v4.content.ContextCompat.getColor(controlsHost.context, R.color.dialog_button));
            backButton.setVisibility(View.VISIBLE);
            return;
        }
    }

    // repeats the action every 40 ms while the button stays pressed
    private void startRepeatAction(final Button actionButton, final int action)
    {
        // Actions 8 and 9 always repeat; any other action repeats only when the project mode is
        // not 1, and otherwise the long press does nothing.
        boolean canRepeat = false;
        if(action == 8 || action == 9)
            canRepeat = true;
        else
        if(editor.project.mode != 1)
            canRepeat = true;
        if(!canRepeat)
            return;
        // pressedButton is shared with the thread below, which polls it; it holds one button at a
        // time and is cleared when the loop ends.
        pressedButton = actionButton;
        (new Thread() {

            @Override
            public final void run()
            {
                // Starting at 0 makes the first pulse fire at once; after that a pulse fires only
                // when more than 40 ms have passed, so a pulse at 1000 ms allows the next one at
                // 1041 ms, and the loop checks again without sleeping.
                long nextPulseMs = 0L;
                boolean buttonHeld = pressedButton.isPressed();
                do
                {
                    if(!buttonHeld)
                        break;
                    if(System.currentTimeMillis() > nextPulseMs + 40L)
                    {
                        nextPulseMs = System.currentTimeMillis();
                        // Action 8 calls seekToMarker and 9 calls playFromStart, the same calls a
                        // single tap on zoom-in and zoom-out makes; any other action goes through
                        // sendAction.
                        if(action == 8)
                            editor.seekToMarker();
                        else
                        if(action == 9)
                            editor.playFromStart();
                        else
                            editor.sendAction(action);
                    }
                    buttonHeld = pressedButton.isPressed();
                } while(true);
                // Once the button is released the thread clears the shared button and posts
                // message 18, then 1, to the controller's messageHandler.
                pressedButton = null;
                EditController controller = editor;
                controller.messageHandler.sendEmptyMessage(18);
                controller.messageHandler.sendEmptyMessage(1);
            }
        }).start();
    }

    @Override
    public final boolean onLongClick(View view)
    {
        // Returning true consumes the long press, so Android does not also deliver a click when
        // the finger lifts, even for views that match none of the branches.
        if(view == zoomInButton)
            startRepeatAction(zoomInButton, 8);
        else
            if(view == zoomOutButton)
                startRepeatAction(zoomOutButton, 9);
            else
            if(view == forwardButton)
                startRepeatAction(forwardButton, 10);
            else
            if(view == skipButton)
                startRepeatAction(skipButton, 11);
        return true;
    }

    @Override
    public final void onClick(View view)
    {
        // While the session's worker exists and is busy, every tap is dropped, including the
        // refresh at the end.
        boolean stopped = true;
        
        EditSession activeSession = editor.session;
        if(activeSession.worker != null && activeSession.worker.busy)
            stopped = false;
        if(!stopped)
            return;
        if(view == editButton)
            editor.startBackup();
        else
        if(view == helpButton)
            editor.closeEditor();
        else
        if(view == modeButton)
        {
            (new EditModeDialog(controlsHost.context, this)).show();
        }
        // Both zoom buttons share lastClickTime, so a tap on either within 30 ms of the last
        // accepted zoom tap is ignored; after one accepted at 1000 ms, a tap at 1020 is dropped
        // and one at 1031 runs.
        if(view == zoomInButton)
        {
            if(System.currentTimeMillis() > lastClickTime + 30L)
            {
                lastClickTime = System.currentTimeMillis();
                editor.seekToMarker();
            }
        } else
        if(view == zoomOutButton)
            if(System.currentTimeMillis() > lastClickTime + 30L)
            {
                lastClickTime = System.currentTimeMillis();
                editor.playFromStart();
            }
        if(view == loopButton)
        {
            EditSession session = editor.session;
            session.worker.undoLast(session.view);
        } else
        if(view == rewindButton)
        {
            editor.pasteClip();
        } else
        if(view == skipButton)
        {
            editor.nextStep();
        } else
        if(view == forwardButton)
        {
            editor.previousStep();
        } else
        if(view == loopStartTime || view == startLoopLabel)
            showJumpMoveButtons(0);
        else
        if(view == loopEndTime || view == endLoopLabel)
            showJumpMoveButtons(1);
        else
        if(view == backButton)
            showMainControls();
        else
        if(view == jumpButton)
        {
            showMainControls();
            editor.setPlaybackAction(jumpSide);
        } else
        if(view == moveButton)
        {
            showMainControls();
            editor.seekBy(jumpSide);
        }
        // Every tap not dropped for a busy worker ends with a refresh request, even one that
        // matched no branch.
        editor.sendRefreshMessage();
    }

    /**
     * Covers the menu buttons and the loop readouts and labels but not the zoom buttons; in dual
     * mode the edit button stays GONE whatever visibility is passed.
     */
    public final void setControlsVisibility(int visibility)
    {
        if(editor.isDualMode())
            editButton.setVisibility(View.GONE);
        else
            editButton.setVisibility(visibility);
        helpButton.setVisibility(visibility);
        modeButton.setVisibility(visibility);
        loopStartTime.setVisibility(visibility);
        loopEndTime.setVisibility(visibility);
        loopLengthTime.setVisibility(visibility);
        startLoopLabel.setVisibility(visibility);
        endLoopLabel.setVisibility(visibility);
        loopLengthLabel.setVisibility(visibility);
    }

    /**
     * The value is kept in timeFormat and given to all three readouts, so start, end and length
     * always show the same format.
     */
    public final void setTimeFormat(int freq)
    {
    	timeFormat = freq;
        loopStartTime.setFormat(freq);
        loopEndTime.setFormat(freq);
        loopLengthTime.setFormat(freq);
    }

    /**
     * The controller's mode changes first, then the readouts, then a refresh is requested;
     * EditModeDialog is handed this panel when the mode button opens it.
     */
    public final void setTimeFormatAndRefresh(int freq)
    {
        editor.setMode(freq);
        setTimeFormat(freq);
        editor.sendRefreshMessage();
    }

    public EditScreen controlsHost;
    public EditController editor;
    public int timeFormat;
    public int jumpSide;
    public TextViewTime loopStartTime;
    public TextViewTime loopEndTime;
    public TextViewTime loopLengthTime;
    public TextView startLoopLabel;
    public TextView endLoopLabel;
    public TextView loopLengthLabel;
    public Button pressedButton;
    public Button loopButton;
    public TextView titleLabel;
    public TextViewTime positionTime;
    public Button rewindButton;
    public Button forwardButton;
    public Button skipButton;
    private Button editButton;
    protected Button helpButton;
    protected Button modeButton;
    Button backButton;
    Button jumpButton;
    Button moveButton;
    private Button zoomInButton;
    private Button zoomOutButton;
    /**
     * Time in ms of the last accepted zoom tap; it starts at 0, so the first tap always passes.
     */
    private long lastClickTime;

}
