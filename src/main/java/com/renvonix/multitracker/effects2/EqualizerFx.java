/*
 * Shows one band of a parametric equalizer insert as an effect panel, with level and Q knobs plus
 * buttons for the band's filter type and frequency. Each instance carries its band index and reads
 * and writes only that band of the ParametricEqualizer held in channel. channel must be attached
 * before createView, which reads the band's type name and frequency text. The select button
 * toggles the band's bypass flag. The remove button goes through the owning EffectsPanel, whose
 * removeEffect calls release. The filter type list and FrequencyDialog edit the band in place.
 */
package com.renvonix.multitracker.effects2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.dialog2.FrequencyDialog;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.Track;
import com.renvonix.multitracker.effects.ParametricEqualizer;
import com.renvonix.multitracker.ui.views.FxTurnButton;

public final class EqualizerFx extends BaseEffect {
    Button filterTypeButton;
    Button frequencyButton;
    /**
     * Index into the equalizer's per-band arrays such as bypassed and enabled2; EffectsPanel
     * passes a band position, not a count.
     */
    int bandIndex;

    public EqualizerFx(Context context, AudioEngine engine, EffectsPanel owner, int bandIndex) {
        super(context, engine, owner);
        this.fxType = 15;
        this.bandIndex = bandIndex;
        bindTrack();
    }

