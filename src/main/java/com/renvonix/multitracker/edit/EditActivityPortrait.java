/*
 * Empty subclass; EditActivity supplies every lifecycle and editing method.
 */
package com.renvonix.multitracker.edit;

public class EditActivityPortrait extends EditActivity {
}
