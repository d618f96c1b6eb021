/*
 * Computes a 16-byte tag over mLen bytes of msg, in 17 8-bit limbs modulo 2^130-5. Key bytes
 * 0..15, with some bits cleared, form r, and key bytes 16..31 are added at the end. Each block of
 * up to 16 bytes, plus a trailing 1 byte, is added to h; then h is multiplied by r and partly
 * reduced. Finally h is fully reduced and only its low 128 bits are written to c.
 */
package com.elrifen.library.cipher;

/**
 * Poly1305
 */
public class Poly1305 {

    /**
     * Added to h in the final reduction to subtract 2^130-5, little-endian order.
     */
    public static final int[] PRIME = {5,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0xfc};

    public static int mac(byte[] msg, int msgPos, byte[] c, int cPos, long mLen, byte[] key) {
        int[] r = new int[17];
        int[] h = new int[17];
        int[] d = new int[17];
        r[0] = key[0] & 0xff;
        r[1] = key[1] & 0xff;
        r[2] = key[2] & 0xff;
        r[3] = key[3] & 0x0f;
        r[4] = key[4] & 0xfc;
        r[5] = key[5] & 0xff;
        r[6] = key[6] & 0xff;
        r[7] = key[7] & 0x0f;
        r[8] = key[8] & 0xfc;
        r[9] = key[9] & 0xff;
        r[10] = key[10] & 0xff;
        r[11] = key[11] & 0x0f;
        r[12] = key[12] & 0xfc;
        r[13] = key[13] & 0xff;
        r[14] = key[14] & 0xff;
        r[15] = key[15] & 0x0f;
        r[16] = 0;
        for (int i = 0; i < 17; i++) {
            h[i] = 0;
        }
        // for each 16 byte block
        while (mLen > 0) {
            for (int i = 0; i < 17; i++) {
                d[i] = 0;
            }
            // fill the block
            int posi;
            for (posi = 0; posi < 16; posi++) {
                if (posi >= mLen) {
                    break;
                }
                d[posi] = msg[msgPos + posi] & 0xff;
            }
            // add a one byte
            d[posi] = 1;
            msgPos += posi;
            mLen -= posi;
            add(h, d);

            // h = r * h
            int[] out = new int[17];
            for (int j = 0; j < 17; j++) {
                int v = 0;
                // partial products below index 17
                for (int i = 0; i <= j; i++) {
                    v += h[i] * r[j - i];
                }
                // partial products at index >= 17 wrap around, scaled by 0x140
                for (int i = j + 1; i < 17; i++) {
                    // Index 17 stands for 2^136, and 2^136 = 64*2^130 ≡ 64*5 = 320 = 0x140.
                    v += 0x140 * h[i] * r[j + 17 - i];
                }
                out[j] = v;
            }
            for (int i = 0; i < 17; i++) {
                h[i] = out[i];
            }
            // reduce mod 2^130-5
            int carry = 0;
            for (int i = 0; i < 17 - 1; i++) {
                h[i] += carry;
                carry = h[i] >>> 8;
                h[i] = h[i] & 0xFF;
            }

            carry += h[17 - 1];
            // Limb 16 keeps bits 128 and 129. The carry holds bits 130 and up, and it folds back
            // multiplied by 5, since 2^130 ≡ 5.
            h[17 - 1] = carry & 3;
            carry >>>= 2;
            carry *= 5;
            for (int i = 0; i < 17 - 1; i++) {
                h[i] += carry;
                carry = h[i] >>> 8;
                h[i] = h[i] & 0xFF;

            }
            carry += h[17 - 1];
            h[17 - 1] = carry;
        }

        // final reduce mod 2^130-5
        int[] work = new int[17];
        for (int i = 0; i < 17; i++) {
            work[i] = h[i];
        }

        add(h, PRIME);

        // If h was below 2^130-5, the 136-bit addition wraps and sets the top bit, so mask = -1
        // restores work. Otherwise mask = 0 keeps h minus the prime.
        final int mask = -((h[17 - 1]) >>> 7);

        for (int i = 0; i < 17; i++) {
            h[i] ^= mask & (work[i] ^ h[i]);
        }

        // add part of key
        for (int i = 0; i < 16; i++) {
            d[i] = key[i + 16] & 0xff;
        }
        d[16] = 0;
        add(h, d);

        // save to output
        for (int i = 0; i < 16; i++) {
            c[i + cPos] = (byte) h[i];
        }
        return 0;
    }

    public static void add(int[] x, int[] y) {
        int c = 0;
        for (int i = 0; i < 17; i++) {
            c += x[i] + y[i];
            x[i] = c & 0xFF;
            c = c >>> 8;
        }
    }
}
