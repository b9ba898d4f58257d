/*
 * Adds nothing to FixSyncActivity and runs the same sync screen unchanged.
 */
package com.renvonix.multitracker.sync;

public class FixSyncPortrait extends FixSyncActivity {
}
