/*
 * A Button with no added behaviour, built only from a Context.
 */
package com.renvonix.multitracker.ui.views;

import android.content.Context;
import android.widget.Button;

public final class PlainButton extends Button {

	protected PlainButton(Context context) {
		super(context);
	}

}
