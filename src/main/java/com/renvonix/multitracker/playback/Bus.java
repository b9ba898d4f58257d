/*
 * Abstract Track subtype with no members of its own; Mixer extends it to combine several tracks.
 */
package com.renvonix.multitracker.playback;

public abstract class Bus
        extends Track {
}
