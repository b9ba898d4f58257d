/*
 * Base class for audio processing nodes that render 16-bit samples into a buffer and return a
 * count or a negative code. Tracks link through parent, and root lookups walk that chain to its
 * top for the id and the armed flag. Each track has an active flag and an enabled flag, faders for
 * its values, and an optional filter that may handle or veto control changes. serialize writes the
 * state as text, and loadState reads it back. setEnabled(false) also calls enable, so a disabled
 * track is made active.
 */
package com.renvonix.multitracker.playback;

import com.renvonix.multitracker.effects2.BaseEffect;
import com.renvonix.multitracker.effects2.EffectsPanel;

public abstract class Track {
    private int id;
    protected AudioEngine engine;
    public EffectsPanel.ParamListener filter;
    public ChangeListener listener;
    public AudioConfig config;
    private boolean armed;
    public int slot = 0;
    public String deviceLabel = "Device";
    public Track parent;
    protected int level;
    public int faderCount;
    public Fader[] faders;
    protected boolean active;
    protected boolean enabled;
    public boolean selected;
    public boolean primary;
    public boolean checked;
    /**
     * These tokens start versioned saves: onToken when the track is enabled, offToken when it is
     * not.
     */
    protected String onToken = "V1";
    protected String offToken = "V0";

    public abstract int render(short[] buffer, int samples);

    public final AudioEngine getEngine() {
        return this.engine;
    }

    public int getLevel() {
        return this.level;
    }

    public void enable() {
        setActive(true);
    }

    public void disable() {
        setActive(false);
    }

    public void toggle() {
        setActive(!this.active);
    }

    public void setParent(Track p) {
        this.parent = p;
    }

    public boolean accepts(int control) {
        return true;
    }

    public int getValue(int control) {
        return 0;
    }

    public void setValue(int control, int value) {
    }

    public final int getControlValue(int control) {
        if (control == BaseEffect.BUTTON_SELECT)
            return this.active ? 0 : 1;
        if (control == BaseEffect.BUTTON_UNUSED)
            return this.enabled ? 1 : 0;
        return getValue(control);
    }

    public void refresh() {
        // Refresh travels up the parent chain, and PanTrack adds its own step after this.
        if (this.parent != null)
            this.parent.refresh();
    }

    public final int getRootId() {
        // The chain must end at a track with no parent, and the root id and armed flag come from
        // that track alone.
        Track p = this;
        while (p.parent != null)
            p = p.parent;
        return p.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final boolean isArmedRoot() {
        Track p = this;
        while (p.parent != null)
            p = p.parent;
        return p.armed;
    }

    public void loadState(String metadata) {
        this.enabled = false;
        if (metadata == null) {
            // With no saved state the track ends active and disabled, after onReset.
            enable();
            onReset();
            setEnabled(false);
            return;
        }
        try {
            String[] parts = metadata.split("_");
            int i = 1;
            boolean legacy = false;
            // Versioned form, for example V1_true_50: the track is enabled, active comes from the
            // second part, and values start at the third.
            if (parts[0].equals(this.onToken)) {
                setEnabled(true);
                if (Boolean.parseBoolean(parts[1])) {
                    enable();
                } else {
                    disable();
                }
            } else if (parts[0].equals(this.offToken)) {
                // The off token ignores the saved active part, since setEnabled(false) makes the
                // track active.
                setEnabled(false);
            } else {
                // Saves without a version token start with the active flag
                legacy = true;
                if (Boolean.parseBoolean(parts[0]))
                    enable();
                else
                    disable();
                // The legacy form, for example true_50, has its values starting at the second
                // part.
                i = 0;
            }
            int firstValue = i + 1;
            boolean savedActive = legacy;
            for (int v = firstValue; v < this.faderCount + firstValue; v++) {
                // Missing parts leave the remaining faders unchanged, and a part that fails to
                // parse is skipped.
                if (v < parts.length)
                    try {
                        int state = Integer.parseInt(parts[v]);
                        // In legacy form with getSavedValue returning 0, false_30 has a differing
                        // value, so the track ends enabled and inactive, while false_0 ends
                        // disabled and therefore active.
                        if (legacy && !this.active && state != getSavedValue(v))
                            savedActive = false;
                        setValue(v - firstValue, state);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            }
            if (savedActive) {
                setEnabled(false);
                return;
            }
            if (legacy)
                setEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled)
            enable();
    }

    public int getSavedValue(int control) {
        return 0;
    }

    public void onReset() {
    }

    public String serialize(String delimiter) {
        // With delimiter _, an enabled active track with one fader at 50 gives V1_true_50, the
        // form loadState reads.
        String state = (this.enabled ? this.onToken : this.offToken) + delimiter + this.active;
        for (int i = 0; i < this.faderCount; i++)
            state = state + delimiter + getValue(i);
        return state;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean hasFeature(int feature) {
        return false;
    }

    public boolean setControl(int control, int value) {
        if (control == BaseEffect.BUTTON_SELECT) {
            // A filter handles these buttons itself, and its answer is returned without changing
            // this track.
            if (this.filter != null)
                return this.filter.onParamChange(control, value);
            // Value 0 makes the track active, and any other value makes it inactive.
            if (value == 0)
                setActive(true);
            else
                disable();
            return true;
        }
        if (control == BaseEffect.BUTTON_REMOVE) {
            if (this.filter != null)
                return this.filter.onParamChange(control, value);
            if (value == 0)
                setActive(true);
            else
                disable();
            // Value 1 leaves the track inactive and enabled; any other value disables it, which
            // leaves it active.
            setEnabled(value == 1);
            return true;
        }
        if (control == BaseEffect.BUTTON_PARAM) {
            if (this.filter != null)
                return this.filter.onParamChange(control, value);
            // Value 1 gives an inactive, enabled track; otherwise setEnabled(false) makes the
            // track active again.
            disable();
            setEnabled(value == 1);
            return true;
        }
        // Any other control is taken as a fader index.
        return setFaderValue(control, value);
    }

    public boolean setFaderValue(int fader, int value) {
        // A filter can veto a fader change by returning false, and fader must be a valid index
        // into faders.
        if (this.filter != null && !this.filter.onParamChange(fader, value))
            return false;
        this.faders[fader].setValue(value);
        return true;
    }

    public final boolean isRunning() {
        // This reads the same flag as isActive.
        return this.active;
    }

    public void onStart() {
    }

    public static abstract interface ChangeListener {
        public abstract void onValueChanged(int value);
    }
}
