/*
 * String-level crypto helpers: lowercase hex SHA-256, HMAC-SHA256 as unpadded Base64 URL text, and
 * an encrypt/decrypt pair keyed by bytes from JNIUtils. encrypt puts 32 zero bytes before the
 * message, runs ChaCha20 then Poly1305, and returns standard Base64. decrypt passes decoded Base64
 * to ByteCodec.decryptAuthenticated. sha256Hex, hmacSha256, encrypt and decrypt return null on the
 * exceptions they catch.
 */
package com.elrifen.library.crypto;

import android.util.Base64;

import com.elrifen.library.cipher.ChaCha20;
import com.elrifen.library.cipher.Poly1305;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.jni.JNIUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密.
 */
public class TokenCrypto {

    /**
     * SHA256, 返回十六进制字符串.
     */
    public static String sha256Hex(String s) {
        if(s == null || s.length() == 0){
            return null;
        }
        final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            byte[] btInput = s.getBytes("UTF-8");
            MessageDigest mdInst = MessageDigest.getInstance("SHA-256");
            mdInst.update(btInput);
            byte[] md = mdInst.digest();
            int j = md.length;
            char[] str = new char[j * 2];
            int k = 0;
            for (byte byte0 : md) {
                // byte0 is sign-extended, so the mask is needed: 0xAB gives 0xFFFFFFAB >>> 4 & 0xf
                // = 0xA, then 0xB.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return null;
        }

    }

    /**
     * HMAC-SHA256, 返回Base64 URL编码的字符串.
     */
    public static String hmacSha256(String key, String msg) {
        String encoded = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secretKey);
            // The message is encoded in the platform default charset, while the key is encoded as
            // UTF-8.
            byte[] encrypted = mac.doFinal(msg.getBytes());
            encoded = base64UrlEncode(encrypted);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException e) {
        }
        return encoded;
    }

    public static String base64UrlEncode(byte[] arg) {
        String encoded = null;
        try {
            encoded = new String(Base64.encode(arg, Base64.NO_WRAP), "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Maps standard Base64 to the URL alphabet and strips padding; bytes FB FF encode as +/8=
        // and come out as -_8.
        return encoded.replace("+", "-").replace("/", "_").replace("=", "");
    }

    public static String decrypt(String encodedMsg, String nonce) {
        try {
            byte[] serverPK = JNIUtils.getNaclPublicKey();
            byte[] appSK = JNIUtils.getNaclPrivateKey();

            byte[] nonceBytes = Base64.decode(nonce, Base64.NO_WRAP);

            byte[] msg = Base64.decode(encodedMsg, Base64.NO_WRAP);
            byte[] decrypted = ByteCodec.decryptAuthenticated(msg, nonceBytes, serverPK, appSK);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String encrypt(String msg, String nonce) {
        try {
            byte[] serverPK = JNIUtils.getNaclPublicKey();
            byte[] appSK = JNIUtils.getNaclPrivateKey();
            byte[] nonceBytes = Base64.decode(nonce, Base64.NO_WRAP);

            // Allocate two buffers of the message length plus 32 leading zero bytes
            byte[] m = msg.getBytes();
            int pos = 32;
            int mLen = m.length + pos;
            byte[] mBuf = new byte[mLen];
            byte[] cBuf = new byte[mLen];

            // Copy message into the first buffer
            System.arraycopy(m, 0, mBuf, pos, m.length);
            long unsignedLen = mLen & 4294967295L;

            // Encrypt into the second buffer
            byte[] key = new byte[32];
            // ByteCodec.scalarMult fills key from the server public key and the app private key;
            // that key is the ChaCha20 key.
            ByteCodec.scalarMult(key, serverPK, appSK);

            if (unsignedLen >= 32) {
                // The nonce needs at least 24 bytes, since ChaCha20 reads bytes 16..23; a shorter
                // one throws, and the method returns null. The first 32 output bytes are keystream
                // XOR zeros, and they become the Poly1305 key.
                ChaCha20.encrypt(cBuf, mBuf, unsignedLen, nonceBytes, key);
                // Tags the bytes after the prefix and writes the tag into cBuf[16..31]; Poly1305
                // reads that half of its key before writing there.
                Poly1305.mac(cBuf, pos, cBuf, 16, unsignedLen - pos, cBuf);
                // After zeroing, the output holds 16 zero bytes, then the tag, then the
                // ciphertext.
                for (int i = 0; i < 16; i++) {
                    cBuf[i] = 0;
                }
            }

            byte[] encoded = Base64.encode(cBuf, Base64.NO_WRAP);
            return new String(encoded, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
