/*
 * Works out layout sizes for the current display in load: it reads orientation, screen-bucket
 * integers, density and the status and action bar heights, measures the screen against a base
 * layout of 533 by 320 dp in landscape or 320 by 533 in portrait, and turns the leftover space
 * into margins, gaps, padding, panel width, shadow scale and insets. Every field keeps its default
 * until load runs, and a later load with a new configuration overwrites them.
 */
package com.renvonix.multitracker.ui;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.renvonix.multitracker.R;

/**
 * Calculates screen and pixel metrics from the device display, orientation,
 * and device type, and computes layout spacing and margin values used across
 * the screen layouts.
 */
public final class ScreenMetrics {
    private float leftMargin;
    private float rightGap;

    private float topMargin;
    private float bottomMargin;
    private float gapSmall;
    private float widthRatio;
    private float heightRatio;
    private boolean statusBarHidden;
    public boolean landscape;

    public float shadowScale;
    public int panelWidth;
    public boolean isSmall = false;

    public int screenDefault;
    public int screenLandscape;
    public int screenSw720Land;
    public int screenSw720Port;
    public int screenSw600Land;
    public int screenSw600Port;
    public int screenSw600;
    public int screenSw820;
    public int screenType;

    public float density;
    public boolean wideScreen;

    public int contentWidth;
    public int screenWidth;
    public int screenHeight;
    int leftWidth;
    int rightWidth;
    private int layoutMode;

    public final void load(Context ctx) {
        // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE.
        this.landscape = ctx.getResources().getConfiguration().orientation == 2;
        Context context = ctx;
        // The status bar counts as hidden only when the statusbar preference is false; it defaults
        // to shown.
        this.statusBarHidden = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("statusbar", true);
        this.screenDefault = ctx.getResources().getInteger(R.integer.screen_default);
        this.screenLandscape = ctx.getResources().getInteger(R.integer.screen_landscape);
        this.screenSw720Land = ctx.getResources().getInteger(R.integer.screen_sw720dp_land);
        this.screenSw720Port = ctx.getResources().getInteger(R.integer.screen_sw720dp_port);
        this.screenSw600Land = ctx.getResources().getInteger(R.integer.screen_sw600dp_land);
        this.screenSw600Port = ctx.getResources().getInteger(R.integer.screen_sw600dp_port);
        this.screenSw600 = ctx.getResources().getInteger(R.integer.screen_sw600dp);
        this.screenSw820 = ctx.getResources().getInteger(R.integer.screen_sw820dp);
        this.screenType = ctx.getResources().getInteger(R.integer.screen);
        this.density = ctx.getResources().getDisplayMetrics().density;
        // wideScreen is true when the screen bucket is neither the default nor the landscape one.
        this.wideScreen = ctx.getResources().getInteger(R.integer.screen) != ctx.getResources().getInteger(R.integer.screen_default) && ctx.getResources().getInteger(R.integer.screen) != ctx.getResources().getInteger(R.integer.screen_landscape);

        this.isSmall = false;

        int actionBarHeight;
        int statusBarHeight = 0;
        if (!this.statusBarHidden) {
            // Looked up by name from the platform's resources; if not found, the height stays 0.
            int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = ctx.getResources().getDimensionPixelSize(resourceId);
            }
        }

        // Only the two portrait tablet buckets subtract an action bar height; the theme's
        // actionBarSize, when resolved, is converted to pixels.
        if (this.screenType == this.screenSw720Port || this.screenType == this.screenSw600Port) {
            // On tablets in portrait, get the height of the action bar on the top
            TypedValue tv = new TypedValue();
            if (ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarHeightResourceId = tv.data;
                Resources rc = ctx.getResources();
                DisplayMetrics metrics = rc.getDisplayMetrics();
                actionBarHeight = TypedValue.complexToDimensionPixelSize(actionBarHeightResourceId, metrics);
            } else {
                actionBarHeight = 0;
            }
        } else {
            actionBarHeight = 0;
        }

        this.screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        this.contentWidth = this.screenWidth;
        this.screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
        // Usable height: for a 1920 px tall screen with a 72 px status bar and no action bar, 1848
        // px.
        int heightPixels = this.screenHeight - (statusBarHeight + actionBarHeight);
        float screenRatio;
        // Height over width in landscape, width over height in portrait; 1080 by 1920 in portrait
        // gives 0.5625.
        if (this.landscape) {
            screenRatio = ((float) this.screenHeight) / ((float) this.screenWidth);
        } else {
            screenRatio = ((float) this.screenWidth) / ((float) this.screenHeight);
        }
        float baseWidth;
        if (this.landscape) {
            baseWidth = 533.0f;
        } else {
            baseWidth = 320.0f;
        }
        float baseHeight;
        if (this.landscape) {
            baseHeight = 320.0f;
        } else {
            baseHeight = 533.0f;
        }
        // Shrinks the usable height when the aspect ratio exceeds 0.60037524.
        float ratioCoefficient = 1.0f;
        // Example: a ratio of 0.625 gives 1 - 0.0246, about 0.975, while 0.5625 leaves 1.
        if (screenRatio > 0.60037524f) {
            ratioCoefficient = 1.0f - (screenRatio - 0.60037524f);
            this.layoutMode = 0;
        }
        // Base layout size in pixels; at density 3 that is 960 by 1599 in portrait.
        float physicalWidth = baseWidth * this.density;
        float physicalHeight = baseHeight * this.density;
        this.widthRatio = ((float) this.screenWidth) / physicalWidth;
        this.zoomScale = 1.0f;
        this.heightRatio = ((float) heightPixels) / physicalHeight;
        // When the width ratio beats the height ratio, zoomScale drops by 0.66 of the gap; ratios
        // 1.2 and 1.0 give 1 - 0.132 = 0.868.
        if (this.widthRatio > this.heightRatio) {
            this.zoomScale = 1.0f - ((this.widthRatio - this.heightRatio) * 0.66f);
        }
        this.leftWidth = this.screenWidth;
        this.rightWidth = 0;
        this.layoutMode = 0;

