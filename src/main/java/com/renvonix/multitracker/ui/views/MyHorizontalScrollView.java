/*
 * A horizontal scroller that pages between up to three child views placed in one LinearLayout,
 * each given a width from pageWidths. Page n starts at the sum of the widths before it. setItem
 * and setItemSlow scroll there directly, while onTouchEvent drags the content and on release snaps
 * to the previous, same or next page. The ViewUpdater is told to reset and whether the last page
 * is showing, or to refresh on a rightward swipe from page 0. startAutoScroll runs a
 * self-reposting four-step animation until autoScrollStopped is set.
 */
package com.renvonix.multitracker.ui.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.renvonix.multitracker.undo.ViewUpdater;

public class MyHorizontalScrollView extends HorizontalScrollView {
    private LinearLayout container;
    private int targetScrollX = 0;
    private int lastTouchX;
    public int pageCount = 0;
    public int currentPage = 0;
    public boolean autoScrollStopped;
    private float downX = 0;
    private boolean firstMove = true;
    private ViewUpdater viewUpdater;
    private int pageWidth = 0;
    /**
     * Replaced by configure or the full constructor; index i is the width of the i-th added view.
     */
    int [] pageWidths = new int[3];
    public int animationStep = 0;
    private View firstView;
    private View secondView;
    private View thirdView;
    /**
     * Index into pageWidths for the next added view; each add uses it and then increments it, even
     * when replacing a view.
     */
    private int pageIndex;

