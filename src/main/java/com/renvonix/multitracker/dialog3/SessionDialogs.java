/*
 * Builds the alert dialogs shown when a session fails to load or its settings can't be recreated,
 * and attaches a diagnostic text that the user can send by mail. describeSessionState and
 * describeStorage append session paths, device data and storage sizes to a log string, and
 * sendSupportEmail hands that text to a mail app. showSessionLoadError derives a message from each
 * SessionInfo and, when track files remain, offers to write default settings and reload the
 * session through SessionCreator. If that reset fails, showSettingsCreationFailed leads back to
 * the load error dialog, while showSettingsCreationFailedWithLog ends with a mailable report.
 */
package com.renvonix.multitracker.dialog3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.StatFs;
import android.text.format.Formatter;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.file.FileUtils;
import com.renvonix.multitracker.main.AppSettings;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.metronome.Metronome;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.secondscreen.LiveMixController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog helpers for the session-load flow: error reports, mail-support
 * prompts, settings-recreation and storage/session diagnostics.
 */
public final class SessionDialogs {

    // -------- diagnostic report packaging ---------------------------------

    /**
     * Generic "something failed" report: builds a diagnostic message
     * body and shows it to the user with the "send as mail" button.
     */
    public static void reportSessionError(String title, String message,
                                          String sessionInfo, Session session,
                                          Context context) {
        // The caller's sessionInfo text is the prefix, and session state and then storage figures
        // are appended to it; this body only goes into the mail, never into the dialog message.
        String body = describeSessionState(sessionInfo, session) + describeStorage(context);
        showErrorDialog(title, message, body, context);
    }

    /**
     * Same as {@link #reportSessionError}.
     */
    public static void reportSessionErrorDetails(String title, String message,
                                                 String sessionInfo, Session session,
                                                 Context context) {
        String body = describeSessionState(sessionInfo, session) + describeStorage(context);
        showErrorDialog(title, message, body, context);
    }

