package com.renvonix.multitracker.ui.views;

import android.widget.Button;

public final class PlainButton extends Button {

	/**
	 * The only constructor passes a null context.
	 */
	protected PlainButton() {
		super(null);
	}

}