    @SuppressLint("NewApi")
    public MyHorizontalScrollView(Context context) {
        super(context);
        setLayoutParams( new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setLayoutParams( new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(container);
     }
    public MyHorizontalScrollView(Context c, AttributeSet attrs) {
        super(c, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(c);
        container.setLayoutParams( new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(container);
    }

    public MyHorizontalScrollView(Context c, ViewUpdater viewUpdater, int pages, int pageWidth, int [] pageWidths) {
        this(c);
        this.pageCount = pages;
        this.pageWidth = pageWidth;
        this.pageWidths = pageWidths;
        this.viewUpdater = viewUpdater;
        // Swaps the container built by this(c) for a fresh, empty one.
        removeView(container);
        container = new LinearLayout(c);
        container.setLayoutParams( new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(container);
        pageIndex = 0;
    }

    public final void configure( ViewUpdater viewUpdater, int pages, int pageWidth, int [] pageWidths){
        this.pageCount = pages;
        this.pageWidth = pageWidth;
        this.pageWidths = pageWidths;
        this.viewUpdater = viewUpdater;
        pageIndex = 0;
    }

    public final void init(ViewUpdater viewUpdater, int pages, int pageWidth, int [] pageWidths){ configure(viewUpdater, pages, pageWidth, pageWidths); }

    /**
     * The view goes into the thirdView field and takes the next width in order of adding, not a
     * fixed slot.
     */
    public final void addFirstView(View v) {
        if(thirdView != null)
            container.removeView(thirdView);
        thirdView = v;
        container.addView(thirdView, new FrameLayout.LayoutParams(pageWidths[pageIndex], ViewGroup.LayoutParams.MATCH_PARENT));
        // addThirdView later replaces this count with the number of adds.
        pageCount = 2;
        pageIndex++;
    }

    public final void addSecondView(View v) {
        if (v == null)
            return;
        if(secondView != null)
            container.removeView(secondView);
        secondView = v;
        container.addView(secondView, new FrameLayout.LayoutParams(pageWidths[pageIndex], ViewGroup.LayoutParams.MATCH_PARENT));
        pageCount = 2;
        pageIndex++;
    }

    public final void addThirdView(View v) {
        if (firstView != null)
            container.removeView(firstView);
        firstView = v;
        // Detaches the view from any current parent first, since ViewGroup.addView throws for a
        // child that already has one.
        ViewGroup vg = (ViewGroup) firstView.getParent();
        if (vg != null)
            vg.removeView(firstView);
        container.addView(firstView, new FrameLayout.LayoutParams(pageWidths[pageIndex], ViewGroup.LayoutParams.MATCH_PARENT));
        pageCount = 2;
        pageIndex++;
        // After first, second and third adds pageIndex is 3, so there are three pages.
        pageCount = pageIndex;
     }

    /**
     * With pageWidths 300, 250, 400, page 2 starts at 300 + 250 = 550.
     */
    public void setItem(int n){
        currentPage = n;
        targetScrollX = 0;
        for(int i = 0; i<currentPage; i++){
            targetScrollX += pageWidths[i];
        }
        smoothScrollTo(targetScrollX, 0);
    }

    public final boolean isScrolledToEnd()
    {
        // Only the last page of a two- or three-page layout counts; any other page count returns
        // false.
        if(pageCount == 3  && currentPage == 2)
            return true;
        else if(pageCount == 2  && currentPage == 1)
            return true;
        return false;
    }

    public void setItemSlow(int n){
        currentPage = n;
        targetScrollX = 0;
        for(int i = 0; i<currentPage; i++){
            targetScrollX += pageWidths[i];
        }
        // Animates the scrollX property over 1.8 s to the same target setItem uses.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "scrollX",targetScrollX);
        animator.setDuration(1800);
        animator.start();
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int eventaction = ev.getAction();

        // Raw screen X is used so the reference point does not move with the content being
        // scrolled.
        int eventX1 = (int) ev.getRawX();

        switch (eventaction ) {
            case MotionEvent.ACTION_DOWN:
                downX=eventX1;
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move re-bases downX and lastTouchX, so swipe distance is measured from
                // where dragging began.
                if(firstMove)
                {
                    downX=eventX1;
                    lastTouchX = eventX1;
                    firstMove = false;
                }else if(currentPage == 0 && eventX1 > downX)
                    return false;
                // A finger moving left by 10 px scrolls 10 px further along.
                scrollBy(lastTouchX - eventX1, 0);
                lastTouchX = eventX1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            case  MotionEvent.ACTION_OUTSIDE:
                return true;
            case MotionEvent.ACTION_UP:
                firstMove = true;
                // The threshold is a tenth of pageWidth, 30 px for 300. A rightward swipe on page
                // 0 asks the updater to refresh and skips snapping.
                if(currentPage == 0 && eventX1 -downX > pageWidth/10)
                {
                    if(viewUpdater != null)
                        viewUpdater.refresh();
                    return true;
                }
                // Left swipes advance and right swipes go back, clamped to 0 .. pageCount − 1;
                // shorter moves snap back to the current page.
                if(downX - eventX1 > pageWidth/10){
                    if(currentPage < pageCount-1)
                        currentPage++;
                } else if(eventX1 -downX > pageWidth/10){
                    if(currentPage > 0)
                        currentPage--;
                }

                targetScrollX = 0;
                for(int i = 0; i<currentPage; i++){
                    targetScrollX += pageWidths[i];
                }
                smoothScrollTo(targetScrollX, 0);
                if(viewUpdater != null){
                    viewUpdater.reset();
                    // Reports whether the snapped page is the last one.
                    viewUpdater.setEnabledState(isScrolledToEnd());
                }
                return true;
            }
        // Other actions are consumed too; super.onTouchEvent is never called, so the built-in drag
        // and fling do not run.
        return true;
    }

    public final void startAutoScroll() {
            try {
                post(new Runnable() {
                    @Override
                    public void run() {

                        // Once autoScrollStopped is set, the next run scrolls to pageWidths[0],
                        // the start of the second page, and stops reposting.
                        if (autoScrollStopped) {
                            smoothScrollTo(pageWidths[0], 0);
                            return;
                        }
                        try {
                            // Steps 0 to 3 target half of pageWidths[0], pageWidths[1],
                            // pageWidths[1] plus half of pageWidths[2], then pageWidths[1] again.
                            // For widths 300, 250, 400 that is 150, 250, 450, 250.
                            if (animationStep == 0) {
                                ObjectAnimator animator = ObjectAnimator.ofInt(MyHorizontalScrollView.this, "scrollX", pageWidths[0] / 2);
                                animator.setDuration(1000);
                                if (!autoScrollStopped)
                                    animator.start();
                            } else if (animationStep == 1) {
                                ObjectAnimator animator = ObjectAnimator.ofInt(MyHorizontalScrollView.this, "scrollX", pageWidths[1]);
                                animator.setDuration(1000);
                                if (!autoScrollStopped)
                                    animator.start();
                            } else if (animationStep == 2) {
                                ObjectAnimator animator = ObjectAnimator.ofInt(MyHorizontalScrollView.this, "scrollX", pageWidths[1] + (pageWidths[2] / 2));
                                animator.setDuration(1000);
                                if (!autoScrollStopped)
                                    animator.start();
                            } else if (animationStep == 3) {
                                ObjectAnimator animator = ObjectAnimator.ofInt(MyHorizontalScrollView.this, "scrollX", pageWidths[1]);
                                animator.setDuration(1000);
                                if (!autoScrollStopped)
                                    animator.start();
                            }
                            // Wraps to 0 after step 3 so the cycle repeats.
                            animationStep++;
                            if (animationStep > 3)
                                animationStep = 0;
                            if (!autoScrollStopped) {
                                // The 1050 ms delay lets each 1000 ms animation finish before the
                                // next step starts.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startAutoScroll();
                                    }
                                }, 1050);
                            } else
                                smoothScrollTo(pageWidths[0], 0);
                        } catch (Exception ex) {
                            // Any failure, such as pageWidths holding fewer than three entries, is
                            // printed and ends the cycle, since nothing reposts.
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

 }
