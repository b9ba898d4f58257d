/*
 * An enum with one constant, whose static native methods bind Java to the "audioengine" native
 * library. INSTANCE holds no state, and every method is called statically. The library is loaded
 * by AudioEngineControl's static initializer, so that class must be initialized before any method
 * here is called. The setters configure the stream: API, sample rate, channels, devices, source,
 * sharing and stream mode. setPlaying starts or stops it.
 */
package com.pellaza.audioengine;

import java.nio.ByteBuffer;

public enum AudioEngine {
    INSTANCE;

    public static native void delete();

    public static native void detachJENV();

    public static native int getAPI();

    public static native int getAudioSource();

    public static native int getChannels();

    public static native int getRecordedSamples();

    public static native int getSamplerate();

    /**
     * Hands the control object to native code, which gives native code access to the Java object
     * that owns the shared buffers.
     */
    public static native void initMethods(AudioEngineControl control);

    public static native boolean isAAudioSupported();

    public static native boolean isLowLatency();

    public static native boolean isPlaying();

    public static native void openBackupFileUsingFileDescriptor(int fd);

    public static native void openFile(String path);

    public static native void openFileUsingFileDescriptor(int fd);

    public static native boolean seekToPosition(long position);

    public static native boolean setAPI(int api);

    public static native void setAddMicToOutput(boolean enabled);

    public static native void setAudioSource(int source);

    /**
     * Takes the direct little-endian buffer that AudioEngineControl.allocateBuffers creates for
     * playback. setByteBufferRec below takes the recording buffer.
     */
    public static native void setByteBufferPlay(ByteBuffer buffer);

    public static native void setByteBufferRec(ByteBuffer buffer);

    public static native void setChannels(int channels);

    public static native void setMicInputOn(boolean on);

    public static native void setPlaybackDeviceId(int deviceId);

    public static native void setPlaying(boolean playing);

    public static native void setRecOffsetFrames(int frames);

    public static native void setRecordingDeviceId(int deviceId);

    public static native void setRecordingInputChannels(int channels);

    public static native void setRecordingOutputChannels(int channels);

    public static native void setSamplerate(int samplerate);

    public static native void setSharingMode(int mode);

    public static native void setStreamMode(int mode);

    public static native void setWarmupTime(float warmupTime);

    public static native void setWriteToBuffer(boolean enabled);

    public static native void setWriteToByteBuffer(boolean enabled);

    public static native void setWriteToFile(boolean enabled);

    public static native void startRecordWhilePlaying();

    public static native boolean createEngine();

}
