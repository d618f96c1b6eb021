/*
 * Encrypts or decrypts a buffer by XOR with a keystream: a 32-byte subkey is made once, then
 * 64-byte blocks are generated from nonce bytes 16..23 and a 64-bit block counter. Calling it on
 * ciphertext gives the plaintext back. It always returns 0.
 */
package com.elrifen.library.cipher;

import com.elrifen.library.device2.ByteCodec;

/**
 * ChaCha20.
 */
public class ChaCha20 {
    public final static byte[] SIGMA = {'e', 'x', 'p', 'a', 'n', 'd', ' ', '3', '2', '-', 'b', 'y', 't', 'e', ' ', 'k'};

    public static int encrypt(byte[] c, byte[] m, long mLen, byte[] N, byte[] K) {
        // Only the low 32 bits of mLen are used as the byte count.
        int remaining = (int) (mLen & 0xFFFFFFFF);
        int i;

        byte[] k2 = new byte[0x20];

        // sub key derived from the key and the first 16 bytes of the nonce
        ByteCodec.salsa20Core(k2, N, K, SIGMA);

        byte[] iv = new byte[16];
        byte[] bk = new byte[0x40];

        if (remaining != 0) {
            for (i = 0; i < 8; i++) {
                iv[i] = N[i + 16];
            }
            for (i = 8; i < 16; i++) {
                iv[i] = 0;
            }
        }

        int mPos = 0;
        int cPos = 0;

        while (remaining >= 0x40) {
            ByteCodec.salsa20Block(bk, iv, k2, SIGMA);
            for (i = 0; i < 0x40; i++) {
                c[i + cPos] = (byte) (m[i + mPos] ^ bk[i]);
            }
            // Bytes 8..15 of iv are a little-endian counter that is raised by one with carry; for
            // example, 0xFF in iv[8] becomes 0 and adds 1 to iv[9].
            int v = 1;
            for (i = 8; i < 16; i++) {
                v += iv[i] & 0xFF;
                iv[i] = (byte) v;
                v = v >> 8;
            }
            remaining -= 0x40;
            cPos += 0x40;
            mPos += 0x40;
        }
        // A final partial block uses only the first remaining bytes of the keystream, and the rest
        // of bk is discarded.
        if (remaining != 0) {
            ByteCodec.salsa20Block(bk, iv, k2, SIGMA);
            for (i = 0; i < remaining; i++) {
                c[i + cPos] = (byte) (m[i + mPos] ^ bk[i]);
            }
        }
        return 0;
    }

}
