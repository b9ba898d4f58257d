/*
 * Shows the metronome settings dialog and applies most changes directly to the engine's Metronome
 * and to its volume and pan controls. The constructor reads the current values from the engine,
 * disables the track display and wires up the sliders and buttons. onClick steps the tempo, meter,
 * downbeat and count-off state and then notifies metronome.listener4. Holding a tempo button
 * starts a background thread that steps bpm and posts redraws through TickHandler. Closing the
 * dialog with OK or by cancelling runs saveSettings. It writes every setting to the default
 * SharedPreferences, resets engine playback flags and enables the track display again.
 */
package com.renvonix.multitracker.metronome;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.playback.AudioEngine;
import com.renvonix.multitracker.playback.AudioSource;
import com.renvonix.multitracker.playback.PanTrack;
import com.renvonix.multitracker.edit.ui.TextViewTimeSimple;
import com.renvonix.multitracker.edit.ui.TimeRuler;
import com.renvonix.multitracker.ui.ScreenMetrics;
import com.renvonix.multitracker.ui.TrackDisplay;
import com.renvonix.multitracker.ui.views.VolumeSeekBar;

import java.lang.ref.WeakReference;

public final class MetronomeDialog extends Dialog implements View.OnClickListener, View.OnLongClickListener, VolumeSeekBar.DoubleTapListener {
    /**
     * Runs on the looper of the thread that builds the dialog and holds the dialog only through a
     * WeakReference, so queued messages do not keep a closed dialog reachable.
     */
    private static final class TickHandler extends Handler {
        private final WeakReference dialogRef;

        public TickHandler(MetronomeDialog dialog) {
            this.dialogRef = new WeakReference(dialog);
        }

        public final void handleMessage(Message message) {
            MetronomeDialog metronomeDialog = (MetronomeDialog) this.dialogRef.get();
            // Message 2 is ignored. Message 4 records the current time when more than 20 ms have
            // passed since the last one. Message 0, sent by autoRepeat, redraws the tempo on this
            // handler's thread.
            if (metronomeDialog != null && message.what != 2) {
                if (message.what == 4) {
                    if (System.currentTimeMillis() > metronomeDialog.lastTickTime + 20) {
                        metronomeDialog.lastTickTime = System.currentTimeMillis();
                        return;
                    }
                } else if (message.what == 0) {
                    metronomeDialog.updateBpmText();
                }
            }
        }
    }

    // Stored as an offset from the minimum tempo of 20 BPM.
    int bpm;
    private Button bpmDownButton;
    private TextViewTimeSimple bpmText;
    private Button bpmUpButton;
    /**
     * Upper limit for the bpm offset, so the shown tempo goes no higher than 220 BPM.
     */
    int maxBpm;
    private ScreenMetrics metrics;
    AudioSource volume;
    TrackDisplay trackDisplay;
    private PanTrack pan;
    private Button countoffButton;
    private Button downbeatButton;
    private Button meterButton;
    Metronome metronome;
    AudioEngine engine;
    private Button okButton;
    private VolumeSeekBar panSlider;
    private VolumeSeekBar volumeSlider;
    long lastTickTime;
    Context context;
    private final TickHandler handler = new TickHandler(this);

