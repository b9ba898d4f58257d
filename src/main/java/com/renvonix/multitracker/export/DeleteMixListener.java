/*
 * Positive button of the delete confirmation from SavedMixesDialog.showOptions: it removes the
 * chosen mix from storage, then from the list the dialog shows.
 */
package com.renvonix.multitracker.export;

import android.content.DialogInterface;

import com.renvonix.multitracker.file.FileUtils;

import java.io.File;

final class DeleteMixListener implements DialogInterface.OnClickListener {
    final SavedMixesDialog dialog;
    final File mix;

    DeleteMixListener(SavedMixesDialog dialog, File mix) {
        this.dialog = dialog;
        this.mix = mix;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SavedMixesDialog dialog = this.dialog;
        File mix = this.mix;
        FileUtils.deleteFile(mix);
        // Removing the entry from the adapter, rather than reading the folder again, keeps the
        // rows already shown; the next line redraws the list without this one.
        dialog.adapter.remove(mix);
        dialog.adapter.notifyDataSetChanged();
        dialogInterface.cancel();
    }
}
