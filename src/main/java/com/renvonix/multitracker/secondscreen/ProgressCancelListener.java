/*
 * Dialog button listener that cancels the ProgressDialog given at construction, rather than the
 * dialog passed to onClick.
 */
package com.renvonix.multitracker.secondscreen;

import android.app.ProgressDialog;
import android.content.DialogInterface;

public final class ProgressCancelListener implements DialogInterface.OnClickListener {
    final LiveMixController controller;
    final ProgressDialog dialog;

    public ProgressCancelListener(LiveMixController controller, ProgressDialog dialog) {
        this.controller = controller;
        this.dialog = dialog;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.cancel();
    }
}
