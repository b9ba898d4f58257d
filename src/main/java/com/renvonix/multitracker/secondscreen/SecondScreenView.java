/*
 * Builds the grid of action buttons for the recorder's second screen and routes their clicks to
 * the activity. The constructor stores the activity, its context and an optional root view, then
 * has a ScreenLayout size and place fifteen buttons from the left, right and bottom id groups,
 * picking the live-export groups when the hasLiveExport resource is true. Each button gets a
 * ButtonClickListener holding its ButtonId; on click the listener does nothing while the audio
 * engine is finishing, otherwise asks the engine to stop (except for lyrics) and opens the
 * matching dialog or activity screen.
 */
package com.renvonix.multitracker.secondscreen;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.Dialogs;
import com.renvonix.multitracker.MultiTrackerActivity;
import com.renvonix.multitracker.main.ViewUtils;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.ui.ScreenMetrics;

public final class SecondScreenView {
    /**
     * Ids for the single centered row placed between the two blocks of paired rows; buildLayout
     * reads it at index 0 only.
     */
    public int[] alignButtons = {ButtonId.mediaFolderButton};
    /**
     * Its length (15) sizes the listener array when live export is off, matching the 8 + 1 + 6
     * buttons placed, one listener slot each.
     */
    public int[] defaultButtons = {ButtonId.newButton, ButtonId.openButton, ButtonId.saveButton, ButtonId.sampleRateButton, ButtonId.bounceButton, ButtonId.createWavButton, ButtonId.alignButton, ButtonId.lyricsButton, ButtonId.mediaFolderButton, ButtonId.settingsButton, ButtonId.micButton, ButtonId.syncButton, ButtonId.infoButton, ButtonId.faqButton, ButtonId.aboutButton};
    /**
     * Its length (15) sizes the listener array instead when the hasLiveExport resource is true.
     */
    public int[] liveButtons = {ButtonId.openButton, ButtonId.saveButton, ButtonId.sampleRateButton, ButtonId.lyricsButton, ButtonId.bounceButton, ButtonId.createWavButton, ButtonId.liveExportButton, ButtonId.alignButton, ButtonId.mediaFolderButton, ButtonId.settingsButton, ButtonId.micButton, ButtonId.syncButton, ButtonId.infoButton, ButtonId.faqButton, ButtonId.aboutButton};
    MultiTrackerActivity activity;
    /**
     * Layout builder kept on the instance so TitleUpdater can reach its title view.
     */
    ScreenLayout builder;
    Context context;
    /**
     * Root container; when null, buildLayout creates a RelativeLayout, otherwise the given view is
     * emptied and reused, and the later casts require it to be a RelativeLayout.
     */
    View rootView;
    /**
     * Left column of the paired rows, read with leftIndex 0 to 6, so a left group needs at least
     * seven ids; rows 0–3 take entries 0–3 and the last three rows take entries 4–6.
     */
    public int[] leftGroup = {ButtonId.newButton, ButtonId.openButton, ButtonId.saveButton, ButtonId.sampleRateButton, ButtonId.settingsButton, ButtonId.micButton, ButtonId.syncButton};
    public int[] leftGroupAlt = {ButtonId.openButton, ButtonId.saveButton, ButtonId.sampleRateButton, ButtonId.lyricsButton, ButtonId.settingsButton, ButtonId.micButton, ButtonId.syncButton};
    /**
     * Left column used in place of leftGroup when live export is enabled.
     */
    public int[] leftGroupLive = {ButtonId.newButton, ButtonId.openButton, ButtonId.sampleRateButton, ButtonId.lyricsButton, ButtonId.settingsButton, ButtonId.micButton, ButtonId.syncButton};
    /**
     * Right column, read with rightIndex 0 to 6 in step with the left one: by default row 0 puts
     * new beside bounce and row 3 puts sampleRate beside lyrics.
     */
    public int[] rightGroup = {ButtonId.bounceButton, ButtonId.createWavButton, ButtonId.alignButton, ButtonId.lyricsButton, ButtonId.infoButton, ButtonId.faqButton, ButtonId.aboutButton};
    /**
     * Right column for live export; liveExportButton sits at index 2, so it shares a row with
     * sampleRateButton from leftGroupLive.
     */
    public int[] rightGroupLive = {ButtonId.bounceButton, ButtonId.createWavButton, ButtonId.liveExportButton, ButtonId.alignButton, ButtonId.infoButton, ButtonId.faqButton, ButtonId.aboutButton};

