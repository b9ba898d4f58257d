/*
 * Shows the start-up choice over the main activity: start a new session through the save dialog,
 * keep the most recent session (whose folder name appears on its button), or open the session
 * archive. Each button, and a back-press cancel, calls activity.clearStartSessionDialog(). In
 * landscape, on phone layouts or when the screen is at least 340 dp high, all three buttons get a
 * fixed top margin and height.
 */
package com.renvonix.multitracker.dialog3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.MultiTrackerActivity;

public final class StartSessionDialog extends Dialog {

    private MultiTrackerActivity activity;

    public StartSessionDialog(Context context, MultiTrackerActivity activity) {
        super(context, R.style.dialog);
        this.activity = activity;

        // The session is read only to put its folder name on the recent-session button.
        Session session = activity.audioEngine.recorder;

        setContentView(R.layout.dialog_startsession);

        findViewById(R.id.versionlayout).setBackgroundColor((ContextCompat.getColor(getContext(), R.color.black)));
        findViewById(R.id.versioncompany).setBackgroundColor((ContextCompat.getColor(getContext(), R.color.black)));
        findViewById(R.id.company).setBackgroundColor((ContextCompat.getColor(getContext(), R.color.black)));

        Button button = (Button) findViewById(R.id.newbutton);

        // density converts dp to pixels: a 10 dp margin at density 2.0 becomes 20 px.
        float density = getContext().getResources().getDisplayMetrics().density;
        int heightPixels = getContext().getResources().getDisplayMetrics().heightPixels;

        boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Counts as a phone when the screen integer resource matches neither the default value nor
        // the landscape value.
        boolean isPhone = getContext().getResources().getInteger(R.integer.screen) != getContext().getResources().getInteger(R.integer.screen_default) && getContext().getResources().getInteger(R.integer.screen) != getContext().getResources().getInteger(R.integer.screen_landscape);

        // heightPixels / density is the screen height in dp. Example: 1080 px at density 3.0 gives
        // 360 dp, which is at least 340, so the fix applies in landscape even without isPhone. 720
        // px at density 2.75 gives about 262 dp and needs isPhone.
        boolean isApplyFix = isLandscape && (isPhone || heightPixels / density >= 340f);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();

        if (isApplyFix) {
            // fixed margin and height in landscape
            params.topMargin = (int) (10 * density);
            // The int cast truncates: 68 dp at density 2.75 is 187 px.
            params.height = (int) (68 * density);
        }

        button.setBackgroundResource(R.drawable.btn_menubasic);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The activity is notified before the save dialog is shown, and this dialog is
                // dismissed afterwards.
                activity.clearStartSessionDialog();
                Dialogs.showSaveProjectDialog(activity);
                dismiss();
            }
        });

        button = (Button) findViewById(R.id.latestbutton);

        params = (LinearLayout.LayoutParams) button.getLayoutParams();
        if (isApplyFix) {
            // fixed margin and height in landscape
            params.topMargin = (int) (10 * density);
            params.height = (int) (68 * density);
        }

        // The label puts the folder name on its own line between dashes: the folder "Demo" shows
        // the recent text, a line break and "-Demo-".
        String label = getContext().getResources().getString(R.string.dialog_startsession_recent) + "\n";
        label += "-";
        label += session.folderName;
        label += "-";

        button.setText(label);
        button.setBackgroundResource(R.drawable.btn_menubasic);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The most recent session is already the recorder's session, so this button only
                // notifies the activity and closes.
                activity.clearStartSessionDialog();
                dismiss();
            }
        });

        button = (Button) findViewById(R.id.archivebutton);

        params = (LinearLayout.LayoutParams) button.getLayoutParams();
        if (isApplyFix) {
            // fixed margin and height in landscape
            params.topMargin = (int) (10 * density);
            params.height = (int) (68 * density);
        }

        button.setBackgroundResource(R.drawable.btn_menubasic);

        button.setBackgroundResource(R.drawable.btn_menubasic);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                activity.clearStartSessionDialog();
                activity.openSessions();
                dismiss();
            }
        });

        // dismiss() does not trigger this listener; it covers the back-press cancel, so the
        // activity is notified on every way out of the dialog.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                activity.clearStartSessionDialog();
            }
        });
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.0F;
            window.setAttributes(layoutParams);
        }
    }
}
