/*
 * Checks the ten-byte packet that CarProtocol.Getdata builds from the stick fields, the servo
 * value duoji and the flags b0 to b6. Byte 8 is the XOR of bytes 1 to 7, and the first and last
 * bytes are fixed.
 */
package com.privavio.fyd.defpv.udp;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CarProtocolTest {
    @Test
    public void packsSticksCommandBitsChecksumAndTrailer() {
        CarProtocol p = new CarProtocol();
        p.thr = (byte) 200;
        p.rudd = (byte) 128;
        p.ail = 0;
        p.ele = (byte) 255;
        p.duoji = 50;
        p.b0 = 1;
        p.b3 = 1;
        p.b6 = 1;
        // Flags b0, b3 and b6 are bits 0, 3 and 6 of the command byte, so it is 1 + 8 + 64 = 0x49.
        int sum = 1 ^ 200 ^ 128 ^ 0 ^ 255 ^ 50 ^ 0x49;
        assertArrayEquals(new byte[]{0x66, 1, (byte) 200, (byte) 128, 0, (byte) 255, 50, 0x49, (byte) sum, (byte) 0x99},
                p.Getdata(1));
        p.b0 = 0;
        p.b3 = 0;
        p.b6 = 0;
        p.b1 = 1;
        p.b2 = 1;
        p.b4 = 1;
        p.b5 = 1;
        // The new flags give 2 + 4 + 16 + 32 = 0x36. XORing 0x49 out of the old sum and 0x36 in
        // gives the checksum at index 8.
        assertArrayEquals(new byte[]{0x36, (byte) (sum ^ 0x49 ^ 0x36)}, java.util.Arrays.copyOfRange(p.Getdata(1), 7, 9));
    }
}