    /**
     * Click handler bound to one ButtonId; each placed button gets its own instance, stored in the
     * layout's listener array.
     */
    final class ButtonClickListener implements View.OnClickListener {
        int buttonId;

        ButtonClickListener(int buttonId2) {
            this.buttonId = buttonId2;
        }

        @Override
        public final void onClick(View view) {
            SecondScreenView secondScreenView = SecondScreenView.this;
            int id = this.buttonId;
            // While the engine is finishing a recording, every click is ignored.
            if (!secondScreenView.activity.audioEngine.finishing) {
                if (id == ButtonId.faqButton || id == ButtonId.infoButton) {
                    secondScreenView.activity.audioEngine.requestStop();
                }
                // Every action except lyrics calls requestStop before running, so the lyrics
                // dialog opens without a stop request.
                if (id != ButtonId.lyricsButton) {
                    secondScreenView.activity.audioEngine.requestStop();
                }
                // An id with no case here falls through, and the click has no effect beyond the
                // stop request.
                switch (id) {
                    case ButtonId.newButton :
                        Dialogs.showSaveProjectDialog(secondScreenView.activity);
                        return;
                    case ButtonId.openButton :
                        secondScreenView.activity.openSessions();
                        return;
                    case ButtonId.saveButton :
                        Dialogs.showCopySessionDialog(secondScreenView.activity);
                        return;
                    case ButtonId.sampleRateButton :
                        Dialogs.showSampleRateDialog(secondScreenView.activity);
                        return;
                    case ButtonId.bounceButton :
                        Dialogs.showSelectTracksDialog(secondScreenView.activity);
                        return;
                    case ButtonId.createWavButton :
                        secondScreenView.activity.openExport(-2);
                        return;
                    case ButtonId.alignButton :
                        secondScreenView.activity.startAlignment();
                        return;
                    case ButtonId.settingsButton :
                        secondScreenView.activity.openSettings();
                        return;
                    case ButtonId.micButton :
                        secondScreenView.activity.openInputLevel();
                        return;
                    case ButtonId.syncButton :
                        secondScreenView.activity.runSyncTest();
                        return;
                    case ButtonId.lyricsButton :
                        Dialogs.showLyricsDialog(secondScreenView.activity);
                        return;
                    case ButtonId.mediaFolderButton :
                        secondScreenView.activity.openMediaFolder();
                        return;
                    case ButtonId.liveExportButton :
                        secondScreenView.activity.openLiveExport();
                        return;
                    case ButtonId.infoButton :
                        secondScreenView.activity.openChangelog();
                        return;
                    case ButtonId.faqButton :
                        secondScreenView.activity.openInfoActivity();
                        return;
                    case ButtonId.aboutButton :
                        Dialogs.showInfoDialog(secondScreenView.activity);
                        return;
                }
            }
        }
    }

    /**
     * Builds the view tree into the root view and owns the listeners and the shared text size the
     * buttons use.
     */
    final class ScreenLayout {
        /**
         * One listener per placed button, indexed by slot 0–14 in placement order.
         */
        private ButtonClickListener[] buttonListeners;
        /**
         * Text size in dip applied to every button; set once per buildLayout before any button is
         * added.
         */
        private float buttonTextSize;
        private ScreenMetrics metrics;
        /**
         * Title target that buildLayout and TitleUpdater write to only when it is non-null.
         */
        TextView titleView;

        public ScreenLayout(ScreenMetrics screenMetrics) {
            this.metrics = screenMetrics;
        }

