/*
 * Landscape variant of the settings screen, inheriting SettingsActivity unchanged.
 */
package com.renvonix.multitracker.main;

public class SettingsLandscape extends SettingsActivity {

}
