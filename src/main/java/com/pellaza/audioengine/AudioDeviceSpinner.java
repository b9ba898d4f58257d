/*
 * A spinner that lists audio devices and always starts with one "auto select" entry with id 0 at
 * position 0. Once setDirectionType has been called, a DeviceCallback built around this spinner is
 * registered with the AudioManager. From then on it is unregistered whenever the view leaves the
 * window and registered again when the view returns. findItemPosition maps a device id back to its
 * adapter position, and setList appends entries after those already present.
 */
package com.pellaza.audioengine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatSpinner;

import app.audio.widget.AudioDeviceAdapter;
import app.audio.widget.AudioDeviceItem;
import app.audio.widget.DeviceCallback;
import app.audio.widget.R;

import java.util.List;

public class AudioDeviceSpinner extends AppCompatSpinner {
    public static final String TAG = AudioDeviceSpinner.class.getName();
    public AudioDeviceAdapter adapter;
    public AudioManager audioManager;
    public int directionType;
    public DeviceChangeListener listener;
    private DeviceCallback deviceCallback;

    public interface DeviceChangeListener {
        void onDevicesChanged();
    }

    /**
     * Every constructor calls this after its super call. The auto-select item is added before any
     * device, so id 0 resolves to position 0.
     */
    private void setup(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.adapter = new AudioDeviceAdapter(context);
        setAdapter(this.adapter);
        this.adapter.add(new AudioDeviceItem(0, context.getString(R.string.auto_select)));
        setSelection(0);
    }

    public AudioDeviceSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        setup(context);
    }

    public AudioDeviceSpinner(Context context) {
        super(context);
        setup(context);
    }

    public AudioDeviceSpinner(Context context, int mode) {
        super(context, mode);
        setup(context);
    }

    public AudioDeviceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public AudioDeviceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    /**
     * Scans positions in order and compares only the id; the name is only logged. It returns the
     * first match, or -1 when nothing matches or the adapter is null. For example, with entries
     * [auto(0), device 7], findItemPosition(7, "x") returns 1.
     */
    @TargetApi(23)
    public int findItemPosition(int id, String name) {
        Log.d(TAG, "getItemNr for id:" + id + " name:" + name);
        if (this.adapter != null) {
            for (int i = 0; i < this.adapter.getCount(); i++) {
                AudioDeviceItem entry = this.adapter.getItem(i);
                if (entry != null) {
                    Log.d(TAG, "found entry:" + entry.id + " name:" + entry.name);
                    if (entry.id == id) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @TargetApi(23)
    public void setDirectionType(int directionType) {
        // The direction is stored before the callback is created, so the new DeviceCallback sees
        // the current value through this spinner.
        this.directionType = directionType;
        // Each call replaces the previously registered DeviceCallback holding this spinner. With a
        // null handler the callbacks run on the main looper.
        if (this.deviceCallback != null) {
            this.audioManager.unregisterAudioDeviceCallback(this.deviceCallback);
        }
        this.deviceCallback = new DeviceCallback(this);
        this.audioManager.registerAudioDeviceCallback(this.deviceCallback, null);
    }

    @TargetApi(23)
    @Override
    protected void onAttachedToWindow() {
        // Until setDirectionType has run, deviceCallback is null, so attaching and detaching
        // register nothing.
        super.onAttachedToWindow();
        // Registering a callback that is still registered does nothing, so devices are not added twice.
        if (this.deviceCallback != null) {
            this.audioManager.registerAudioDeviceCallback(this.deviceCallback, null);
        }
    }

    @TargetApi(23)
    @Override
    protected void onDetachedFromWindow() {
        // Unregistering happens before super.onDetachedFromWindow, so no device callbacks reach
        // the spinner while it is off screen.
        if (this.deviceCallback != null) {
            this.audioManager.unregisterAudioDeviceCallback(this.deviceCallback);
        }
        super.onDetachedFromWindow();
    }

    public void setList(List<AudioDeviceItem> itemList) {
        // The adapter is never cleared here, so a second call appends the same devices again. An
        // empty list adds nothing.
        if (itemList.size() > 0) {
            this.adapter.addAll(itemList);
        }
    }
}
