package com.renvonix.multitracker.importing;

import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Dialog button listener. cancel() also fires the dialog's cancel listener, such as the one
 * ImportTask2 installs.
 */
public final class ImportState$1 implements DialogInterface.OnClickListener {

        final ImportState       state;
        final ProgressDialog    dialog;

        public ImportState$1(ImportState state, ProgressDialog dialog) {
            this.state = state;
            this.dialog = dialog;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            this.dialog.cancel();
        }
    }
