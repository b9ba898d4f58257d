/*
 * When the back key is released before the input method sees it, the rename dialog attached
 * through setListener gets its edit text copied into the controller's current project name. The
 * controller's name listener is notified and the dialog keeps the text as its entered name, all
 * between the dialog's beforeCommit and afterCommit calls. With no dialog attached, the event only
 * goes through normal dispatch.
 */
package com.renvonix.multitracker.dialog;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.KeyEvent;

import b.b.q.k;

import core.base.app.main.MainController;
import core.base.app.main.ui.RenameDialog;
import core.base.app.model.Project;

public class CustomEditText extends k {

    public RenameDialog listener;

    public CustomEditText(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    public CustomEditText(Context context, AttributeSet set) {
        super(context, set);
    }

    public CustomEditText(Context context) {
        super(context);
    }

    // Commits the entered name when the back key closes the keyboard.
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK and action 1 is ACTION_UP, so the commit runs once per back
        // press, on release.
        if (keyCode == 4 && keyEvent.getAction() == 1) {
            RenameDialog dialog = listener;
            if (dialog != null) {
                Layout layout = dialog.editText.getLayout();
                if (layout != null) {
                    layout.getLineForOffset(dialog.editText.getSelectionStart());
                }
                dialog.beforeCommit();
                // A NullPointerException from a missing controller, state or project is printed,
                // and afterCommit still runs after it.
                try {
                    String text = dialog.editText.getText().toString();
                    MainController controller = dialog.controller;
                    Project project = controller.state.project;
                    project.name = text;
                    controller.nameListener.onNameChanged(project, text);
                    dialog.enteredName = text;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                dialog.afterCommit();
            }
        }
        // Every event, whether or not it caused a commit, is passed on to dispatchKeyEvent, and
        // that result is returned.
        return super.dispatchKeyEvent(keyEvent);
    }

    public void setListener(RenameDialog ss) {
        listener = ss;
    }
}
