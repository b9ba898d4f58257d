/*
 * Wires the edit activity's already-inflated layout into the shared screen fields and hands out
 * its controls on demand. setup stores the context and metrics, keeps the screen awake, finds the
 * track length display, initialises the horizontal scroller with the widths from getSlotWidths,
 * and inflates the centre panel and FX rack into it. Subclasses change only the slot widths, or
 * replace setup, because setup reads getSlotWidths through the override. setup must run before
 * invalidateAll or postInvalidateAll, since both use the display it assigns. Each getter below
 * does a fresh lookup by id on the activity.
 */
package com.renvonix.multitracker.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.edit.EditController;
import com.renvonix.multitracker.edit.ui.TextViewTime;
import com.renvonix.multitracker.ui.views.MyHorizontalScrollView;
import com.renvonix.multitracker.ui.views.TrackLengthDisplayView;

/**
 * Class to store and manage the layout-based UI components common to Edit screens.
 *
 */
public class EditScreen extends MainScreenLayout {
	
	public EditScreen(ScreenMetrics metrics, 
			EditController controller, Context context, Activity activity) {
		super(metrics, controller, context, activity);
	}
	
	/**
	 * Returns two entries, each the full screen width, so a 1080-pixel-wide screen gives {1080,
	 * 1080}; setup passes this array to scrollView.init.
	 */
	@Override
	public int[] getSlotWidths() {
		return new int[] { screenMetrics.screenWidth,  screenMetrics.screenWidth };
	}

	@Override
	public void setup(ScreenMetrics metrics, Context context) {
		// Both fields are stored first because getSlotWidths and the init call below read
		// screenMetrics.
		this.context = context;
		this.screenMetrics = metrics;
		
		View outermost = activity.findViewById(R.id.outermost_container);
		// View.setKeepScreenOn holds the display on only while this container is visible in the
		// window.
		outermost.setKeepScreenOn(true);

		// This field is assigned only here, and invalidateAll and postInvalidateAll both
		// dereference it.
		trackLengthDisplay = (TrackLengthDisplayView) activity.findViewById(R.id.tracklengthdisplay_view);

		// Init the horizontal scroller with two slots
		scrollView = (MyHorizontalScrollView) activity.findViewById(R.id.scrollview);
		scrollView.init(controller, 2, screenMetrics.screenWidth, getSlotWidths());	

		// Inflating with a null parent leaves the panel unattached, so the scroller can add it as
		// a child.
		trackContainer = (LinearLayout)View.inflate(context, R.layout.edit_centerpanel, null);
		scrollView.addFirstView(trackContainer);	

		fxRackScreen = (RelativeLayout)View.inflate(context, R.layout.fxrack_screen, null);
		scrollView.addThirdView(fxRackScreen);

	}

	/**
	 * View.invalidate must be called on the UI thread; postInvalidateAll below uses postInvalidate
	 * for callers on other threads.
	 */
	@Override
	public final void invalidateAll() {
		trackLengthDisplay.invalidate();
	}

	@Override
	public final void postInvalidateAll() {
		trackLengthDisplay.postInvalidate();
	}

	/**
	 * Each call performs a new activity.findViewById, which returns null if the id is not in the
	 * current content view; the cast fails if the view has a different type.
	 */
	public final Button getEditButton() {
		return (Button)activity.findViewById(R.id.editbutton);
	}
	
	public final Button getHelpButton() {
		return (Button)activity.findViewById(R.id.helpbutton);
	}
	
	public final Button getOptionsButton() {
		return (Button)activity.findViewById(R.id.optionsbutton);
	}
	
	public final Button getZoomInButton() {
		return (Button)activity.findViewById(R.id.zoominbutton);
	}

	public final Button getZoomOutButton() {
		return (Button)activity.findViewById(R.id.zoomoutbutton);
	}

	public final TextViewTime getSelectStartView() {
		return (TextViewTime)activity.findViewById(R.id.selectstart);
	}

	public final TextViewTime getSelectEndView() {
		return (TextViewTime)activity.findViewById(R.id.selectend);
	}

	public final TextViewTime getSelectLenView() {
		return (TextViewTime)activity.findViewById(R.id.selectlen);
	}
	
	public final TextView getSelectStartTitle() {
		return (TextView)activity.findViewById(R.id.selectstarttitle);
	}

	public final TextView getSelectEndTitle() {
		return (TextView)activity.findViewById(R.id.selectendtitle);
	}

	public final TextView getSelectLenTitle() {
		return (TextView)activity.findViewById(R.id.selectlentitle);
	}
	
	public final Button getJumpToMarkerButton() {
		return (Button)activity.findViewById(R.id.jumptomarkerbutton);
	}
	
	public final Button getSetMarkerToCursorButton() {
		return (Button)activity.findViewById(R.id.setmarkertocursorbutton);
	}
	
	public final Button getDoneButton() {
		return (Button)activity.findViewById(R.id.donebutton);
	}
	
	public final Button getCancelPasteButton() {
		return (Button)activity.findViewById(R.id.cancelpastebutton);
	}

	public final Button getOkPasteButton() {
		return (Button)activity.findViewById(R.id.okpastebutton);
	}

	public final Button getPasteLeftButton() {
		return (Button)activity.findViewById(R.id.pasteleft);
	}

	public final Button getPasteRightButton() {
		return (Button)activity.findViewById(R.id.pasteright);
	}

	public final TextViewTime getPasteTimeView() {
		return (TextViewTime)activity.findViewById(R.id.pastetime);
	}

	public final TextView getPasteTimeTitle() {
		return (TextView)activity.findViewById(R.id.pastetimetitle);
	}
}
