/*
 * Dialog button handler that only dismisses the dialog, leaving the export activity open and its
 * result unset.
 */
package com.renvonix.multitracker.export;

import android.content.DialogInterface;

final class ExportCancelListener implements DialogInterface.OnClickListener {
    final ExportActivity activity;
    ExportCancelListener(ExportActivity activity) { this.activity = activity; }
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
