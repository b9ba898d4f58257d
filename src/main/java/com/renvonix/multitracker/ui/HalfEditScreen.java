/*
 * Edit screen that differs from EditScreen only in the slot widths that the inherited setup passes
 * to the scroller.
 */
package com.renvonix.multitracker.ui;

import android.app.Activity;
import android.content.Context;

import com.renvonix.multitracker.edit.EditController;

/**
 * Edit screen whose second slot is half the screen width.
 *
 */
public final class HalfEditScreen extends EditScreen {
	public HalfEditScreen(ScreenMetrics metrics, 
			EditController controller, Context context, Activity activity) {
		super(metrics, controller, context, activity);
	}
	
	/**
	 * Integer division halves the second slot, so a 1081-pixel screen gives {1081, 540}.
	 */
	@Override
	public final int[] getSlotWidths() {
		return new int[] {screenMetrics.screenWidth,  screenMetrics.screenWidth / 2 };
	}
}
