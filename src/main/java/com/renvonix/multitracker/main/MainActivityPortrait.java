/*
 * Portrait entry point for the main MultiTrackerActivity, adding nothing to its behaviour.
 */
package com.renvonix.multitracker.main;

import com.renvonix.multitracker.MultiTrackerActivity;

public class MainActivityPortrait extends MultiTrackerActivity 
{

	

}
