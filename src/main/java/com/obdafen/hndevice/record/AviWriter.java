/*
 * Builds the AVI in one pass. The constructor reserves HEADER plus 12 bytes, and addVideo and
 * addAudio append chunks to the movi area under the object's lock, queueing their idx1 entries in
 * memory. close appends idx1, then returns to offset 0 and writes RIFF, hdrl, a JUNK filler and
 * the movi LIST header from one buffer. The file is only a complete AVI once close has run, and
 * after close every add is ignored.
 */
package com.obdafen.hndevice.record;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes an AVI (RIFF) file: one video stream of whole pictures (fourcc MJPG or H264, chunks
 * "00dc") and, once PCM arrives, one 16-bit PCM stream (chunks "01wb"). The first HEADER bytes
 * hold RIFF, the hdrl list and a JUNK filler; they are written by close(), when the counts and the
 * frame rate (frames over the time recorded) are known. The movi list follows, then idx1.
 */
public class AviWriter {
    private static final String TAG = "CCC-AviWriter";
    /**
     * Room for the RIFF header, hdrl and JUNK; the movi LIST header sits at HEADER and the first
     * chunk at HEADER + 12.
     */
    private static final int HEADER = 512;
    private final RandomAccessFile file;
    private final String fourcc;
    /**
     * idx1 entries, 16 bytes per chunk, held until close.
     */
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    private final long startMs = SystemClock.uptimeMillis();
    private boolean closed;
    /**
     * sampleRate and channels hold the latest audio chunk's values; maxChunk is the largest chunk
     * written, reported as the suggested buffer size.
     */
    private int frames, maxChunk, sampleRate, channels;
    private long audioBytes;

    public AviWriter(File path, String fourcc) throws IOException {
        this.fourcc = fourcc;
        file = new RandomAccessFile(path, "rw");
        // Truncates an existing file so no old bytes remain beyond the new end.
        file.setLength(0);
        // The first chunk goes right after the movi LIST header, whose 12 bytes close fills in
        // later.
        file.seek(HEADER + 12);
    }

    public synchronized void addVideo(byte[] data, boolean keyFrame) {
        // keyFrame sets flag 0x10 (key frame) in the index entry; only chunks actually written are
        // counted.
        if (chunk("00dc", data, keyFrame ? 0x10 : 0)) frames++;
    }

    public synchronized void addAudio(byte[] pcm, int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        channels = channelCount;
        // Every audio chunk is flagged key; audioBytes counts bytes written, later divided by
        // block into a sample count.
        if (chunk("01wb", pcm, 0x10)) audioBytes += pcm.length;
    }

    private boolean chunk(String id, byte[] data, int flags) {
        if (closed) return false;
        try {
            long pos = file.getFilePointer();
            file.write(le(id, data.length));
            file.write(data);
            // Chunks are word aligned: an odd payload gets one pad byte that its size does not
            // count.
            if ((data.length & 1) == 1) file.write(0);
            // idx1 offsets count from the "movi" fourcc at HEADER + 8, so the first chunk, at
            // HEADER + 12, gets offset 4.
            index.write(le(id, flags, (int) (pos - HEADER - 8), data.length));
            maxChunk = Math.max(maxChunk, data.length);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "chunk: " + e);
            return false;
        }
    }

    public synchronized void close(int width, int height) {
        if (closed) return;
        closed = true;
        try {
            long moviEnd = file.getFilePointer();
            file.write(le("idx1", index.size()));
            file.write(index.toByteArray());
            long end = file.getFilePointer();
            // Microseconds per frame from the recording's length: 300 frames over 10000 ms gives
            // 33333; with no frames, 40000.
            int usPerFrame = frames == 0 ? 40000 : (int) (Math.max(1, SystemClock.uptimeMillis() - startMs) * 1000 / frames);
            // Bytes per sample frame of 16-bit PCM, e.g. 4 for stereo.
            int block = channels * 2;
            boolean audio = audioBytes > 0;
            byte[] hdrl = list("hdrl",
                    le("avih", 56, usPerFrame, 0, 0, 0x10, frames, 0, audio ? 2 : 1, maxChunk, width, height, 0, 0, 0, 0),
                    list("strl",
                            le("strh", 56, "vids", fourcc, 0, 0, 0, usPerFrame, 1000000, 0, frames, maxChunk, -1, 0, 0, width | height << 16),
                            le("strf", 40, 40, width, height, 1 | 24 << 16, fourcc, width * height * 3, 0, 0, 0, 0)),
                    audio ? list("strl",
                            le("strh", 56, "auds", 0, 0, 0, 0, block, sampleRate * block, 0, (int) (audioBytes / block), maxChunk, -1, block, 0, 0),
                            le("strf", 16, 1 | channels << 16, sampleRate, sampleRate * block, block | 16 << 16)) : new byte[0]);
            ByteBuffer header = ByteBuffer.allocate(HEADER + 12);
            // The RIFF size is the file length minus its own 8 bytes; JUNK fills exactly from
            // after hdrl up to HEADER, its size excluding its 8-byte header.
            header.put(le("RIFF", (int) (end - 8), "AVI ")).put(hdrl)
                    .put(le("JUNK", HEADER - 20 - hdrl.length));
            // Skips the JUNK contents, left as zeros, to the fixed position of the movi LIST
            // header.
            header.position(HEADER);
            // The movi size spans from "movi" to the end of the last chunk, leaving idx1 out.
            header.put(le("LIST", (int) (moviEnd - HEADER - 8), "movi"));
            file.seek(0);
            file.write(header.array());
            file.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
    }

    private static byte[] list(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A LIST size counts its four-byte type plus all parts, not the 8-byte LIST header.
        int size = 4;
        for (byte[] p : parts) size += p.length;
        // le returns exactly three words, 12 bytes, here.
        out.write(le("LIST", size, type), 0, 12);
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** Little-endian 32-bit words: an Integer as a number, a String as its four characters. */
    private static byte[] le(Object... words) {
        ByteBuffer b = ByteBuffer.allocate(words.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (Object w : words) {
            // A String contributes its ASCII bytes as they are, so every String passed in is a
            // four-character code.
            if (w instanceof String) b.put(((String) w).getBytes(StandardCharsets.US_ASCII));
            else b.putInt((Integer) w);
        }
        return b.array();
    }
}
