/*
 * Reuses AlignActivity unchanged, adding no behaviour of its own.
 */
package com.renvonix.multitracker.sync;

public class AlignPortrait extends AlignActivity {
}
