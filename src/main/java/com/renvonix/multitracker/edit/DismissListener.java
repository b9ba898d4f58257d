/*
 * Button handler that only closes the dialog it belongs to.
 */
package com.renvonix.multitracker.edit;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    final EditSession session;

    DismissListener(EditSession session2) {
        this.session = session2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
