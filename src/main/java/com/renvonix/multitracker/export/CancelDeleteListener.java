/*
 * Negative button of the delete confirmation built in SavedMixesDialog.showOptions; it only closes
 * that prompt and leaves the mix file in place.
 */
package com.renvonix.multitracker.export;

import android.content.DialogInterface;

final class CancelDeleteListener implements DialogInterface.OnClickListener {
    final SavedMixesDialog dialog;

    CancelDeleteListener(SavedMixesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogIf, int sel) {
        dialogIf.cancel();
    }
}
