package com.renvonix.multitracker.decode;

/**
 * 
 * Sample reader interface, ready for implementation.
 *
 */
public interface SampleReader
{
	public abstract int read(short[] shorts, int i);
}