        // Horizontal pixels beyond the base width, negative when the screen is narrower.
        this.availableWidth = ((float) this.screenWidth) - physicalWidth;
        // freeSpace uses the ratio-shrunk usable height; 1848 px against 1599 gives 249, and
        // smallPadding is 249 / 15.5, about 16.1.
        this.freeSpace = (ratioCoefficient * ((float) heightPixels)) - physicalHeight;
        float smallPadding = 0.0f;
        if (this.freeSpace > 0.0f) {
            smallPadding = this.freeSpace / 15.5f;
        }
        // Compares pixels with the base size in dp minus 100, that is 433 in portrait or 220 in
        // landscape.
        if (((float) heightPixels) < baseHeight - 100.0f) {
            this.isSmall = true;
        }
        if (this.landscape) {
            // Landscape splits the width into two halves and content uses the left one; 1920 px
            // gives 960 each.
            this.leftWidth = (int) (((float) this.screenWidth) * 0.5f);
            this.rightWidth = (int) (((float) this.screenWidth) * 0.5f);
            this.contentWidth = this.leftWidth;
        }
        float compressionSlack = 0.0f;
        if (this.landscape) {
            if (this.wideScreen) {
                // Wide landscape screens divide freeSpace by 27.5 and scale each margin from that
                // one unit, clamped at 0 so a short screen gets no negative margins.
                compressionSlack = this.freeSpace / 27.5f;
                if (compressionSlack < 0.0f) {
                    compressionSlack = 0.0f;
                }
                this.leftMargin = compressionSlack * 1.0f;
                this.rightGap = compressionSlack * 2.0f;
                this.gapSmall = compressionSlack * 4.0f;
                this.topMargin = compressionSlack * 2.0f;
                this.bottomMargin = compressionSlack * 0.5f;
                this.padding = compressionSlack * 0.0f;
            } else {
                // Other landscape screens use a larger unit, freeSpace / 11, plus a separate pad
                // of freeSpace / 7 for the small gap and padding; both are clamped at 0.
                compressionSlack = this.freeSpace / 11.0f;
                float pad = this.freeSpace / 7.0f;
                if (compressionSlack < 0.0f) {
                    compressionSlack = 0.0f;
                }
                if (pad < 0.0f) {
                    pad = 0.0f;
                }
                this.leftMargin = compressionSlack * 1.0f;
                this.rightGap = compressionSlack * 2.0f;
                this.gapSmall = pad * 4.0f;
                this.topMargin = compressionSlack * 1.0f;
                this.bottomMargin = compressionSlack * 1.0f;
                this.padding = pad * 1.0f;
            }
        } else {
            // In portrait only the left margin and right gap get smallPadding; every other spacing
            // is 0.
            if (smallPadding < 0.0f) {
                smallPadding = 0.0f;
            }
            this.leftMargin = smallPadding * 1.0f;
            this.rightGap = smallPadding * 1.0f;
            this.gapSmall = smallPadding * 0.0f;
            this.topMargin = smallPadding * 0.0f;
            this.bottomMargin = smallPadding * 0.0f;
            this.padding = smallPadding * 0.0f;
            this.gapWidth = smallPadding * 0.0f;
        }
        // Portrait tablet buckets give the panel 75% of the width, 810 px on a 1080 px screen;
        // other screens use leftWidth.
        if (this.screenType == this.screenSw600Port) {
            this.panelWidth = (int) (((float) this.screenWidth) * 0.75f);
        } else {
            this.panelWidth = this.leftWidth;
        }
        if (this.screenType == this.screenSw720Port) {
            this.panelWidth = (int) (((float) this.screenWidth) * 0.75f);
        }
        this.shadowScale = ((float) this.screenWidth) / ((float) this.panelWidth);
        // shadowScale is the panel width over the shadow frame drawable's intrinsic width, so 810
        // px over 540 gives 1.5.
        this.shadowScale = ((float) this.panelWidth) / ((float) ContextCompat.getDrawable(ctx, R.drawable.fx_shadowframe_top3).getIntrinsicWidth());
        // Integer division: 1080 / 4 = 270.
        this.trackPadding = this.contentWidth / 4;
        // Insets are 18% and 14% of the usable height; 1848 px gives about 332.6 and 258.7.
        this.topInset = heightPixels * 0.18f;
        this.bottomInset = heightPixels * 0.14f;
    }

    private float gapWidth;
    private float padding;
    public float topInset;
    public float bottomInset;
    private float zoomScale;
    private int trackPadding;

    /** Vertical space left over beyond the base layout height. */
    private float freeSpace;

    private float availableWidth;

    /** Read by edit/ui/EditWindow.resumeEditing to re-lay the loop view's rows; nothing in the tree sets it. */
    public boolean enabled;
}
