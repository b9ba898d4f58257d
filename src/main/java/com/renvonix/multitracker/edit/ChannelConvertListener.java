/*
 * Shows a progress message for the channel change the user confirmed and starts the conversion on
 * a background thread.
 */
package com.renvonix.multitracker.edit;

import android.content.DialogInterface;

import com.renvonix.multitracker.R;

final class ChannelConvertListener implements DialogInterface.OnClickListener {
    final EditSession session;

    ChannelConvertListener(EditSession session2) {
        this.session = session2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int value) {
        EditSession editSession = this.session;
        // The flag is true when the track currently reports exactly one channel. It picks the
        // progress text and is handed unchanged to the conversion thread.
        boolean convertToMono = editSession.track.getChannels() == 1;
        if (convertToMono) {
            editSession.showProgress(editSession.activity.getString(R.string.progress_convert_tomono));
        } else {
            editSession.showProgress(editSession.activity.getString(R.string.progress_convert_tostereo));
        }
        new ChannelConvertThread(editSession, convertToMono).start();
    }
}
