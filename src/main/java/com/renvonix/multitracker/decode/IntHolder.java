/*
 * Carries an int into and out of negotiateRange calls; value is package-private.
 */
package com.renvonix.multitracker.decode;

/**
 * 
 * Mutable int holder, since Java can't pass
 * primitives by reference.
 *
 */
public final class IntHolder
{
	int value;
	
	public IntHolder(int val)
	{
		this.value = val;
	}
}
