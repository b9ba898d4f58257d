package com.pellaza.filedecoder;

/**
 * Java binding to the "filedecoderlib" native library, which resamples, transcodes and cancels.
 * Progress is reported through updateProgress to an optional listener.
 */
public class FileDecoder {
    public native boolean cancel();

    public native FileDecodeResult resample(FileDecodeResult result, int first, int second, int third, int fourth, int fifth, int sixth);

    public native FileDecodeResult transcode(FileDecodeResult result, int first, int second);

    static {
        System.loadLibrary("filedecoderlib");
    }

    public ProgressListener progressListener;

    public interface ProgressListener{
        void onProgress(int percent);
    }

    public void updateProgress(int percent){
        // The field is read once into a local, so the null check and the call act on the same
        // listener even if the field is replaced meanwhile.
        ProgressListener listener = this.progressListener;
        if(listener != null){
            listener.onProgress(percent);
        }
    }
}
