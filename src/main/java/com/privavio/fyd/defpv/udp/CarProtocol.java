package com.privavio.fyd.defpv.udp;

/**
 * The flight-control packet, 10 bytes:
 * [0] 0x66 header, [1] packet type (the Getdata argument, 1 = flight control), [2] thr, [3] rudd,
 * [4] ail, [5] ele, [6] duoji (servo), [7] command bits: bit0 b0 takeoff, bit1 b1 landing, bit2 b2 stop,
 * bit3 b3 flip, bit4 b4 headless, bit5 b5 rotate, bit6 b6 surround / flip direction,
 * [8] XOR of bytes 1..7, [9] 0x99 trailer.
 */
public class CarProtocol {
    public byte thr, rudd, ail, ele, duoji;
    public byte b0, b1, b2, b3, b4, b5, b6;

    public byte[] Getdata(int type) {
        byte[] data = new byte[10];
        data[0] = 0x66;
        data[1] = (byte) type;
        data[2] = thr;
        data[3] = rudd;
        data[4] = ail;
        data[5] = ele;
        data[6] = duoji;
        data[7] = (byte) ((b0 & 1) | (b1 & 1) << 1 | (b2 & 1) << 2 | (b3 & 1) << 3
                | (b4 & 1) << 4 | (b5 & 1) << 5 | (b6 & 1) << 6);
        for (int i = 1; i < 8; i++) {
            data[8] ^= data[i];
        }
        data[9] = (byte) 0x99;
        return data;
    }
}
