/*
 * Lets the user adjust the latency correction offset in a dialog and stores it in the default
 * shared preferences, with a separate key for stereo input. The constructor builds the help text,
 * then loads the stored value and divides it by 10, so the dialog works in hundredths of a second.
 * Taps, the seek bar and held buttons all change offsetValue and then call updateOffsetText, which
 * refreshes both the label and the bar. Pressing OK calls saveOffset, which multiplies by 10 again
 * before writing. Held buttons run a background stepping thread that asks for redraws through a
 * weakly referencing handler.
 */
package com.renvonix.multitracker.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvonix.multitracker.R;

import java.lang.ref.WeakReference;

public final class LatencyDialog implements View.OnClickListener, View.OnLongClickListener {
    private Button offsetDownButton;
    private Button offsetUpButton;
    private TextView offsetText;
    SeekBar offsetBar;
    private Button cancelButton;
    /**
     * Offset in hundredths of a second, kept between minOffset and maxOffset by the buttons; the
     * stored preference is ten times this.
     */
    int offsetValue;
    int maxOffset;
    int minOffset;
    private final LatencyDialogHandler handler;
    /**
     * Timestamp refreshed by handler message 4, at most once every 20 ms.
     */
    long lastHandleTime;
    /**
     * Fallback stored value when no preference exists; 130 loads as 13 and shows as 0.13s.
     */
    public static int defaultOffset;
    Context context;