        /**
         * Clears or creates the root, adds a vertically centered column of button rows and a 4dp
         * line along the right edge; calling it again replaces all earlier children.
         */
        final void buildLayout(AudioEngine audioEngine) {
            // The title is refreshed only when both a root and a title view already exist.
            if (!(SecondScreenView.this.rootView == null || this.titleView == null)) {
                this.titleView.setText(new StringBuilder().append(SecondScreenView.this.context.getResources().getString(R.string.projecttitle)).append(" : ").append(audioEngine.recorder.folderName).toString());
            }
            if (SecondScreenView.this.rootView == null) {
                SecondScreenView.this.rootView = new RelativeLayout(SecondScreenView.this.context);
            } else {
                ((ViewGroup) SecondScreenView.this.rootView).removeAllViews();
            }
            LinearLayout linearLayout = new LinearLayout(SecondScreenView.this.context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            // Holds the usable height: screen height minus the sum of the bottom and top insets.
            int bottomInset = (int) (this.metrics.screenHeight - (this.metrics.bottomInset + this.metrics.topInset));
            int width = this.metrics.contentWidth;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
            // On sw600 and sw720 portrait screens both the height and width budgets shrink to 90%,
            // e.g. a width of 1200 becomes 1080.
            if (this.metrics.screenType == this.metrics.screenSw720Port || this.metrics.screenType == this.metrics.screenSw600Port) {
                bottomInset = (int) (((float) bottomInset) * 0.9f);
                width = (int) (((float) width) * 0.9f);
            }
            // The button column is centered vertically in the root.
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            ((RelativeLayout) SecondScreenView.this.rootView).addView(linearLayout, layoutParams);
            SecondScreenView.this.rootView.setBackgroundResource(R.drawable.trackgradient);
            ImageView imageView = new ImageView(SecondScreenView.this.context);
            imageView.setBackgroundResource(R.drawable.veticalline_right);
            // Divider 4dp wide and as tall as the root, pinned to the right edge.
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams((int) (this.metrics.density * 4.0f), -1);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((RelativeLayout) SecondScreenView.this.rootView).addView(imageView, layoutParams2);
            LinearLayout linearLayout2 = new LinearLayout(SecondScreenView.this.context);
            linearLayout2.setOrientation(LinearLayout.VERTICAL);
            // Holds the first four paired rows; the single row and the last three rows go into
            // later containers, which keeps that order on screen.
            linearLayout.addView(linearLayout2, -1, -2);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
            // Every row is centered across the screen.
            layoutParams3.gravity = Gravity.CENTER_HORIZONTAL;
            // Sized for the default set; replaced below when live export is on.
            this.buttonListeners = new ButtonClickListener[SecondScreenView.this.defaultButtons.length];
            // Two buttons plus their side margins take 2 × (w/3 + 2 × w/18) = 8/9 of the width;
            // for a width of 1080 the buttons are 360, the margins 60 and the row 960.
            int buttonWidth = width / 3;
            int horizontalMargin = buttonWidth / 6;
            // Each button gets a fourteenth of the usable height, or of the full screen height in
            // landscape; e.g. 1820 px gives 130 px buttons with 32 px top and bottom margins.
            int buttonHeight = bottomInset / 14;
            if (this.metrics.landscape) {
                buttonHeight = this.metrics.screenHeight / 14;
            }
            int verticalMargin = buttonHeight / 4;
            // The longest label decides the text size used for every button.
            String string = SecondScreenView.this.context.getString(R.string.secondscreen_createwavmp3);
            // This button is never added to the layout; it only serves as the measuring input for
            // the text size fit.
            Button button = new Button(SecondScreenView.this.context);
            button.setPadding(0, 0, 0, 0);
            button.setWidth(buttonWidth);
            button.setHeight(buttonHeight);
            // 5dp of padding is taken from each side of the width given to the fit.
            int padding = (int) (this.metrics.density * 5.0f);
            int[] leftButtons = SecondScreenView.this.leftGroup;
            int[] rightButtons = SecondScreenView.this.rightGroup;
            int[] bottomButtons = SecondScreenView.this.alignButtons;
            if (SecondScreenView.this.context.getResources().getBoolean(R.bool.hasLiveExport)) {
                rightButtons = SecondScreenView.this.rightGroupLive;
                leftButtons = SecondScreenView.this.leftGroupLive;
                this.buttonListeners = new ButtonClickListener[SecondScreenView.this.liveButtons.length];
            }
            // Must run before the rows are built, since addButton reads buttonTextSize; the fit
            // starts from 15 and is bounded by the button height and by the width minus 10dp.
            this.buttonTextSize = ViewUtils.fitTextSize(string, button, 15.0f, buttonHeight, buttonWidth - (padding * 2));
            // Four rows of left/right button pairs, then a single centered row, then three more pairs.
            int listenerIndex = 0;
            int leftIndex = 0;
            int rightIndex = 0;
            // Slots 0–7 are filled here, two per row, with the left button on the even slot.
            while (rightIndex < 4) {
                LinearLayout linearLayout3 = new LinearLayout(SecondScreenView.this.context);
                linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout2.addView(linearLayout3, layoutParams3);
                int leftSlot = listenerIndex;
                addButton(SecondScreenView.this.context, leftButtons, this.buttonListeners, leftIndex, leftSlot, linearLayout3, buttonWidth, buttonHeight, horizontalMargin, verticalMargin);
                leftIndex++;
                int rightSlot = leftSlot + 1;
                addButton(SecondScreenView.this.context, rightButtons, this.buttonListeners, rightIndex, rightSlot, linearLayout3, buttonWidth, buttonHeight, horizontalMargin, verticalMargin);
                listenerIndex = rightSlot + 1;
                rightIndex++;
            }
            LinearLayout linearLayout4 = new LinearLayout(SecondScreenView.this.context);
            linearLayout4.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.addView(linearLayout4, layoutParams3);
            // The centered row takes slot 8 and the first bottom group id.
            addButton(SecondScreenView.this.context, bottomButtons, this.buttonListeners, 0, listenerIndex, linearLayout4, buttonWidth, buttonHeight, horizontalMargin, verticalMargin);
            int nextSlot = listenerIndex + 1;
            LinearLayout linearLayout5 = new LinearLayout(SecondScreenView.this.context);
            linearLayout5.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(linearLayout5, -1, -2);
            int slot = nextSlot;
            // Continues leftIndex and rightIndex from 4 and fills slots 9–14, ending exactly at
            // the end of the 15-entry listener array.
            for (int row = 0; row < 3; row++) {
                LinearLayout linearLayout6 = new LinearLayout(SecondScreenView.this.context);
                linearLayout6.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout5.addView(linearLayout6, layoutParams3);
                addButton(SecondScreenView.this.context, leftButtons, this.buttonListeners, leftIndex, slot, linearLayout6, buttonWidth, buttonHeight, horizontalMargin, verticalMargin);
                int secondSlot = slot + 1;
                addButton(SecondScreenView.this.context, rightButtons, this.buttonListeners, rightIndex, secondSlot, linearLayout6, buttonWidth, buttonHeight, horizontalMargin, verticalMargin);
                leftIndex++;
                int followingSlot = secondSlot + 1;
                rightIndex++;
                slot = followingSlot;
            }
            new LinearLayout(SecondScreenView.this.context).setOrientation(LinearLayout.VERTICAL);
        }

        /**
         * Creates one button for buttonIds[index], registers its listener at
         * listeners[listenerIndex], labels it from the id and adds it to the row with a fixed size
         * and margins; both indexes must be in range or an ArrayIndexOutOfBoundsException is
         * thrown.
         */
        private void addButton(Context context, int[] buttonIds, ButtonClickListener[] listeners, int index, int listenerIndex, LinearLayout row, int width, int height, int horizontalMargin, int verticalMargin) {
            Button button = new Button(context);
            listeners[listenerIndex] = new ButtonClickListener(buttonIds[index]);
            button.setOnClickListener(listeners[listenerIndex]);
            int buttonId = buttonIds[index];
            // Ids passed here need a case below, since otherwise -1 reaches setText instead of a
            // string resource.
            int textId = -1;
            switch (buttonId) {
                case ButtonId.bounceButton :
                    textId = R.string.secondscreen_bouncetracks;
                    break;
                case ButtonId.sampleRateButton :
                    textId = R.string.secondscreen_samplerate;
                    break;
                case ButtonId.createWavButton :
                    textId = R.string.secondscreen_createwavmp3;
                    break;
                case ButtonId.alignButton :
                    textId = R.string.secondscreen_align;
                    break;
                case ButtonId.micButton :
                    textId = R.string.secondscreen_mic;
                    break;
                case ButtonId.syncButton :
                    textId = R.string.secondscreen_sync;
                    break;
                case ButtonId.lyricsButton :
                    textId = R.string.secondscreen_lyrics;
                    break;
                case ButtonId.mediaFolderButton :
                    textId = R.string.secondscreen_mediafolder;
                    break;
                case ButtonId.liveExportButton :
                    textId = R.string.secondscreen_live_export;
                    break;
                case ButtonId.infoButton :
                    textId = R.string.secondscreen_info;
                    break;
                case ButtonId.faqButton :
                    textId = R.string.secondscreen_faq;
                    break;
                case ButtonId.aboutButton :
                    textId = R.string.secondscreen_about;
                    break;
                case ButtonId.newButton :
                    textId = R.string.secondscreen_new;
                    break;
                case ButtonId.openButton :
                    textId = R.string.secondscreen_open;
                    break;
                case ButtonId.saveButton :
                    textId = R.string.secondscreen_save;
                    break;
                case ButtonId.settingsButton :
                    textId = R.string.secondscreen_settings;
                    break;
            }
            button.setText(textId);
            button.setPadding(0, 0, 0, 0);
            button.setTextColor(ContextCompat.getColor(SecondScreenView.this.context, R.color.white));
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.buttonTextSize);
            button.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.leftMargin = horizontalMargin;
            layoutParams.rightMargin = horizontalMargin;
            layoutParams.topMargin = verticalMargin;
            layoutParams.bottomMargin = verticalMargin;
            // Centers the button within its row's height.
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            row.addView(button, layoutParams);
        }
    }

