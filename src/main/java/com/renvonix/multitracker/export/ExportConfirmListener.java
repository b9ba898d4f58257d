/*
 * Dialog button handler that dismisses the dialog, then makes the ExportActivity return its export
 * settings to its caller and finish.
 */
package com.renvonix.multitracker.export;

import android.content.DialogInterface;

final class ExportConfirmListener implements DialogInterface.OnClickListener {
    final ExportActivity activity;
    ExportConfirmListener(ExportActivity activity) { this.activity = activity; }
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.returnResult();
    }
}