    /**
     * Marks the band both bypassed and disabled, then calls updateActive; since enabled2 becomes
     * false, a later loadTrack builds no view for this band.
     */
    @Override
    public final void release() {
        ((ParametricEqualizer) channel).bypassed[bandIndex] = true;
        ((ParametricEqualizer) channel).enabled2[bandIndex] = false;
        ((ParametricEqualizer) channel).updateActive();
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final void createView() {
        if (screenView == null) {
            super.createView();
            screenView.findViewById(R.id.colorcontainer).setBackgroundColor(
                    ContextCompat.getColor(screenView.getContext(), R.color.equalizer));
            nameImage.setBackgroundResource(R.drawable.fxname_eq);
            // Only level and Q are knobs; the last two labelIds entries label the buttons added
            // below.
            knobs = new FxTurnButton[2];
            labelIds = new int[] { R.string.fx_button_level, R.string.fx_button_q, R.string.fx_button_filtertype,
                    R.string.fx_button_frequency };
            setupButtons();
            // 3 dp rounded to the nearest pixel, the same inset the knob layouts use.
            int insetPx = (int) (uiScale.density * 3.0f + 0.5f);
            filterTypeButton = new Button(this.context);
            filterTypeButton.setBackgroundResource(R.drawable.btn_options);
            filterTypeButton.setText(((ParametricEqualizer) channel).getTypeName(bandIndex));
            filterTypeButton.setOnClickListener(this);
            frequencyButton = new Button(this.context);
            frequencyButton.setBackgroundResource(R.drawable.btn_options);
            frequencyButton.setText(((ParametricEqualizer) channel).getFrequencyText(bandIndex));
            frequencyButton.setOnClickListener(this);
            LinearLayout filterLayout = new LinearLayout(this.context);
            filterLayout.setOrientation(LinearLayout.VERTICAL);
            // Both buttons are square at the owner's scaled knob width, so they match the knob
            // size used by PhaserFx.
            LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(owner.knobWidth, owner.knobWidth);
            filterParams.gravity = Gravity.CENTER_HORIZONTAL;
            filterParams.topMargin = insetPx;
            filterLayout.addView(filterTypeButton, filterParams);
            TextView filterLabel = new TextView(this.context);
            filterLabel.setText(labelIds[2]);
            filterLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            applyTextSize(filterLabel, R.dimen.font_size_fx);
            filterLabel.setTextColor(getTextColor());
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
            // The label rises 8 dp into the button area and leaves 10 dp below it; this params
            // object is reused for the frequency label.
            labelParams.topMargin = (int) (uiScale.density * -8.0f);
            labelParams.gravity = Gravity.CENTER_HORIZONTAL;
            labelParams.bottomMargin = (int) (uiScale.density * 10.0f);
            filterLayout.addView(filterLabel, labelParams);
            // Equal weight and a small top inset; the same params object also places the frequency
            // column.
            LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(-1, -2);
            weightParams.topMargin = insetPx;
            weightParams.leftMargin = 0;
            weightParams.rightMargin = 0;
            weightParams.weight = 1.0f;
            mainPanel.addView(filterLayout, weightParams);
            LinearLayout frequencyLayout = new LinearLayout(this.context);
            frequencyLayout.setOrientation(LinearLayout.VERTICAL);
            frequencyLayout.addView(frequencyButton, filterParams);
            TextView frequencyLabel = new TextView(context);
            frequencyLabel.setText(labelIds[3]);
            frequencyLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            applyTextSize(frequencyLabel, R.dimen.font_size_fx);
            frequencyLabel.setTextColor(getTextColor());
            frequencyLayout.addView(frequencyLabel, labelParams);
            mainPanel.addView(frequencyLayout, weightParams);
        }

        updateButtons();
    }

    /**
     * Hands the channel, the knob's index and the band index to each knob, refreshes the
     * equalizer's active state, then syncs the select highlight.
     */
    @Override
    public final void updateButtons() {
        ((FxTurnButton) knobs[0]).onValueChanged(channel, 0, bandIndex);
        ((FxTurnButton) knobs[1]).onValueChanged(channel, 1, bandIndex);
        ((ParametricEqualizer) channel).updateActive();
        updateSelectState();
    }

    @Override
    protected final void updateSelectState() {
        // Highlighted while the band is active, i.e. while its bypassed flag is false.
        setSelectHighlight(!((ParametricEqualizer) channel).bypassed[bandIndex]);
    }

    @Override
    public final void onClick(View clickedView) {
        // Toggles only this band's bypass flag; refreshActive and updateVisibility then bring the
        // equalizer and the panel in line with it.
        if (clickedView == selectButton) {
            ((ParametricEqualizer) channel).bypassed[bandIndex] = !((ParametricEqualizer) channel).bypassed[bandIndex];
            ((ParametricEqualizer) channel).refreshActive();
            updateVisibility();
        } else if (clickedView == removeButton) {
            // removeEffect calls release first, so the band is disabled before track.cacheNames
            // runs.
            owner.removeEffect(this);
            track.cacheNames();
        } else if (clickedView == filterTypeButton) {
            final Context ctx = context;
            // Captured as a final local so the dialog callback uses the channel this panel held
            // when the dialog opened.
            final Track channel = this.channel;
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("FILTER TYPE");
            // The list index becomes the type value, so picking LOWPASS sends 1 and HIGHSHELF
            // sends 6.
            builder.setItems(new String[] { "BANDPASS", "LOWPASS", "HIGHPASS", "NOTCH", "PEAK", "LOWSHELF",
                    "HIGHSHELF" }, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // parameter 3 is the filter type of the band
                    ((ParametricEqualizer) channel).setParam(bandIndex, 3, which);
                    // The label is read back from the equalizer instead of taken from the chosen
                    // string, so it shows what the model stored.
                    filterTypeButton.setText(((ParametricEqualizer) channel).getTypeName(bandIndex));
                }
            });
            builder.show();
        } else if (clickedView == frequencyButton) {
            FrequencyDialog freqDialog = new FrequencyDialog(this.context, (ParametricEqualizer) this.channel,
                    this.bandIndex, this);
            freqDialog.show();
        }
    }

    /**
     * Re-reads the band's frequency text into the button; it needs createView to have run, since
     * frequencyButton is built there.
     */
    public final void refreshFrequencyButton() {
        frequencyButton.setText(((ParametricEqualizer) channel).getFrequencyText(bandIndex));
    }
}
