package com.renvonix.multitracker.dialog3;

import com.renvonix.multitracker.dialog2.OptionDialog;

/**
 * Result listener that dismisses the owning
 * {@link OptionDialog} when a result arrives.
 */
public final class DialogDismisser implements OptionDialog.ResultListener {
    final OptionDialog dialog;

    public DialogDismisser(OptionDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Any result dismisses the dialog; resultCode and selectedOptionId are ignored.
     */
    @Override
    public void onResult(int resultCode, int selectedOptionId) {
        dialog.dismiss();
    }
}
