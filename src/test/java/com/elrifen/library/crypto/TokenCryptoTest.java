package com.elrifen.library.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import okio.ByteString;

/** Runs under Robolectric: TokenCrypto uses android.util.Base64 and the keys of the libalfredjni stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TokenCryptoTest {
    private static final String NONCE = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYX"; // bytes 0..23
    private static final String MESSAGE = "token:alfred-test";
    /**
     * NaCl crypto_box (tag + cipher text) of MESSAGE under NONCE, made once with Debian's python3-nacl 1.5.0:
     * Box(PrivateKey(stand-in NACL_PRIVATE_KEY), PublicKey(stand-in NACL_PUBLIC_KEY)).encrypt(MESSAGE, nonce).ciphertext,
     * the two keys being the test values in stubs/jni/alfredjni.c.
     */
    private static final String PYNACL_BOX = "cd3ce80d33c8e55d418384432fddaa84db475b38703bb342e4af3e24f64473ec4f";

    @Test
    public void decryptGivesBackWhatEncryptBoxed() {
        // Both calls use the same nonce; the round trip must give back the exact string.
        assertEquals(MESSAGE, TokenCrypto.decrypt(TokenCrypto.encrypt(MESSAGE, NONCE), NONCE));
    }

    @Test
    public void decryptRefusesABoxWhoseTagDoesNotMatch() {
        byte[] boxed = Base64.decode(TokenCrypto.encrypt(MESSAGE, NONCE), Base64.NO_WRAP);
        // Flipping one bit of the last byte makes the Poly1305 tag check fail, so decrypt returns
        // null and does not throw.
        boxed[boxed.length - 1] ^= 1;
        assertNull(TokenCrypto.decrypt(Base64.encodeToString(boxed, Base64.NO_WRAP), NONCE));
    }

    @Test
    public void encryptMakesTheNaclBoxOfAnIndependentImplementation() {
        byte[] boxed = Base64.decode(TokenCrypto.encrypt(MESSAGE, NONCE), Base64.NO_WRAP);
        byte[] expected = ByteString.decodeHex(PYNACL_BOX).toByteArray();
        // crypto_box layout: 16 zero bytes, then the Poly1305 tag and the cipher text
        assertArrayEquals(new byte[16], Arrays.copyOf(boxed, 16));
        // Compared only after the 16 zero bytes, because PYNACL_BOX holds only the tag and the
        // cipher text.
        assertArrayEquals(expected, Arrays.copyOfRange(boxed, 16, boxed.length));
    }
}
