/*
 * Keeps the rack of effect views in step with a track's enabled inserts. The constructor sets up
 * the RackScreen, derives knobWidth and the FxPanel container, then loads the engine's selected
 * track. loadTrack rebuilds the whole list. updateEffectSlot later adds or drops a single effect
 * inside a runnable handed to postToOuter. removeEffect handles one view that the user removes.
 * All three methods share the effects list and the button layout, and they keep one list entry per
 * effect view placed in that layout.
 */
package com.renvonix.multitracker.effects2;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.playback.Track2;
import com.renvonix.multitracker.playback.ValueQuintet;
import com.renvonix.multitracker.effects.ParametricEqualizer;
import com.renvonix.multitracker.ui.RackScreen;
import com.renvonix.multitracker.ui.ScreenMetrics;

import java.util.ArrayList;
import java.util.Iterator;

public final class EffectsPanel {
    public FxPanel container;
    Context context;
    RackScreen layoutUpdater;
    /**
     * Effects in the order their views were added; an equalizer insert contributes one entry per
     * shown band.
     */
    ArrayList<BaseEffect> effects;
    ScreenMetrics ui;
    public AudioEngine project;
    public int knobWidth;

    public EffectsPanel(Activity parentActivity, AudioEngine project, ScreenMetrics uiMetrics, View rackViewRoot) {
        this.context = parentActivity;
        this.project = project;
        this.ui = uiMetrics;
        this.layoutUpdater = new RackScreen(uiMetrics, context, parentActivity, rackViewRoot);
        this.knobWidth = ContextCompat.getDrawable(context, R.drawable.fxbutton_under).getIntrinsicWidth();
        // The drawable's intrinsic width times shadowScale, e.g. 120 px at a scale of 0.5 gives
        // 60; EqualizerFx and PhaserFx use it as the side of their square controls.
        this.knobWidth = (int) (this.knobWidth * this.ui.shadowScale);
        this.container = new FxPanel(context, this, this.project);
        loadTrack(this.project.getSelectedTrack());
    }

    public final void updateEffectSlot(final int slot, final Track2 track) {
        if (track == null) return;
        // Created here, before posting, so the runnable can add to it even when no track has been
        // loaded yet.
        if (this.effects == null) this.effects = new ArrayList<BaseEffect>();
        this.layoutUpdater.postToOuter(new Runnable() {
            @Override
            public final void run() {
                // The container is taken out of the rack first and put back at the end of the
                // runnable, after whichever branch changed the effect views.
                layoutUpdater.removeFromRack(container.screenView);
                // Type 15 is the fxType EqualizerFx sets; slot numbers are compared directly with
                // BaseEffect.fxType values here and below.
                if (slot == 15) {
                    // a new equalizer band is the last enabled one
                    int visibleIndex = ((ParametricEqualizer) track.getInsertByType(slot)).enabledCount;
                    // With enabledCount 3 the new view edits band 2.
                    BaseEffect newEffect = new EqualizerFx(context, project, EffectsPanel.this, visibleIndex - 1);
                    newEffect.attachChannel(track);
                    newEffect.updateVisibility();
                    layoutUpdater.addToButtonLayout(newEffect.screenView);
                    effects.add(newEffect);
                } else if (!track.getInsertByType(slot).isEnabled()) {
                    BaseEffect toRemove = null;
                    Iterator<BaseEffect> it = effects.iterator();
                    while (it.hasNext()) {
                        BaseEffect f = it.next();
                        if (f.fxType == slot) {
                            toRemove = f;
                            break;
                        }
                    }
                    if (toRemove != null) {
                        layoutUpdater.removeFromButtonLayout(toRemove.screenView);
                        effects.remove(toRemove);
                    }
                } else {
                    // Any other enabled slot gets its effect from the BaseEffect.create factory,
                    // keyed by the slot number.
                    BaseEffect newEffect = BaseEffect.create(context, slot, project, EffectsPanel.this);
                    newEffect.attachChannel(track);
                    newEffect.updateVisibility();
                    layoutUpdater.addToButtonLayout(newEffect.screenView);
                    effects.add(newEffect);
                    // This sync message carries BUTTON_PARAM with value 1 for this slot.
                    if (project.liveMixEnabled) {
                        ValueQuintet changeTuple = new ValueQuintet();
                        // The tuple holds position, track level, slot, parameter and value, the
                        // same order PhaserFx passes to the ValueQuintet constructor.
                        changeTuple.first = project.playbackPosition;
                        changeTuple.second = track.getLevel();
                        changeTuple.third = slot;
                        changeTuple.fourth = BaseEffect.BUTTON_PARAM;
                        changeTuple.fifth = 1;
                        project.addAction(changeTuple);
                    }
                }
                layoutUpdater.addToRack(container.screenView);
                showContainer();
            }
        });
    }

    public final void removeEffect(BaseEffect effect) {
        // release runs before the view is taken out; for EqualizerFx it bypasses and disables the
        // band. The list removal is skipped when no list exists yet.
        effect.release();
        layoutUpdater.removeFromButtonLayout(effect.screenView);
        if (this.effects != null) this.effects.remove(effect);
    }

    public final void loadTrack(Track2 mediaTrack) {
        // A null track leaves the current views and list untouched.
        if (mediaTrack == null) return;
        layoutUpdater.clearButtonLayout();
        if (effects == null) {
            effects = new ArrayList<BaseEffect>();
        } else {
            Iterator<BaseEffect> it = effects.iterator();
            while (it.hasNext()) {
                BaseEffect f = it.next();
                // Each old effect gets clearListener before the list is emptied; the new views are
                // then built from scratch.
                f.clearListener();
            }
            effects.clear();
        }

        // The container is bound to the new track before any effect view is created.
        container.attachChannel(mediaTrack);

        // Loops over project.eqOrder.length, so mediaTrack.inserts needs at least that many
        // entries.
        for (int i = 0; i < project.eqOrder.length; i++) {
            Track insert = mediaTrack.inserts[i];
            if (insert.isEnabled()) {
                if (insert.slot == 15) {
                    ParametricEqualizer eq = (ParametricEqualizer) insert;
                    // Only the first enabledCount bands are scanned, and bands among them whose
                    // enabled2 flag is false are skipped. k is kept as the band index, so skipping
                    // band 1 yields views for bands 0 and 2.
                    for (int k = 0; k < eq.enabledCount; k++) {
                        if (!eq.enabled2[k]) continue;
                        BaseEffect newEffect = new EqualizerFx(context, project, EffectsPanel.this, k);
                        newEffect.attachChannel(mediaTrack);
                        newEffect.updateVisibility();
                        layoutUpdater.addToButtonLayout(newEffect.screenView);
                        effects.add(newEffect);
                    }

                } else {
                    BaseEffect newEffect = BaseEffect.create(context, insert.slot, project, this);
                    newEffect.attachChannel(mediaTrack);
                    newEffect.updateVisibility();
                    layoutUpdater.addToButtonLayout(newEffect.screenView);
                    effects.add(newEffect);
                }
            }
        }

        // Same remove-then-add step as in updateEffectSlot, followed by a scroll to the top of the
        // rack.
        layoutUpdater.removeFromRack(container.screenView);
        layoutUpdater.addToRack(container.screenView);
        layoutUpdater.scrollRackToTop();

    }

    public final void showContainer() {
        container.screenView.setVisibility(View.VISIBLE);
    }

    /**
     * Callback taking a parameter id and its new value and returning a boolean.
     */
    public interface ParamListener {
        boolean onParamChange(int paramId, int newValue);
    }
}
