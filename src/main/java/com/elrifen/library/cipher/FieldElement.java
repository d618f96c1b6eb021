/*
 * Arithmetic on integers modulo 2^255-19, held as 32 little-endian 8-bit limbs in int arrays at an
 * offset. multiply and square fold overflow back using 2^256 ≡ 38 and then call reduce. add and
 * subtract only carry, and they leave the top limb unmasked.
 */
package com.elrifen.library.cipher;

/**
 * 字段元素.
 */
public class FieldElement {
    public static int[] PRIME = {0x13,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0x80};

    /**
     * Carries twice. After the first pass, bits 255 and up are taken off limb 31 and added to limb
     * 0 as 19 times their value, since 2^255 ≡ 19. For example, limb 31 = 0x85 keeps 0x05 and adds
     * 19.
     */
    public static void reduce(int[] h, int hPos) {
        int c = 0;
        for (int i = 0; i < 32 - 1; i++) {
            h[hPos + i] += c;
            c = h[hPos + i] >>> 8;
            h[hPos + i] &= 0xFF;
        }
        h[hPos + 32 - 1] += c;
        c = h[hPos + 32 - 1] >>> 7;
        h[hPos + 32 - 1] &= 0x7F;
        c *= 19;
        for (int i = 0; i < 32 - 1; i++) {
            h[hPos + i] += c;
            c = h[hPos + i] >>> 8;
            h[hPos + i] &= 0xFF;
        }
        h[hPos + 32 - 1] += c;
    }

    public static void square(int[] h, int hPos, int[] f, int fPos) {
        for (int j = 0; j < 32; j++) {
            int v = 0;
            // Each cross term f[i]*f[j-i] is summed once (i < j-i) and then doubled. For even j
            // the middle term is added after the doubling.
            for (int i = 0; i < j - i; i++) {
                v += f[fPos + i] * f[fPos + j - i];
            }
            for (int i = j + 1; i < j + 32 - i; i++) {
                v += 38 * f[fPos + i] * f[fPos + j + 32 - i];
            }
            v *= 2;
            if ((j & 1) == 0) {
                v += f[fPos + (j / 2)] * f[fPos + (j / 2)];
                v += 38 * f[fPos + (j / 2) + 16] * f[fPos + (j / 2) + 16];
            }
            h[hPos + j] = v;
        }
        reduce(h, hPos);
    }

    public static void add(int[] h, int hPos, int[] f, int fPos, int[] g, int gPos) {
        int c = 0;
        for (int i = 0; i < 32 - 1; i++) {
            c += f[fPos + i] + g[gPos + i];
            h[hPos + i] = c & 0xFF;
            c = c >>> 8;
        }
        c += f[fPos + 32 - 1] + g[gPos + 32 - 1];
        h[hPos + 32 - 1] = c;
    }

    public static void cswap(int[] point, int[] q, int[] R, int[] S, int b) {
        // b must be 0 or 1. With b=1 the mask is 0, so point gets S and q gets R. With b=0 the
        // mask is all ones, so point gets R and q gets S, with no branch.
        int swap = b - 1;
        for (int i = 0; i < 64; i++) {
            int t = swap & (R[i] ^ S[i]);
            point[i] = S[i] ^ t;
            q[i] = R[i] ^ t;
        }
    }

    /**
     * With limbs up to 255, each sum stays under 32*38*255*255, about 79 million, so it fits in an
     * int before reduce.
     */
    public static void multiply(int[] h, int hPos, int[] f, int fPos, int[] g, int gPos) {
        for (int i = 0; i < 32; i++) {
            int v = 0;
            for (int j = 0; j <= i; j++) {
                v += f[fPos + j] * g[gPos + i - j];
            }
            for (int j = i + 1; j < 32; j++) {
                v += 38 * f[fPos + j] * g[gPos + i + 32 - j];
            }
            h[hPos + i] = v;
        }
        reduce(h, hPos);
    }

    public static void subtract(int[] h, int hPos, int[] f, int fPos, int[] g, int gPos) {
        // Starting at 218 and adding 0xFF00 at each limb adds 2^256-38 in total. That is 0 modulo
        // 2^255-19, and it keeps every limb non-negative.
        int c = 218;
        for (int i = 0; i < 32 - 1; i++) {
            c += f[fPos + i] + 0xFF00 - g[gPos + i];
            h[hPos + i] = c & 0xFF;
            c = c >>> 8;
        }
        h[hPos + 32 - 1] = c + f[fPos + 32 - 1] - g[gPos + 32 - 1];
    }

}
