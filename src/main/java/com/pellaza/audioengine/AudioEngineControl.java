/*
 * Java side of the native audio engine, which moves samples between two shared direct buffers and
 * an AudioCallback. frameCount must be set before start. start allocates buffers of frameCount*10
 * bytes and registers them with AudioEngine. getsamples fills the playback buffer from the
 * callback, and addToRecBuffer and addToRecByteBuffer pass recorded data to it as shorts or bytes.
 * Each of these copies leaves both views of a buffer rewound to position 0 for the next call.
 */
package com.pellaza.audioengine;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class AudioEngineControl {
    /**
     * Five labels, in index order 0 to 4.
     */
    public static String[] sourceNames = new String[]{"Default", "VoiceRecognition", "VoiceCommunication", "Camcorder", "Unprocessed"};
    public ByteBuffer recByteBuffer;
    public ShortBuffer recShortBuffer;
    public ByteBuffer playByteBuffer;
    public ShortBuffer playShortBuffer;
    public short[] playBuffer;
    public short[] recBuffer;
    public byte[] recByteArray;
    public boolean writeToFile = false;
    public int frameCount;
    public boolean playing;
    public AudioCallback callback;
    /**
     * Static, so it turns logging on or off for every instance at once.
     */
    public static boolean logEnabled = true;
    public static String logTag = "AUDIOENGINECONTROL";

    static {
        // Runs when the class is first initialized, which loads the library behind AudioEngine's
        // native methods.
        System.loadLibrary("audioengine");
    }

    public AudioEngineControl(AudioCallback callback) {
        this.callback = callback;
    }

    /**
     * Each buffer holds frameCount*5 shorts: frameCount 192 gives 1920 bytes, or 960 shorts. The
     * byte order is set before asShortBuffer because a view takes its byte order when it is
     * created.
     */
    public final void allocateBuffers() {
        this.playByteBuffer = ByteBuffer.allocateDirect(this.frameCount * 2 * 5);
        this.playByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.playShortBuffer = this.playByteBuffer.asShortBuffer();
        ((Buffer) this.playShortBuffer).rewind();
        ((Buffer) this.playByteBuffer).rewind();
        AudioEngine.setByteBufferPlay(this.playByteBuffer);
        this.recByteBuffer = ByteBuffer.allocateDirect(this.frameCount * 2 * 5);
        this.recByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.recShortBuffer = this.recByteBuffer.asShortBuffer();
        ((Buffer) this.recShortBuffer).rewind();
        ((Buffer) this.recByteBuffer).rewind();
        AudioEngine.setByteBufferRec(this.recByteBuffer);
    }

    /**
     * Copies from index 0 because of the rewind. It throws BufferUnderflowException if sizeshorts
     * exceeds frameCount*5. recBuffer is reused and grows only when too short, so it can be longer
     * than size, and the callback must use size.
     */
    public void addToRecBuffer(int sizeshorts) {
        ((Buffer) this.recShortBuffer).rewind();
        ((Buffer) this.recByteBuffer).rewind();
        if (this.recBuffer == null || this.recBuffer.length < sizeshorts) {
            this.recBuffer = new short[sizeshorts];
        }
        this.recShortBuffer.get(this.recBuffer, 0, sizeshorts);
        this.callback.onRecordedShorts(this.recBuffer, sizeshorts);
        ((Buffer) this.recShortBuffer).rewind();
        ((Buffer) this.recByteBuffer).rewind();
    }

    /**
     * Same as addToRecBuffer but in bytes, copying sizeshorts*2 of them: 480 shorts gives 960
     * bytes.
     */
    public void addToRecByteBuffer(int sizeshorts) {
        ((Buffer) this.recShortBuffer).rewind();
        ((Buffer) this.recByteBuffer).rewind();
        if (this.recByteArray == null || this.recByteArray.length < sizeshorts * 2) {
            this.recByteArray = new byte[(sizeshorts * 2)];
        }
        this.recByteBuffer.get(this.recByteArray, 0, sizeshorts * 2);
        this.callback.onRecordedBytes(this.recByteArray, sizeshorts * 2);
        ((Buffer) this.recShortBuffer).rewind();
        ((Buffer) this.recByteBuffer).rewind();
    }


    public void start() {
        // Buffers are reallocated only when none exist or their capacity no longer equals
        // frameCount*10. For example, frameCount 256 against a 1920-byte buffer triggers
        // reallocation, so changing frameCount between starts resizes them.
        if (this.playByteBuffer == null || this.playByteBuffer.capacity() != this.frameCount * 2 * 5) {
            this.frameCount = this.frameCount;
            this.playBuffer = new short[this.frameCount];
            this.recBuffer = new short[this.frameCount];
            allocateBuffers();
        }
        if (logEnabled)
            Log.d(logTag, "Attempting to start,engineplaying:" + AudioEngine.isPlaying());
        if (logEnabled)
            Log.d(logTag, "API:" + AudioEngine.getAPI() + " samplerate:" + AudioEngine.getSamplerate()+ " channels:" + AudioEngine.getChannels()+" audiosource:"+AudioEngine.getAudioSource());
        {
            // Removes any earlier RECTEST under OBOE_OUT in external storage before the engine
            // opens it, so each start writes a fresh file.
            if (this.writeToFile) {
                File path = new File(Environment.getExternalStorageDirectory().getPath(), "OBOE_OUT");
                path.mkdirs();
                String fileName = path.getPath() + "/RECTEST";
                File recFile = new File(fileName);
                recFile.delete();
                AudioEngine.openFile(fileName);
            }
            AudioEngine.setPlaying(true);
            if (logEnabled)
                Log.d(logTag, "End of starteffect engineplaying:" + AudioEngine.isPlaying());
        }
        if (logEnabled)
            Log.d(logTag, "After starcalled,engineplaying:" + AudioEngine.isPlaying());
        this.playing = true;
    }

    /**
     * Runs detachJENV, then a 50 ms pause, then setPlaying(false), in that order.
     */
    public void stop() {
        if (logEnabled)
            Log.d(logTag, "Stop called,engineplaying:" + AudioEngine.isPlaying());
         AudioEngine.detachJENV();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (logEnabled)
            Log.d(logTag, "Attempting to stop,engineplaying:" + AudioEngine.isPlaying());
        {

            AudioEngine.setPlaying(false);
            if (logEnabled)
                Log.d(logTag, "End Stop called,engineplaying:" + AudioEngine.isPlaying());
        }
        this.playing = false;
    }

    public interface AudioCallback {
        /**
         * The returned value is passed back unchanged as the result of getsamples.
         */
        int fillPlaybackData(short[] buffer, int size);

        void onRecordedBytes(byte[] data, int size);

        void onRecordedShorts(short[] samples, int size);
    }

    /**
     * Asks the callback for shorts*2 values, so a request of 480 asks for 960. put copies the
     * whole playBuffer and not just the filled part, so its length must not exceed frameCount*5,
     * or BufferOverflowException is thrown. For example, frameCount 192 leaves room for exactly
     * 960 shorts.
     */
    public int getsamples(int shorts) {
        if (this.playBuffer.length < shorts * 2) {
            this.playBuffer = new short[(shorts * 2)];
        }
        int ret = this.callback.fillPlaybackData(this.playBuffer, shorts * 2);
        ((Buffer) this.playByteBuffer).rewind();
        ((Buffer) this.playShortBuffer).rewind();
        this.playShortBuffer.put(this.playBuffer);
        ((Buffer) this.playShortBuffer).rewind();
        ((Buffer) this.playByteBuffer).rewind();
        return ret;
    }
}
