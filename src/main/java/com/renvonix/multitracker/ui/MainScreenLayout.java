/*
 * Runs the main mixing screen: it finds views in the activity's layout, fills a paged horizontal
 * scroll view with the track rows, the menu screen and the fx rack screen, and inflates four track
 * rows whose fader, panner, mute, solo, record, name and background views are kept in per-track
 * arrays that controllers fetch by track index. The four-argument constructor stores the
 * ViewUpdater and runs setup at once; the three-argument one only stores its arguments and leaves
 * setup to the caller. Page-moving methods call setItem on the scroll view, some after a delay,
 * and a few report the enabled state to the ViewUpdater.
 */
package com.renvonix.multitracker.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.edit.ui.EditView;
import com.renvonix.multitracker.ui.views.FaderView;
import com.renvonix.multitracker.ui.views.MetronomeDisplayView;
import com.renvonix.multitracker.ui.views.MuteButton;
import com.renvonix.multitracker.ui.views.MyHorizontalScrollView;
import com.renvonix.multitracker.ui.views.PannerButton;
import com.renvonix.multitracker.ui.views.SoloButton;
import com.renvonix.multitracker.ui.views.TrackLengthDisplayView;
import com.renvonix.multitracker.ui.views.TrackNameTextButton;
import com.renvonix.multitracker.undo.ViewUpdater;

public class MainScreenLayout implements ScreenHost {
    protected ViewUpdater controller;
    protected MyHorizontalScrollView scrollView;
    public Context context;
    protected Activity activity;
    protected LinearLayout trackMenu;
    protected RelativeLayout menuScreen;
    protected RelativeLayout fxRackScreen;
    protected LinearLayout trackContainer;
    protected ScreenMetrics screenMetrics;
    /**
     * Per-track arrays, all sized from trackViews in setup and indexed 0 to 3; they stay null
     * until setup runs.
     */
    protected View[] trackViews;
    protected FaderView[] faders;
    protected PannerButton[] panners;
    protected MuteButton[] mutes;
    protected SoloButton[] solos;
    protected Button[] recordButtons;
    protected TrackNameTextButton[] trackNameButtons;
    protected ImageView[] trackBackgrounds;
    protected ViewGroup outermostContainer;
    protected TrackLengthDisplayView trackLengthDisplay;
    /**
     * Time in milliseconds read by postInvalidateAll; it starts at 0, so the first call always
     * posts.
     */
    long lastInvalidateTime = 0;

    public MainScreenLayout(ScreenMetrics screenMetrics, Context context, Activity activity) {
        this.context = context;
        this.screenMetrics = screenMetrics;
        this.activity = activity;
    }

    @Override
    public void invalidateAll() {
        this.trackLengthDisplay.invalidate();

        for (int i = 0; i < this.faders.length; i++) {
            this.faders[i].invalidate();
        }
    }

    @Override
    public void postInvalidateAll() {
        // Skips the redraw when fewer than 60 ms have passed since lastInvalidateTime, moving that
        // time to now.
        if (System.currentTimeMillis() - this.lastInvalidateTime < 60) {
            this.lastInvalidateTime = System.currentTimeMillis();
            return;
        }
        this.trackLengthDisplay.postInvalidate();

        for (int i = 0; i < this.faders.length; i++) {
            this.faders[i].postInvalidate();
        }
    }

    public MainScreenLayout(ScreenMetrics values2, ViewUpdater bindable, Context context, Activity activity) {
        this.activity = activity;
        // The controller must be stored before setup, because setup hands it to the scroll view's
        // init.
        this.controller = bindable;
        this.setup(values2, context);
    }

