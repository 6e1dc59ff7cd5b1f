/*
 * Feeds byte datagrams to HnRtUdp through onData and collects the frames its listener emits. In
 * JPEG mode a frame runs from FF D8 to FF D9, even across datagrams. In H.264 mode units are split
 * at 3- or 4-byte start codes, and each unit is emitted only when the next start code arrives.
 */
package com.obdafen.hndevice.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HnRtUdpTest {
    private final HnRtUdp udp = new HnRtUdp();
    private final List<byte[]> frames = new ArrayList<>();

    private void feed(boolean h264, int... bytes) {
        // The length passed is always the whole array.
        udp.onData(b(bytes), bytes.length, h264);
    }

    private static byte[] b(int... bytes) {
        byte[] d = new byte[bytes.length];
        for (int i = 0; i < d.length; i++) d[i] = (byte) bytes[i];
        return d;
    }

    @Test
    public void jpegFramesAcrossDatagramsTwoInOneAndLostTail() {
        udp.setOnFrameListener(frames::add);
        // The leading 0x11 comes before any FF D8 and is dropped. This datagram ends in FF, whose
        // D9 arrives at the start of the next one.
        feed(false, 0x11, 0xFF, 0xD8, 1, 0xFF);
        feed(false, 0xD9, 0xFF, 0xD8, 2, 0xFF, 0xD9, 0xFF, 0xD8, 3, 0xFF, 0xD9);
        // This frame never gets its FF D9: the next FF D8 starts a new frame and the bytes 5, 6
        // are lost.
        feed(false, 0xFF, 0xD8, 5, 6);
        feed(false, 0xFF, 0xD8, 7, 0xFF, 0xD9);
        assertEquals(4, frames.size());
        assertArrayEquals(b(0xFF, 0xD8, 1, 0xFF, 0xD9), frames.get(0));
        assertArrayEquals(b(0xFF, 0xD8, 2, 0xFF, 0xD9), frames.get(1));
        assertArrayEquals(b(0xFF, 0xD8, 3, 0xFF, 0xD9), frames.get(2));
        assertArrayEquals(b(0xFF, 0xD8, 7, 0xFF, 0xD9), frames.get(3));
    }

    @Test
    public void h264SplitsAtStartCodesKeepingThem() {
        udp.setOnFrameListener(frames::add);
        feed(true, 0, 0, 0, 1, 0x67, 0xAA, 0, 0);
        feed(true, 1, 0x68, 0xBB, 0, 0, 0, 1, 0x65, 1, 0, 2);
        // The unit starting 0x65 is still open, because no start code has followed it yet.
        assertEquals(2, frames.size());
        // The start code here closes the third unit.
        feed(true, 0, 0, 0, 1);
        assertArrayEquals(b(0, 0, 0, 1, 0x67, 0xAA), frames.get(0));
        // The 00 00 at the end of the first datagram belong to this unit's 3-byte start code, so
        // frame 0 ends at 0xAA.
        assertArrayEquals(b(0, 0, 1, 0x68, 0xBB), frames.get(1));
        assertArrayEquals(b(0, 0, 0, 1, 0x65, 1, 0, 2), frames.get(2));
    }
}