    public LatencyDialog(final Context context) {
        this.offsetValue = 0;
        this.maxOffset = 200;
        this.minOffset = -200;
        // Created on the constructing thread, so messages posted from the repeat thread are
        // handled on that thread's looper.
        this.handler = new LatencyDialogHandler(this);
        this.context = context;
        final View inflate = View.inflate(context, R.layout.latency_correction, null);
        // The dimension in pixels divided by density gives dp, and that is scaled by 1.5;
        // setTextSize(float) treats the result as sp.
        final float n = (float) (context.getResources().getDimension(R.dimen.base_dialog_text11) / context.getResources().getDisplayMetrics().density * 1.5);
        final LinearLayout suggestionsLayout = (LinearLayout) inflate.findViewById(R.id.suggestionslayout);
        final TextView textView = new TextView(context);
        textView.setText(R.string.dialog_syncinfo_text_1);
        textView.setTextSize(n);
        suggestionsLayout.addView((View) textView);
        final TextView textView2 = new TextView(context);
        textView2.setText(R.string.dialog_syncinfo_text_2);
        textView2.setTextSize(n);
        suggestionsLayout.addView((View) textView2);
        final TextView textView3 = new TextView(context);
        textView3.setText(R.string.dialog_syncinfo_text_3);
        textView3.setTextSize(n);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the last help line then gets a 10 dp bottom
        // margin, converted to pixels.
        suggestionsLayout.addView((View) textView3, new LinearLayout.LayoutParams(-1, -2));
        ((LinearLayout.LayoutParams) textView3.getLayoutParams()).bottomMargin = (int) (context.getResources().getDisplayMetrics().density * 10.0f);
        this.offsetText = (TextView) inflate.findViewById(R.id.offsettext);
        this.offsetBar = (SeekBar) inflate.findViewById(R.id.offsetbar);
        (this.offsetDownButton = (Button) inflate.findViewById(R.id.offsetdownbutton)).setText(R.string.button_minus);
        this.offsetDownButton.setOnClickListener((View.OnClickListener) this);
        this.offsetDownButton.setOnLongClickListener((View.OnLongClickListener) this);
        (this.offsetUpButton = (Button) inflate.findViewById(R.id.offsetupbutton)).setText(R.string.button_plus);
        this.offsetUpButton.setOnClickListener((View.OnClickListener) this);
        this.offsetUpButton.setOnLongClickListener((View.OnLongClickListener) this);
        // The seek bar runs from 0 to maxOffset and follows offsetValue (a negative offset shows as 0).
        this.offsetBar.setMax(this.maxOffset);
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Mono and stereo input keep separate offsets: a channel count of 2 selects the
        // offset_stereo key, and any other count uses the offset key.
        final int int1 = defaultSharedPreferences.getInt("micNrOfChannels", 1);
        this.offsetValue = defaultSharedPreferences.getInt("offset", LatencyDialog.defaultOffset);
        if (int1 == 2) {
            this.offsetValue = defaultSharedPreferences.getInt("offset_stereo", LatencyDialog.defaultOffset);
        }
        // Preferences hold ten times the dialog value, so 130 becomes 13; integer division drops
        // the last digit, so 135 also becomes 13.
        this.offsetValue /= 10;
        this.updateOffsetText();
        this.offsetBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // The setProgress call in updateOffsetText arrives here with fromUser false and is
                // ignored, so only user drags change the value.
                if (fromUser) {
                    LatencyDialog.this.offsetValue = progress;
                    LatencyDialog.this.updateOffsetText();
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        // OK saves the current value; CANCEL closes without writing anything.
        final AlertDialog.Builder setPositiveButton = new AlertDialog.Builder(context).setTitle(R.string.tracksynctitle).setPositiveButton("OK", (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                LatencyDialog.this.saveOffset();
            }
        });
        setPositiveButton.setNegativeButton("CANCEL", (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
            }
        });
        setPositiveButton.setView(inflate);
        setPositiveButton.show();
    }

    /**
     * Formats offsetValue as seconds with two decimals by padding a trailing zero: 10 gives 0.1
     * then 0.10s, -10 gives -0.1 then -0.10s, and 13 stays 0.13s. It also moves the seek bar to
     * the same value, so label and bar agree after each change.
     */
    final void updateOffsetText() {
        final float n = this.offsetValue / 100.0f;
        String string = String.valueOf(n);
        if (n < 0.0f && string.length() < 5) {
            string += "0";
        } else if (string.length() < 4) {
            string += "0";
        }
        offsetText.setText(string + "s");
        offsetBar.setProgress(this.offsetValue);
    }

    @Override
    public final boolean onLongClick(View v) {
        if (v == this.offsetDownButton) {
            this.startRepeat(this.offsetDownButton);
        } else if (v == this.offsetUpButton) {
            this.startRepeat(this.offsetUpButton);
        }
        return true;
    }

    @Override
    public final void onClick(final View view) {
        if (view == this.offsetDownButton) {
            // Single taps step by one hundredth of a second, within minOffset and maxOffset.
            if (this.offsetValue > this.minOffset) {
                --this.offsetValue;
            }
            this.updateOffsetText();
        } else if (view == this.offsetUpButton) {
            if (this.offsetValue < this.maxOffset) {
                ++this.offsetValue;
            }
            this.updateOffsetText();
        } else if (view == this.cancelButton) {
            this.saveOffset();
        }
    }

    public final void saveOffset() {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        // Reverses the load-time division, so 13 is written as 130.
        this.offsetValue *= 10;
        final int int1 = defaultSharedPreferences.getInt("micNrOfChannels", 1);
        if (int1 == 2) {
            edit.putInt("offset_stereo", this.offsetValue);
        } else {
            edit.putInt("offset", this.offsetValue);
        }
        // commit writes synchronously on the calling thread.
        edit.commit();
    }

    // steps the offset while the button is held, speeding up the longer it is held
    private void startRepeat(final Button btn) {
        new Thread() {
            @Override
            public final void run() {
                // The thread polls btn.isPressed() and ends once the button is released.
                long lastStep = 0L;
                // Delay between steps in milliseconds: it starts at 60 and drops by 1 with each
                // step down to a floor of 1, so after about 60 steps the value changes roughly
                // every millisecond.
                int interval = 60;
                while (btn.isPressed()) {
                    if (System.currentTimeMillis() > lastStep + interval) {
                        lastStep = System.currentTimeMillis();
                        if (--interval <= 0) {
                            interval = 1;
                        }
                        if (btn == LatencyDialog.this.offsetDownButton) {
                            if (LatencyDialog.this.offsetValue > LatencyDialog.this.minOffset) {
                                --LatencyDialog.this.offsetValue;
                            }
                            // The value is changed on this thread, but the label and bar are
                            // updated through message 0 on the handler's thread; continue skips
                            // the up-button check.
                            LatencyDialog.this.handler.sendEmptyMessage(0);
                            continue;
                        }
                        if (btn == LatencyDialog.this.offsetUpButton) {
                            if (LatencyDialog.this.offsetValue < LatencyDialog.this.maxOffset) {
                                ++LatencyDialog.this.offsetValue;
                            }
                            LatencyDialog.this.handler.sendEmptyMessage(0);
                        }
                    }
                }
            }
        }.start();
    }

    static {
        defaultOffset = 130;
    }

    private static final class LatencyDialogHandler extends Handler
    {
        /**
         * Weak, so a queued message does not keep the dialog alive; messages arriving after it is
         * collected are dropped.
         */
        private final WeakReference<LatencyDialog> owner;

        public LatencyDialogHandler(LatencyDialog referent) {
            this.owner = new WeakReference<>(referent);
        }

        @Override
        public final void handleMessage(final Message msg) {
            final LatencyDialog latencyDialog = this.owner.get();
            if (latencyDialog != null) {
                // Codes 2 and 1 step the seek bar up and down within its range, 4 refreshes
                // lastHandleTime at most every 20 ms, and 0 reruns updateOffsetText; startRepeat
                // posts only 0.
                if (msg.what == 2) {
                    if (latencyDialog.offsetBar.getProgress() < latencyDialog.offsetBar.getMax()) {
                        latencyDialog.offsetBar.setProgress(latencyDialog.offsetBar.getProgress() + 1);
                    }
                } else if (msg.what == 1) {
                    if (latencyDialog.offsetBar.getProgress() > 0) {
                        latencyDialog.offsetBar.setProgress(latencyDialog.offsetBar.getProgress() - 1);
                    }
                } else if (msg.what == 4) {
                    if (System.currentTimeMillis() > latencyDialog.lastHandleTime + 20L) {
                        latencyDialog.lastHandleTime = System.currentTimeMillis();
                    }
                } else if (msg.what == 0) {
                    latencyDialog.updateOffsetText();
                }
            }
        }
    }
}