    /**
     * Finds and configures every view: scroll-view, menu screen, track rows,
     * and the fx-rack screen.
     */
    public void setup(ScreenMetrics values2, Context context) {
        this.context = context;
        this.screenMetrics = values2;

        this.outermostContainer = (ViewGroup) this.activity.findViewById(R.id.outermost_container);
        this.outermostContainer.setKeepScreenOn(true);

        this.scrollView = (MyHorizontalScrollView) this.activity.findViewById(R.id.scrollview);
        // getSlotWidths reads screenMetrics, so the assignment above must come first; with a 1080
        // px wide screen every slot is 1080 px.
        scrollView.init(controller, 2, this.screenMetrics.screenWidth, getSlotWidths());

        // By the scroll view's add methods, the track container is the first page, the menu screen
        // the second and the fx rack screen the third.
        this.menuScreen     = (RelativeLayout) View.inflate(this.context, R.layout.menuscreen, null);
        this.scrollView.addSecondView(menuScreen);
        this.trackContainer = new LinearLayout(this.context);
        this.scrollView.addFirstView(trackContainer);
        this.fxRackScreen   = (RelativeLayout) View.inflate(this.context, R.layout.fxrack_screen, null);
        this.trackLengthDisplay = (TrackLengthDisplayView) this.activity.findViewById(R.id.tracklengthdisplay_view);
        this.scrollView.addThirdView(fxRackScreen);

        // The track count is fixed at four here, and every other per-track array takes its length
        // from this one.
        this.trackViews = new View[4];
        this.faders = new FaderView[this.trackViews.length];
        this.panners = new PannerButton[this.trackViews.length];
        this.mutes = new MuteButton[this.trackViews.length];
        this.solos = new SoloButton[this.trackViews.length];
        this.recordButtons = new Button[this.trackViews.length];
        this.trackNameButtons = new TrackNameTextButton[this.trackViews.length];
        this.trackBackgrounds = new ImageView[this.trackViews.length];
        // -1 is MATCH_PARENT for both sides, and weight 1 on each row splits the container's width
        // equally, since a new LinearLayout lays children out horizontally; four rows in a 1080 px
        // wide container get 270 px each.
        LinearLayout.LayoutParams trackRowLayoutParams = new LinearLayout.LayoutParams(-1, -1);
        trackRowLayoutParams.weight = 1.0f;
        for (int i = 0; i < this.trackViews.length; i++) {
            // Each row is inflated on its own, so the findViewById calls below search only that
            // row and the same ids resolve to a separate view per track.
            this.trackViews[i] = View.inflate(context, R.layout.tracklayout, null);
            trackContainer.addView(this.trackViews[i], trackRowLayoutParams);

            this.panners[i] = (PannerButton) trackViews[i].findViewById(R.id.pannerbutton);
            this.mutes[i]   = (MuteButton) trackViews[i].findViewById(R.id.mutebutton);
            this.solos[i]   = (SoloButton) trackViews[i].findViewById(R.id.solobutton);
            this.faders[i]  = (FaderView) trackViews[i].findViewById(R.id.fader);
            this.recordButtons[i] = (Button) trackViews[i].findViewById(R.id.recordbutton);
            this.trackNameButtons[i] = (TrackNameTextButton) trackViews[i].findViewById(R.id.trackbutton);
            this.trackBackgrounds[i] = (ImageView) trackViews[i].findViewById(R.id.trackbackground);
        }
    }

    public final void postToOuter(Runnable runnable) {
        // The outer container is looked up again on each call and the runnable runs on its UI
        // queue.
        activity.findViewById(R.id.outermost_container).post(runnable);
    }

    public final void postDelayedToOuter(Runnable runnable) {
        // Same as postToOuter but runs after 500 ms.
        activity.findViewById(R.id.outermost_container).postDelayed(runnable, 500);
    }

    public int[] getSlotWidths() {
        return new int[]{this.screenMetrics.screenWidth, this.screenMetrics.screenWidth, this.screenMetrics.screenWidth};
    }

