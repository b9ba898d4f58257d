/*
 * Cancel handler for the batch summary dialog: it closes that dialog if present and tells the
 * activity the export is done, the same steps onResult takes for the OK button.
 */
package com.renvonix.multitracker.export.batch;

import android.content.DialogInterface;

final class BatchCancelListener implements DialogInterface.OnCancelListener {
    final BatchExportTask task;

    BatchCancelListener(BatchExportTask task) {
        this.task = task;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.task.resultDialog != null) {
            this.task.resultDialog.dismiss();
        }
        this.task.activity.markExportDone();
    }
}
