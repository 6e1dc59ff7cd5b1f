/*
 * Reads a whole AAC file of ADTS frames into memory and plays it on the Worker thread. decode
 * parses the first ADTS header for profile, sample-rate index and channels, and builds the
 * two-byte AudioSpecificConfig as csd-0. It then strips each frame's header and queues the payload
 * with a timestamp of 1024 samples per frame. Output buffers become PCM byte arrays, which are
 * written to an AudioTrack created on the first output-format change and passed to audioListener.
 * stop and Worker.release clear running and interrupt; free, under the Worker's lock, releases
 * codec and track once, either as run ends or directly when the thread is not alive.
 */
package com.obdafen.hndevice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

/**
 * Plays an AAC file of ADTS frames: the frames are split in Java, decoded by MediaCodec
 * ("audio/mp4a-latm", csd-0 built from the first ADTS header) and written to an AudioTrack on the
 * worker thread. Output is kept at most AHEAD_MS before the time it plays at, so the PCM handed to
 * audioListener follows the clock (a blocking AudioTrack paces it too, on a device).
 */
public class AudioDecoder {
    private static final String TAG = "CCC-AudioDecoder";
    private static final String MIME = "audio/mp4a-latm";
    /**
     * Milliseconds of decoded audio allowed ahead of its play time; output earlier than that
     * waits.
     */
    private static final int AHEAD_MS = 200;
    /**
     * ADTS sampling-frequency index table, e.g. index 3 is 48000 and index 4 is 44100.
     */
    private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};
    private final String path;
    /**
     * Read into a local once per written chunk, so a listener set to null meanwhile is skipped
     * instead of called.
     */
    public AudioListener audioListener;
    public Worker mWorker = new Worker();

    public interface AudioListener {
        /** One decoded chunk of 16-bit PCM, interleaved, as it goes to the speaker. */
        void onAudioData(byte[] pcm, int sampleRate, int channelCount);
    }

    public AudioDecoder(String path) {
        this.path = path;
    }

    public void start() {
        mWorker.start();
    }

    /**
     * Clearing running ends the loop at its next check; the interrupt cuts a pacing sleep short,
     * which throws out of decode into run's finally.
     */
    public void stop() {
        mWorker.running = false;
        mWorker.interrupt();
    }

    public class Worker extends Thread {
        /**
         * Written by the caller's thread and read by the worker, hence volatile.
         */
        private volatile boolean running = true;
        private MediaCodec codec;
        private AudioTrack audioTrack;

        @Override
        public void run() {
            try {
                decode();
            } catch (Exception e) {
                Log.e(TAG, "decode: " + e);
            } finally {
                free();
            }
        }

        /**
         * Takes the format of the first ADTS header for the whole file and expects the file to
         * start with a header.
         */
        private void decode() throws Exception {
            File file = new File(path);
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            // In ADTS byte 2 the top two bits are profile minus one, the next four the sampling
            // index, and its lowest bit plus byte 3's top two bits the channel configuration; e.g.
            // bytes 0x50, 0x80 give profile 2, index 4 (44100) and 2 channels.
            int profile = ((data[2] >> 6) & 3) + 1;
            int rateIndex = (data[2] >> 2) & 0xF;
            int channels = ((data[2] & 1) << 2) | ((data[3] >> 6) & 3);
            int sampleRate = RATES[rateIndex];
            MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
            // csd-0 packs 5 bits of object type, 4 of sampling index and 4 of channels; profile 2,
            // index 4, channels 2 give bytes 2<<3|4>>1 = 0x12 and 0<<7|2<<3 = 0x10.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{
                    (byte) (profile << 3 | rateIndex >> 1), (byte) ((rateIndex & 1) << 7 | channels << 3)}));
            // Holding the Worker's lock, as free does, means free sees the codec either fully
            // started or not yet set; a stop before this point skips creating it.
            synchronized (this) {
                if (!running) return;
                codec = MediaCodec.createDecoderByType(MIME);
                codec.configure(format, null, null, 0);
                codec.start();
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int pos = 0;
            long frames = 0;
            // Pacing reference: each output's presentation time is measured from this moment.
            long startMs = SystemClock.uptimeMillis();
            boolean inputDone = false;
            while (running) {
                // Once end of stream is queued, no more input buffers are taken and the loop only
                // drains output; each dequeue waits at most 10 ms.
                int in = inputDone ? -1 : codec.dequeueInputBuffer(10000);
                if (in >= 0) {
                    // At least a 7-byte header must remain, otherwise end of stream is queued; a
                    // shorter tail is ignored.
                    if (pos + 7 <= data.length) {
                        // The 13-bit frame length, header included, spans the low two bits of byte
                        // 3, all of byte 4 and the top three bits of byte 5; e.g. 0x80, 0x2E, 0x7F
                        // give 0 | 46<<3 | 3 = 371.
                        int frameLen = ((data[pos + 3] & 3) << 11) | ((data[pos + 4] & 0xff) << 3) | ((data[pos + 5] & 0xff) >> 5);
                        // A set protection-absent bit means no CRC and a 7-byte header; otherwise
                        // two CRC bytes follow, making 9.
                        int headerLen = (data[pos + 1] & 1) == 1 ? 7 : 9;
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        buffer.clear();
                        buffer.put(data, pos + headerLen, frameLen - headerLen);
                        // Each AAC frame holds 1024 samples, so frame n plays at
                        // n*1024000000/sampleRate microseconds; frame 43 at 44100 Hz is 998458.
                        codec.queueInputBuffer(in, 0, frameLen - headerLen, frames++ * 1024000000L / sampleRate, 0);
                        pos += frameLen;
                    } else {
                        codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                // The track uses the decoder's reported rate and channels, which also become the
                // values passed to the listener; mono gets a mono mask and any other count stereo.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = codec.getOutputFormat();
                    sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    int size = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
                    synchronized (this) {
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, mask,
                                AudioFormat.ENCODING_PCM_16BIT, size * 2, AudioTrack.MODE_STREAM);
                        audioTrack.play();
                    }
                } else if (out >= 0) {
                    byte[] pcm = new byte[info.size];
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    buffer.position(info.offset);
                    buffer.get(pcm);
                    // The PCM is copied out first so the buffer returns to the codec before the
                    // pacing wait.
                    codec.releaseOutputBuffer(out, false);
                    long wait;
                    // Waits until play time minus AHEAD_MS, in slices of at most 20 ms so a
                    // cleared running flag is seen; e.g. a chunk at 1000000 us with startMs 5000
                    // waits until uptime 5800.
                    while (running && (wait = startMs + info.presentationTimeUs / 1000 - AHEAD_MS - SystemClock.uptimeMillis()) > 0) {
                        Thread.sleep(Math.min(wait, 20));
                    }
                    // Empty buffers, such as a bare end-of-stream one, are neither written nor
                    // reported.
                    if (pcm.length > 0 && running) {
                        audioTrack.write(pcm, 0, pcm.length);
                        AudioListener listener = audioListener;
                        if (listener != null) listener.onAudioData(pcm, sampleRate, channels);
                    }
                    // The loop ends after the buffer flagged end of stream, once the whole file
                    // has been played out.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
        }

        /** Stops decoding; the worker frees the codec and the AudioTrack as it ends. */
        public void release() {
            running = false;
            interrupt();
            // If the thread never started or has already ended, nothing else will call free, so it
            // runs here instead.
            if (!isAlive()) free();
        }

        /**
         * Each resource is nulled after release, so a second call does nothing; the lock keeps it
         * apart from decode's creation of codec and track.
         */
        private synchronized void free() {
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }
}
