/*
 * Click listener that closes the dialog it belongs to; SessionDialogs uses it for the plain
 * dismiss buttons.
 */
package com.renvonix.multitracker.dialog3;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    DismissListener() {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