    /**
     * Integer ids 1–16 naming each button; both the click switch and the label switch key on them.
     */
    public static final class ButtonId {
        public static final int newButton = 1;
        public static final int openButton = 2;
        public static final int saveButton = 3;
        public static final int sampleRateButton = 4;
        public static final int bounceButton = 5;
        public static final int createWavButton = 6;
        public static final int alignButton = 7;
        public static final int lyricsButton = 8;
        public static final int settingsButton = 9;
        public static final int micButton = 10;
        public static final int syncButton = 11;
        public static final int infoButton = 12;
        public static final int faqButton = 13;
        public static final int aboutButton = 14;
        public static final int mediaFolderButton = 15;
        public static final int liveExportButton = 16;
        private static final int[] buttonIds = {newButton, openButton, saveButton, sampleRateButton, bounceButton, createWavButton, alignButton, lyricsButton, settingsButton, micButton, syncButton, infoButton, faqButton, aboutButton, mediaFolderButton, liveExportButton};

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] allIds() {
            return (int[]) buttonIds.clone();
        }
    }

    /**
     * Builds the layout at once, so the full button tree exists as soon as this returns.
     */
    public SecondScreenView(MultiTrackerActivity multiTrackerActivity, ScreenMetrics screenMetrics, View view) {
        this.activity = multiTrackerActivity;
        this.context = multiTrackerActivity;
        this.rootView = view;
        this.builder = new ScreenLayout(screenMetrics);
        this.builder.buildLayout(multiTrackerActivity.audioEngine);
    }
}
