package com.renvonix.multitracker.main;

/**
 * Adds no behaviour to MultiTrackerActivity; it exists only as a distinct class.
 */
public class MainActivityLandscape extends MultiTrackerActivity 
{

	

}
