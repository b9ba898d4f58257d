/*
 * Empty subclass inheriting every loop screen behaviour from LoopActivity.
 */
package com.renvonix.multitracker.edit;

public class LoopActivityPortrait extends LoopActivity {
}