    /** Shared helper for the "error + mail" dialog used above. */
    private static void showErrorDialog(String title, String message,
                                        final String body, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The mail button closes the dialog before starting the mail intent, and uses the dialog
        // title as subject and the diagnostic body as text.
        builder.setPositiveButton(R.string.sendasmailbutton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendSupportEmail(context, title, body);
                    }
                });
        // DismissListener only closes the dialog.
        builder.setNegativeButton(R.string.dismissbutton, new DismissListener());
        builder.show();
    }

    // -------- initial / session load failures -----------------------------

    /**
     * Dialog for when the initial session failed to load.
     *
     *  - session:  the currently loaded (possibly broken) session
     *  - controller:     provides the context for the dialog and the mail
     *  - sessions: one entry per attempted session folder (for diagnostics)
     */
    public static void showInitialSessionError(Session session, LiveMixController controller,
                                               ArrayList<SessionInfo> sessions) {
        String log = "Error loading initial session";
        // The controller must be non-null even when no sessions are passed, because its context is
        // read before the empty check.
        final Context context = controller.getContext();

        // With no session entries no dialog is shown, so the user gets no notice from this method.
        if (sessions == null || sessions.size() <= 0) {
            return;
        }

        // Each attempted session folder adds its own description under a heading, so the mail
        // lists all of them.
        for (SessionInfo sessionInfo : sessions) {
            log += "\n" + "Session data:" + "\n";
            log += sessionInfo.describe();
        }

        // describeSessionState returns the log extended with session and device data; if an
        // exception occurs it keeps what was appended up to that point.
        log = describeSessionState(log, session);
        log += describeStorage(context);

        // A final copy is needed so the anonymous click listener can capture the finished log.
        final String log2 = log;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Session failed to load");
        builder.setMessage("Could not load previous session. A new, empty session has been created instead.");
        builder.setPositiveButton(R.string.sendasmailbutton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendSupportEmail(context, "Initial session loading failed", log2);
                    }
                });
        builder.setNegativeButton(R.string.dismissbutton, new DismissListener());
        builder.show();
    }

    /**
     * Session load failed dialog. Offers to reset the session settings
     * when the track files are still present.
     */
    public static void showSessionLoadError(final Session session,
                                            final SessionCreator creator,
                                            final AudioEngine engine,
                                            final LiveMixController controller,
                                            final ArrayList<SessionInfo> sessions) {
        String log = "Error loading session.\n";
        final Context context = controller.getContext();
        boolean showDeleteButton = false;
        String errorMessage = "";

        if (sessions == null || sessions.size() <= 0) {
            return;
        }

        // errorMessage is cleared for each session that did not load, so the dialog shows only the
        // last failed entry's text, while showDeleteButton stays set once any entry qualifies. If
        // every entry loaded, the message stays empty.
        for (SessionInfo sessionInfo : sessions) {
            log += "Session data:" + "\n";
            log += sessionInfo.describe() + "\n";

            if (!sessionInfo.loaded) {
                errorMessage = "";

                // Checks run from the outside in: missing folder, empty folder, missing settings
                // file, settings not loaded, then corrupt settings. Reset is offered only in the
                // three settings branches, and only when track files exist.
                if (!sessionInfo.folderExists) {
                    errorMessage += "Could not access the session folder.";
                } else if (!sessionInfo.folderHasFiles) {
                    errorMessage += "Session folder is empty.";
                } else {
                    if (!sessionInfo.propertiesExist) {
                        errorMessage += "The session settings can't be found.";
                        if (!sessionInfo.tracksExist) {
                            errorMessage += "\nCan't find track files.";
                        } else {
                            errorMessage += "\nYou can try to reset them:"
                                    + " this will revert the session settings to default values"
                                    + " (samplerate, panners,loops,fx etc.).";
                            showDeleteButton = true;
                        }
                    } else if (!sessionInfo.settingsLoaded) {
                        errorMessage += "Can't create the track settings.";
                        if (!sessionInfo.tracksExist) {
                            errorMessage += "\nCan't find track files.";
                        } else {
                            errorMessage += "\nYou can try to reset them:"
                                    + " this will revert the session settings to default values"
                                    + " (samplerate, panners,loops,fx etc.).";
                            showDeleteButton = true;
                        }
                    } else if (sessionInfo.settingsCount >= 5 && sessionInfo.settingsError == null) {
                        if (!sessionInfo.tracksExist) {
                            errorMessage += "\nCan't find track files.";
                        }
                    } else {
                        errorMessage += "The session settings are corrupt.";
                        if (!sessionInfo.tracksExist) {
                            errorMessage += "\nCan't find track files.";
                        } else {
                            errorMessage += "\nYou can try to reset them:"
                                    + " this will revert the session settings to default values"
                                    + " (samplerate, panners,loops,fx etc.).";
                            showDeleteButton = true;
                        }
                    }
                }
            }

            log += "\n";
        }

        log = describeSessionState(log, session);
        log += describeStorage(context);

        final String log3 = log;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Session failed to load");
        builder.setMessage(errorMessage);
        builder.setPositiveButton(R.string.sendasmailbutton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sendSupportEmail(context, "Session loading failed", log3);
                    }
                });

        // The reset button exists only when some failed session still has track files.
        if (showDeleteButton) {
            builder.setNeutralButton(R.string.recreatesettingsbutton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SessionCreator creator2 = creator;
                            Session session2 = session;
                            ArrayList<SessionInfo> sessions2 = sessions;
                            AudioEngine engine2 = engine;
                            LiveMixController controller2 = controller;
                            // Acts on the first session that failed to load and still has tracks;
                            // every path inside returns, so later entries are not touched on this
                            // click.
                            if (sessions2 != null) {
                                for (SessionInfo sessionInfo2 : sessions2) {
                                    if (!sessionInfo2.loaded && sessionInfo2.tracksExist) {
                                        // The default settings file goes into the session folder
                                        // as properties.txt, and its path is recorded on the
                                        // SessionInfo so the diagnostic log shows it.
                                        File folder = FileUtils.toFile(
                                                sessionInfo2.folderPath + "/properties.txt");
                                        sessionInfo2.newSettingsPath = folder.getPath();
                                        // An existing file is not recreated; only a missing one is
                                        // created before the default text is written into it.
                                        if (!folder.exists()) {
                                            try {
                                                folder.createNewFile();
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                                sessionInfo2.statusFlag = false;
                                                // Passes creator2.sessions rather than the captured
                                                // list, so dismissing the failure dialog reopens the
                                                // load error with the creator's entries.
                                                showSettingsCreationFailed(session2, creator2, engine2,
                                                        controller2, creator2.sessions);
                                                return;
                                            }
                                        }
                                        sessionInfo2.statusFlag = true;

                                        // default session settings
                                        String propertiesText = "";
                                        // Builds five lines, each ended by CRLF. The first is P
                                        // followed by the default sample rate, three zeros, 120
                                        // and the metronome count, joined by FileUtils.separator;
                                        // then come four A lines. Five lines is what the reload
                                        // check below requires.
                                        propertiesText += "P";
                                        propertiesText += FileUtils.separator;
                                        propertiesText += MultiTrackerActivity.defaultSampleRate;
                                        propertiesText += FileUtils.separator + "0";
                                        propertiesText += FileUtils.separator + "0";
                                        propertiesText += FileUtils.separator + "0";
                                        propertiesText += FileUtils.separator + "120";
                                        propertiesText += FileUtils.separator + Metronome.count;
                                        propertiesText += "\r\n";
                                        propertiesText += "A" + "\r\n";
                                        propertiesText += "A" + "\r\n";
                                        propertiesText += "A" + "\r\n";
                                        propertiesText += "A" + "\r\n";

                                        try {
                                            FileUtils.writeStringToFile(propertiesText, folder);
                                            sessionInfo2.newSettingsCreated = true;
                                        } catch (Exception ex2) {
                                            ex2.printStackTrace();
                                            sessionInfo2.newSettingsCreated = false;
                                            showSettingsCreationFailed(session2, creator2, engine2,
                                                    controller2, creator2.sessions);
                                            return;
                                        }

                                        String folderPath = sessionInfo2.folderPath;
                                        // existingDir may return null. The folder name then
                                        // becomes the text "null", and checkSessionFolder receives
                                        // a null folder.
                                        File newFolder = FileUtils.existingDir(folderPath);
                                        String folderName = (newFolder != null) ? newFolder.getName() : "null";

                                        boolean criticalError = false;
                                        ArrayList<String> lines = null;

                                        // The reload succeeds only if the folder check passes, a
                                        // settings file is found and it has at least five lines;
                                        // any other case sets criticalError.
                                        if (SessionCreator.checkSessionFolder(newFolder, folderPath, sessionInfo2)) {
                                            File createdFile = SessionCreator.findSettingsFile(newFolder, sessionInfo2);
                                            if (createdFile != null) {
                                                lines = FileUtils.readLines(createdFile);
                                                if (lines.size() >= 5) {
                                                    // loaded OK
                                                } else {
                                                    criticalError = true;
                                                }
                                            } else {
                                                criticalError = true;
                                            }
                                        } else {
                                            criticalError = true;
                                        }

                                        // The outcome is stored on the SessionInfo, so later
                                        // diagnostic logs can show the reload attempt.
                                        sessionInfo2.reloadAttempted = true;
                                        sessionInfo2.reloadSuccess = !criticalError;

                                        if (!criticalError) {
                                            // On success the freshly read lines go to
                                            // SessionCreator, which builds the session in place of
                                            // the broken one.
                                            creator2.onSessionCreated(folderName, lines, engine2,
                                                    controller2, session2);
                                            return;
                                        }
                                        // On failure the user gets the report dialog with a mail
                                        // option instead of returning to the load error.
                                        showSettingsCreationFailedWithLog(session2, controller2, creator2.sessions);
                                        return;
                                    }
                                }
                            }
                        }
                    });
        }

        builder.setNegativeButton(R.string.dismissbutton, new DismissListener());
        builder.show();
    }

    // -------- diagnostic helpers ------------------------------------------

    private static String describeSessionState(String log, Session session) {
        try {
            // The log is extended step by step, so an exception such as a null session returns
            // whatever was added before it.
            File sessionRoot = FileUtils.toFile(session.rootPath + "/" + session.folderName);
            log += "\n" + "Current session folder: " + sessionRoot.getAbsolutePath()
                    + " exists:" + sessionRoot.exists()
                    + " isDirectory:" + sessionRoot.isDirectory();

            File propertiesFile = FileUtils.toFile(session.getPropertiesPath());
            log += "\n" + "current properties file: " + propertiesFile.getAbsolutePath()
                    + " exists:" + propertiesFile.exists();

            String model = android.os.Build.MODEL;

            log += "\n" + "External storage state:" + android.os.Environment.getExternalStorageState();
            log += "\n" + "Emulated:" + android.os.Environment.isExternalStorageEmulated();
            log += "\n" + "device:" + model + " version:4680"
                    + " sdk:" + android.os.Build.VERSION.SDK_INT;
            return log;
        } catch (Exception e) {
            e.printStackTrace();
            return log;
        }
    }

    private static String describeStorage(Context context) {
        String log = "";
        File topLevel;

        try {
            String rootPath = AppSettings.getStorageRoot();
            // If the configured storage root is missing, the free-space check runs on that same
            // path; otherwise it measures the external storage directory rather than the root.
            File rootDir = new File(rootPath);
            if (!rootDir.exists()) {
                log += "\n" + "not accessible for memcheck: path:" + rootDir;
                topLevel = rootDir;
            } else {
                topLevel = android.os.Environment.getExternalStorageDirectory();
            }

            log += "\n" + "memcheck: path:" + topLevel;

            StatFs stat = new StatFs(topLevel.getPath());
            long availableBlocks;
            long blockSize;
            long blockCount;

            // The long getters exist from API 18; older devices use the int getters, whose values
            // are widened to long.
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                availableBlocks = stat.getAvailableBlocksLong();
                blockSize = stat.getBlockSizeLong();
                blockCount = stat.getBlockCountLong();
            } else {
                availableBlocks = stat.getAvailableBlocks();
                blockSize = stat.getBlockSize();
                blockCount = stat.getBlockCount();
            }

            // Sizes are block size times block count. For example, 4096-byte blocks with 1,000,000
            // available give 4,096,000,000 bytes free.
            long available = blockSize * availableBlocks;
            long total = blockSize * blockCount;

            String totalFmt = formatBytes(context, total);
            String avail = formatBytes(context, available);
            log += "\n" + "total:" + totalFmt + " free:" + avail;
            return log;
        } catch (Exception e) {
            e.printStackTrace();
            // The partial log is returned with the exception message appended, so the report still
            // shows which path was checked.
            return log + "/n" + e.getMessage();
        }
    }

    private static String formatBytes(Context context, long bytes) {
        // Zero or negative sizes print as "0" instead of going through the formatter.
        if (bytes <= 0) {
            return "0";
        }
        return Formatter.formatShortFileSize(context, bytes);
    }

    /** Launches a support-mail intent, preferring a Gmail client. */
    public static void sendSupportEmail(Context context, String subject, String text) {
        // ACTION_SEND with a text/plain type lets any app that handles plain-text sends receive
        // the report, with the recipient, subject and body as extras.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        emailIntent.setType("text/plain");

        // Among the activities that can handle the intent, the last one whose package or activity
        // name passes the test becomes the explicit target.
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(emailIntent, 0);
        ResolveInfo best = null;
        for (ResolveInfo info : matches) {
            if (info.activityInfo.packageName.endsWith(".gm")
                    || info.activityInfo.name.toLowerCase(Locale.US).contains("gmail")) {
                best = info;
            }
        }
        // Without a match the intent stays implicit and the system picks the handler.
        if (best != null) {
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        }
        // startActivity throws ActivityNotFoundException when no installed app handles the intent.
        context.startActivity(emailIntent);
    }

    // -------- settings recreation helpers ------------------------------------

    /**
     * Settings recreation failed. Dismissing this dialog shows the
     * session load error dialog again.
     */
    public static void showSettingsCreationFailed(final Session session,
                                                  final SessionCreator creator,
                                                  final AudioEngine engine,
                                                  final LiveMixController controller,
                                                  final ArrayList<SessionInfo> sessions) {
        // Title and message use the same string resource. The only button leads back to the load
        // error dialog for the sessions passed in, so the user can try the reset again or mail the
        // log.
        AlertDialog.Builder builder = new AlertDialog.Builder(controller.getContext());
        builder.setTitle(R.string.creating_settings_failed);
        builder.setMessage(R.string.creating_settings_failed);
        builder.setNegativeButton(R.string.dismissbutton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showSessionLoadError(session, creator, engine, controller, sessions);
                    }
                });
        builder.show();
    }

    /**
     * Second failure path. Builds the "show error + mail" dialog
     * with a diagnostic body that collects the full session state,
     * the storage info and the per-session metadata.
     */
    public static void showSettingsCreationFailedWithLog(final Session session,
                                                         final LiveMixController controller,
                                                         ArrayList<SessionInfo> sessions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(controller.getContext());
        builder.setTitle(R.string.creating_settings_failed);
        builder.setMessage(R.string.creating_settings_failed_msg);
        // The positive button here only closes the dialog; the mail option is added below as the
        // neutral button.
        builder.setPositiveButton(R.string.dismissbutton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // The report lists each session's description, then session state and storage figures; an
        // exception stops the build and keeps what was gathered so far.
        String LOG = "";
        try {
            if (sessions != null) {
                for (SessionInfo sessionInfo : sessions) {
                    LOG += "Session data:" + "\n";
                    LOG = LOG + sessionInfo.describe();
                }
            }
            LOG = describeSessionState(LOG, session);
            LOG = LOG + describeStorage(controller.getContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The mail button is added only when some report text was gathered; an empty log leaves
        // the dialog with just the close button.
        if (LOG.length() > 1) {
            final String log2 = LOG;
            builder.setNeutralButton(R.string.sendasmailbutton,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            sendSupportEmail(controller.getContext(),
                                    "Session loading failed", log2);
                        }
                    });
        }
        builder.show();
    }

}
