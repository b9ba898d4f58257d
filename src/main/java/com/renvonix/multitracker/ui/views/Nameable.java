/*
 * Lets callers set a display name on a view without knowing its class.
 */
package com.renvonix.multitracker.ui.views;

public abstract interface Nameable {

	public abstract void setName(String name);
}
