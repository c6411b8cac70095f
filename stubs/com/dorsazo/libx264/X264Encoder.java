/*
 * Stand-in for the native x264 encoder (libx264encoder.so cannot run here): the called members
 * only. It writes a plain, valid H.264 Annex-B stream: baseline SPS/PPS headers, then every frame
 * as an IDR slice of I_PCM macroblocks (the RGBA input turned into YUV 4:2:0, uncompressed).
 */
package com.dorsazo.libx264;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class X264Encoder {
    private int width;
    private int height;
    private int idrId;

    public X264InitResult initEncoder(X264Params param) {
        width = param.width;
        height = param.height;
        int mbW = (width + 15) / 16, mbH = (height + 15) / 16;
        Bits sps = new Bits(0x67);
        sps.u(8, 66).u(8, 0).u(8, 40).ue(0).ue(0).ue(2).ue(0).u(1, 0).ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1);
        boolean crop = mbW * 16 != width || mbH * 16 != height;
        sps.u(1, crop ? 1 : 0);
        if (crop) sps.ue(0).ue((mbW * 16 - width) / 2).ue(0).ue((mbH * 16 - height) / 2);
        sps.u(1, 0);
        Bits pps = new Bits(0x68);
        pps.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0);
        X264InitResult result = new X264InitResult();
        byte[] a = sps.nal(), b = pps.nal();
        result.headers = ByteBuffer.allocateDirect(a.length + b.length).put(a).put(b);
        result.headers.flip();
        return result;
    }

    public void releaseEncoder() {
    }

    /** input null flushes: nothing is delayed here, so it answers -6 at once. */
    public void encodeFrame(ByteBuffer input, X264EncodeResult result, int forceKeyFrame, long pts) {
        if (input == null) {
            result.err = -6;
            return;
        }
        int stride = input.remaining() / height;
        int base = input.position();
        int mbW = (width + 15) / 16, mbH = (height + 15) / 16;
        Bits slice = new Bits(0x65);
        slice.ue(0).ue(7).ue(0).u(4, 0).ue(idrId++ & 1).u(1, 0).u(1, 0).se(0);
        for (int my = 0; my < mbH; my++) {
            for (int mx = 0; mx < mbW; mx++) {
                slice.ue(25).align();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        int[] rgb = pixel(input, base, stride, mx * 16 + x, my * 16 + y);
                        slice.u(8, clip((66 * rgb[0] + 129 * rgb[1] + 25 * rgb[2] + 128 >> 8) + 16));
                    }
                }
                for (int c = 0; c < 2; c++) {
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            int[] rgb = pixel(input, base, stride, mx * 16 + x * 2, my * 16 + y * 2);
                            int v = c == 0 ? (-38 * rgb[0] - 74 * rgb[1] + 112 * rgb[2] + 128 >> 8) + 128
                                    : (112 * rgb[0] - 94 * rgb[1] - 18 * rgb[2] + 128 >> 8) + 128;
                            slice.u(8, clip(v));
                        }
                    }
                }
            }
        }
        byte[] nal = slice.nal();
        result.data.clear();
        result.data.put(nal).flip();
        result.isKey = true;
        result.pts = pts;
        result.err = 0;
    }

    private int[] pixel(ByteBuffer in, int base, int stride, int x, int y) {
        int at = base + Math.min(y, height - 1) * stride + Math.min(x, width - 1) * 4;
        return new int[]{in.get(at) & 0xff, in.get(at + 1) & 0xff, in.get(at + 2) & 0xff};
    }

    private static int clip(int v) {
        return Math.max(1, Math.min(255, v));
    }

    /** An RBSP bit writer; nal() ends it and gives it with start code and emulation prevention. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur;
        private int n;

        Bits(int header) {
            out.write(header);
        }

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (value >> i & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int len = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(len - 1, 0).u(len, value + 1);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (n != 0) u(1, 0);
            return this;
        }

        byte[] nal() {
            u(1, 1).align();
            byte[] raw = out.toByteArray();
            ByteArrayOutputStream nal = new ByteArrayOutputStream(raw.length + raw.length / 64 + 4);
            nal.write(0);
            nal.write(0);
            nal.write(0);
            nal.write(1);
            int zeros = 0;
            for (byte b : raw) {
                if (zeros == 2 && (b & 0xff) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }
}