    public MetronomeDialog(Context context, AudioEngine audioEngine, final TrackDisplay trackDisplay, ScreenMetrics screenMetrics) {
        super(context, R.style.dialog);
        this.bpm = 0;
        this.maxBpm = 200;
        this.metrics = screenMetrics;
        this.context = context;
        this.engine = audioEngine;
        this.trackDisplay = trackDisplay;
        // Stays disabled while the dialog is open; saveSettings enables it again.
        trackDisplay.setEnabled(false);
        this.volume = audioEngine.metroVolumeControl;
        this.pan = audioEngine.metroPanControl;
        this.metronome = audioEngine.metronome;
        this.engine.prepareMetronome();
        // getValue(0) gives the absolute tempo, which onClick writes back with setValue(0, bpm +
        // 20); for example, 120 BPM becomes an offset of 100.
        this.bpm = this.metronome.getValue(0) - 20;
        // Cancelling saves just as OK does, so both ways of closing persist the settings and
        // re-enable the track display.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                MetronomeDialog.this.saveSettings();
                MetronomeDialog.this.dismiss();
            }
        });
        setContentView(R.layout.metronomesettings);
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setTextColor(ContextCompat.getColor(this.context, R.color.white));
        textView.setMaxLines(1);
        textView.setText(R.string.metronome_dialog_title);
        textView.setTypeface(Typeface.DEFAULT, 1);
        this.volumeSlider = (VolumeSeekBar) findViewById(R.id.volseekbar);
        this.volumeSlider.setMax(100);
        this.volumeSlider.setThumb(ContextCompat.getDrawable(this.context, R.drawable.slider_button));
        this.volumeSlider.setBackgroundResource(R.drawable.metropannerback);
        this.volumeSlider.setProgressDrawable(ContextCompat.getDrawable(this.context, R.color.transparent));
        this.volumeSlider.setProgress(this.volume.getValue(0));
        this.volumeSlider.setDoubleTapListener(this);
        // Each slider move writes its 0–100 position straight to the control; saveSettings later
        // stores both the slider position and the control's value.
        this.volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                MetronomeDialog.this.volume.setValue(0, seekBar.getProgress());
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.panSlider = (VolumeSeekBar) findViewById(R.id.panseekbar);
        this.panSlider.setMax(100);
        this.panSlider.setThumb(ContextCompat.getDrawable(this.context, R.drawable.slider_button));
        this.panSlider.setBackgroundResource(R.drawable.metropannerback);
        this.panSlider.setProgressDrawable(ContextCompat.getDrawable(this.context, R.color.transparent));
        this.panSlider.setProgress(this.pan.getValue(0));
        this.panSlider.setDoubleTapListener(this);
        this.panSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                MetronomeDialog.this.pan.setValue(0, seekBar.getProgress());
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.downbeatButton = (Button) findViewById(R.id.downbeatbutton);
        this.countoffButton = (Button) findViewById(R.id.countoffbutton);
        this.meterButton = (Button) findViewById(R.id.meterbutton);
        this.downbeatButton.setOnClickListener(this);
        this.countoffButton.setOnClickListener(this);
        this.meterButton.setOnClickListener(this);
        int dimension = (int) context.getResources().getDimension(R.dimen.metro_dialog_button);
        int dimension2 = (int) context.getResources().getDimension(R.dimen.metro_dialog_button_margin);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dimension, -2);
        layoutParams.weight = 0.0f;
        layoutParams.leftMargin = dimension2;
        layoutParams.rightMargin = dimension2;
        this.bpmText = (TextViewTimeSimple) findViewById(R.id.bpmtext);
        this.bpmText.setGravity(Gravity.CENTER_HORIZONTAL);
        this.bpmText.setTextColor(ContextCompat.getColor(this.context, R.color.computergreen));
        // Redraws the digits whenever the view changes size.
        this.bpmText.setOnSizeChangedListener(new TextViewTimeSimple.SizeChangedListener() {
            public final void onChanged() {
                MetronomeDialog.this.updateBpmText();
            }
        });
        this.bpmDownButton = (Button) findViewById(R.id.bpmdownbutton);
        this.bpmUpButton = (Button) findViewById(R.id.bpmupbutton);
        this.bpmDownButton.setOnClickListener(this);
        this.bpmDownButton.setOnLongClickListener(this);
        this.bpmUpButton.setOnClickListener(this);
        this.bpmUpButton.setOnLongClickListener(this);
        // The labels are filled after all views are found, because updateBpmText also writes the
        // meter button's text.
        updateBpmText();
        this.okButton = (Button) findViewById(R.id.okbutton);
        this.okButton.setText(R.string.okbutton);
        this.okButton.setOnClickListener(this);
        updateCountoffLabel();
        updateDownbeatLabel();
    }

    /**
     * Count-off state is kept in metronome.playing and metronome.beatIndex. When not playing the
     * label shows off; beatIndex 2 shows two bars, and otherwise it shows one bar.
     */
    private void updateCountoffLabel() {
        if (this.metronome.playing) {
            if (this.metronome.beatIndex > 1) {
                this.countoffButton.setText(R.string.intro_twobars);
                return;
            } else {
                this.countoffButton.setText(R.string.intro_onebar);
                return;
            }
        }
        this.countoffButton.setText(R.string.off);
    }

    /**
     * Splits the tempo into digit images from TimeRuler.DIGITS, after resetting all three to digit
     * 0. For example, 135 gives 1, 3, 5 with length 3, and 85 gives 8, 5 with length 2.
     */
    final void updateBpmText() {
        TextViewTimeSimple bpmText = this.bpmText;
        int bpmValue = this.bpm + 20;
        bpmText.value = bpmValue;
        try {
            // Show the tempo as up to three digit images.
            bpmText.startIndex = 0;
            bpmText.digits[0] = TimeRuler.DIGITS[0];
            bpmText.digits[1] = TimeRuler.DIGITS[0];
            bpmText.digits[2] = TimeRuler.DIGITS[0];
            if (bpmValue < 10) {
                bpmText.digits[0] = TimeRuler.DIGITS[bpmValue];
                bpmText.length = 1;
            } else if (bpmValue < 100) {
                bpmText.digits[0] = TimeRuler.DIGITS[bpmValue / 10];
                bpmText.digits[1] = TimeRuler.DIGITS[bpmValue % 10];
                bpmText.length = 2;
            } else {
                bpmText.digits[0] = TimeRuler.DIGITS[bpmValue / 100];
                bpmText.digits[1] = TimeRuler.DIGITS[bpmValue % 100 / 10];
                bpmText.digits[2] = TimeRuler.DIGITS[bpmValue % 10];
                bpmText.length = 3;
            }
            bpmText.postInvalidate();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // The meter button shares this refresh and shows, for example, 3/4 for three beats per
        // bar.
        this.meterButton.setText(this.metronome.beatsPerBar + "/4");
    }

    private void updateDownbeatLabel() {
        if (this.metronome.clickEnabled) {
            this.downbeatButton.setText(R.string.on);
        } else {
            this.downbeatButton.setText(R.string.off);
        }
    }

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // A dim amount of 0 leaves the screen behind the dialog undimmed.
            attributes.dimAmount = 0.0f;
            window.setAttributes(attributes);
        }
    }

    /**
     * Returning true consumes the long press, so releasing the button does not also run onClick's
     * single step.
     */
    public final boolean onLongClick(View view) {
        if (view == this.bpmDownButton) {
            autoRepeat(this.bpmDownButton);
        } else if (view == this.bpmUpButton) {
            autoRepeat(this.bpmUpButton);
        }
        return true;
    }

    public final void onClick(View view) {
        if (view == this.bpmDownButton) {
            // The tempo moves by one and the offset stays within 0 to maxBpm, that is 20–220 BPM;
            // the metronome receives the absolute tempo straight away.
            if (this.bpm > 0) {
                this.bpm--;
            }
            updateBpmText();
            this.metronome.setValue(0, this.bpm + 20);
        } else if (view == this.bpmUpButton) {
            if (this.bpm < this.maxBpm) {
                this.bpm++;
            }
            updateBpmText();
            this.metronome.setValue(0, this.bpm + 20);
        } else if (view == this.meterButton) {
            // The meter cycles 2, 3, 4, 5 and back to 2; any value of 5 or more also wraps to 2.
            if (this.metronome.beatsPerBar < 5) {
                this.metronome.beatsPerBar++;
            } else {
                this.metronome.beatsPerBar = 2;
            }
            updateBpmText();
        } else if (view == this.downbeatButton) {
            Metronome metronome = this.metronome;
            metronome.clickEnabled = !metronome.clickEnabled;
            updateDownbeatLabel();
        } else if (view == this.countoffButton) {
            // The count-off cycles off, one bar, two bars and back to off, with playing set in
            // both bar states; a beatIndex other than 0, 1 or 2 is left unchanged.
            if (this.metronome.beatIndex == 0) {
                this.metronome.beatIndex = 1;
                this.metronome.playing = true;
            } else if (this.metronome.beatIndex == 1) {
                this.metronome.beatIndex = 2;
            } else if (this.metronome.beatIndex == 2) {
                this.metronome.beatIndex = 0;
                this.metronome.playing = false;
            }
            updateCountoffLabel();
        } else if (view == this.okButton) {
            saveSettings();
            dismiss();
        }
        // Runs after every button, OK included, so the listener sees the state after the change.
        if (this.metronome.listener4 != null) {
            this.metronome.listener4.onChanged(this.metronome);
        }
    }

    /**
     * Called from both OK and cancel.
     */
    public final void saveSettings() {
        this.trackDisplay.setEnabled(true);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        // bpm is stored as the offset from 20, not as the absolute tempo.
        edit.putInt("metronomeSpeed", this.bpm);
        edit.putInt("metronomePanning", this.panSlider.getProgress());
        edit.putInt("metronomeVolume", this.volumeSlider.getProgress());
        edit.putInt("metronomeIntroNrOfMeasures", this.metronome.beatIndex);
        edit.putBoolean("metronomeAccentOn", this.metronome.clickEnabled);
        edit.putBoolean("isPlayingIntro", this.metronome.playing);
        edit.putBoolean("isPlayingSolo", this.metronome.playingSolo);
        edit.putInt("metronomeAccent", this.metronome.timeSignatureIndex);
        edit.putInt("metronomeBeatsPerBar", this.metronome.beatsPerBar);
        edit.putInt("metroVolume", this.volume.getValue(0));
        edit.putInt("metroPanning", this.pan.getValue(0));
        // commit writes synchronously, so the settings are stored before the engine flags below
        // are reset.
        edit.commit();
        // After saving, the engine goes back to mode 0 with no pending pause, the metronome level
        // is set to 0 and muted takes the value held in savedMuted; needsRefresh is then set.
        this.engine.mode = 0;
        this.engine.pauseRequested = false;
        this.engine.metronome.setLevel(0);
        Metronome metronome = this.engine.metronome;
        metronome.muted = metronome.savedMuted;
        this.engine.needsRefresh = true;
    }

    // Steps the tempo while the button is held, speeding up over time.
    private void autoRepeat(final Button button) {
        new Thread() {
            public final void run() {
                long lastStep = 0;
                // The first step runs at once because lastStep starts at 0. Each later step waits
                // 1 ms less (39, 38 and so on) and stays at 10 ms from the 30th step onwards.
                int delay = 40;
                // Checks isPressed in a loop without sleeping until the button is released.
                while (button.isPressed()) {
                    if (System.currentTimeMillis() > lastStep + ((long) delay)) {
                        lastStep = System.currentTimeMillis();
                        delay--;
                        if (delay < 10) {
                            delay = 10;
                        }
                        if (button == MetronomeDialog.this.bpmDownButton) {
                            if (MetronomeDialog.this.bpm > 0) {
                                MetronomeDialog.this.bpm--;
                            }
                            // bpm changes on this background thread, so the redraw is sent as
                            // message 0 to the handler rather than touching views from here.
                            MetronomeDialog.this.handler.sendEmptyMessage(0);
                        } else if (button == MetronomeDialog.this.bpmUpButton) {
                            if (MetronomeDialog.this.bpm < MetronomeDialog.this.maxBpm) {
                                MetronomeDialog.this.bpm++;
                            }
                            MetronomeDialog.this.handler.sendEmptyMessage(0);
                        }
                    }
                }
                // The metronome receives the new tempo only once, after the button is released.
                MetronomeDialog.this.metronome.setValue(0, MetronomeDialog.this.bpm + 20);
            }
        }.start();
    }

    @Override
    public final void onDoubleTap2(VolumeSeekBar volumeSeekBar) {
        // A double tap moves the slider back to 50 after 100 ms. When that changes the value,
        // setProgress fires the change listener above, which writes 50 to the volume or pan
        // control.
        if (volumeSeekBar == this.volumeSlider) {
            this.volumeSlider.postDelayed(new Runnable() {
                public final void run() {
                    MetronomeDialog.this.volumeSlider.setProgress(50);
                }
            }, 100);
        } else if (volumeSeekBar == this.panSlider) {
            this.panSlider.postDelayed(new Runnable() {
                public final void run() {
                    MetronomeDialog.this.panSlider.setProgress(50);
                }
            }, 100);
        }
    }
}