    public final void showTrackMenu() {
        // Caches the track menu for hideTrackMenu, showTrackMenuFor and isTrackMenuVisible, then
        // moves to page 1 after 500 ms.
        trackMenu = (LinearLayout) this.activity.findViewById(R.id.trackmenu);
        this.scrollView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainScreenLayout.this.scrollView.setItem(1);
            }
        }, 500);
    }

    @Override
    public final Context getContext() {
        return this.context;
    }

    public final void scrollToFxRack() {
        if (this.scrollView != null) {
            this.scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    // Page 2 is the fx rack screen added as the third view in setup.
                    MainScreenLayout.this.scrollView.setItem(2);
                }
            });
        }
    }

    public final void refreshFromScroll() {
        if (this.scrollView != null) {
            // Passes whether the scroll view is at its end to the controller; with no scroll view
            // nothing is sent.
            this.controller.setEnabledState(this.scrollView.isScrolledToEnd());
        }
    }

    public final boolean hideTrackMenu() {
        // Returns false when there is no cached menu or it is already hidden. Otherwise it hides
        // the menu, clears its children and returns true.
        if (this.trackMenu == null || this.trackMenu.getVisibility() == View.GONE || this.trackMenu.getVisibility() == View.INVISIBLE) {
            return false;
        }
        if (this.trackMenu != null) {
            this.trackMenu.setVisibility(View.GONE);
        }
        this.trackMenu.removeAllViews();
        return true;
    }

    public final void showTrackMenuFor(int trackIndex) {
        // Needs trackMenu from showTrackMenu, otherwise the call throws NullPointerException. The
        // menu stays hidden while the controller adds to it for the track, and is shown 50 ms
        // later.
        this.trackMenu.setVisibility(View.GONE);
        this.controller.addView(trackIndex, this.trackMenu);
        this.trackMenu.postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainScreenLayout.this.trackMenu.setVisibility(View.VISIBLE);
            }
        }, 50);
    }

    public final boolean isTrackMenuVisible() {
        return this.trackMenu != null && this.trackMenu.getVisibility() == View.VISIBLE;
    }

    public final boolean isAtEnd() {
        boolean z = false;
        // True only when the current page is the second-to-last one; with pageCount 3 that is page
        // 1, with pageCount 2 page 0.
        if (this.scrollView != null && this.scrollView.currentPage == this.scrollView.pageCount - 2) {
            z = true;
        }
        if (!z) {
            return z;
        }
        return true;
    }

    public final boolean isScrolling() {
        // Returns the scroll view's isScrolledToEnd result, or false when there is no scroll view.
        return this.scrollView != null && this.scrollView.isScrolledToEnd();
    }

    public final void toggleMenuPage() {
        if (this.scrollView != null) {
            // With two pages page 0 is chosen, otherwise page 1; in both cases the controller is
            // then told false.
            if (this.scrollView.pageCount == 2) {
                this.scrollView.setItem(0);
            } else {
                this.scrollView.setItem(1);
            }
            this.controller.setEnabledState(false);
        }
    }

    public final void goToMainPage() {
        // Does nothing unless the scroll view has exactly three pages.
        if (this.scrollView != null && this.scrollView.pageCount == 3) {
            this.scrollView.setItem(0);
        }
    }

    public final void scrollToMenuSlow() {
        if (this.scrollView != null) {
            // Same page choice as toggleMenuPage, taken 100 ms later and moved with setItemSlow;
            // the controller is not told.
            this.scrollView.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (MainScreenLayout.this.scrollView.pageCount == 2) {
                        MainScreenLayout.this.scrollView.setItemSlow(0);
                    } else {
                        MainScreenLayout.this.scrollView.setItemSlow(1);
                    }
                }
            }, 100);
        }
    }

    public final void resetScroll() {
        // The stop flag and step are cleared before startAutoScroll so the auto scroll starts
        // again from step 0.
        this.scrollView.autoScrollStopped = false;
        this.scrollView.animationStep = 0;
        this.scrollView.startAutoScroll();
    }

    public final void lockScroll() {
        // Only sets the flag the scroll view reads; this call stops no scroll by itself.
        this.scrollView.autoScrollStopped = true;
    }

    public final ScreenMetrics getMetrics() {
        return this.screenMetrics;
    }

    public final View getMenuScreen() {
        return this.menuScreen;
    }

    public final View getFxRackScreen() {
        return this.fxRackScreen;
    }

    @Override
    public final TrackLengthDisplayView getTrackLengthDisplay() {
        return this.trackLengthDisplay;
    }

    @Override
    public final RelativeLayout getTimeLayout() {
        // These view getters search the activity on every call instead of keeping the view.
        return (RelativeLayout) this.activity.findViewById(R.id.timelayout);
    }

    public final Button getRewButton() {
        return (Button) this.activity.findViewById(R.id.rew);
    }

    public final Button getFfButton() {
        return (Button) this.activity.findViewById(R.id.ff);
    }

    public final Button getPlayButton() {
        return (Button) this.activity.findViewById(R.id.play);
    }

    public final MetronomeDisplayView getMetronomeView() {
        return (MetronomeDisplayView) this.activity.findViewById(R.id.metronomedisplayview);
    }

    public final FaderView getFader(int trackIndex) {
        // Track getters take an index from 0 to 3; any other index throws
        // ArrayIndexOutOfBoundsException, and before setup the arrays are null.
        return this.faders[trackIndex];
    }

    public final PannerButton getPanner(int trackIndex) {
        return this.panners[trackIndex];
    }

    public final MuteButton getMute(int trackIndex) {
        return this.mutes[trackIndex];
    }

    public final SoloButton getSolo(int trackIndex) {
        return this.solos[trackIndex];
    }

    public final Button getRecordButton(int trackIndex) {
        return this.recordButtons[trackIndex];
    }

    public final TrackNameTextButton getTrackNameButton(int trackIndex) {
        return this.trackNameButtons[trackIndex];
    }

    public final ImageView getTrackBackground(int trackIndex) {
        return this.trackBackgrounds[trackIndex];
    }

    public final EditView getEditView() {
        return (EditView) this.activity.findViewById(R.id.editview);
    }

    public final View getToggleContainer() {
        return this.activity.findViewById(R.id.togglecontainer);
    }

    public final EditView getLoopView() {
        return (EditView) this.activity.findViewById(R.id.loopview);
    }
}
