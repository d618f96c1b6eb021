/*
 * Static helpers for an Android library that do three jobs. The first is authenticated public-key
 * decryption: decryptAuthenticated calls scalarMult, an X25519-style Montgomery ladder, for a
 * shared key. It derives a subkey with salsa20Core and takes a Poly1305 key from salsa20Block, and
 * it decrypts only after the tag matches. The second is Wi-Fi management through WifiManager,
 * which switches to network suggestions from Android Q; connectWifi calls removeWifi first, and
 * both fall back to findWifiConfiguration. The third covers conversions, formatting, Java
 * serialization and Blowfish-encrypted preference storage. Shared state is the static fields:
 * service singletons stored by init and the lazily opened "alfred-common" preferences used by
 * putEncrypted and getDecrypted.
 */
package com.elrifen.library.device2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.cipher.FieldElement;
import com.elrifen.library.cipher.Poly1305;
import com.elrifen.library.cipher.ChaCha20;
import com.elrifen.library.db.TableInfo;
import com.elrifen.library.file.FilePaths;
import com.elrifen.library.jni.JNIUtils;
import com.elrifen.library.device2.AppStartupApi;
import com.elrifen.library.holder.CloudClient;
import com.elrifen.library.holder.DevServerHolder;
import com.elrifen.library.holder.LogServerHolder;
import com.elrifen.library.holder.SdkConfigHolder;
import com.elrifen.library.holder.UacConfigHolder;
import com.elrifen.library.holder.UrlProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.ntp.NTPUDPClient;

/**
 * All members are static, so the class is used without instances; the fields below are its only
 * shared state.
 */
public class ByteCodec {
    /**
     * Service singletons cached by init; each of these fields stays null until init has run once.
     */
    public static AppStartupApi appStartupApi;
    public static SdkUrlConfig sdkUrlConfig;
    public static LogServerConfig logServerConfig;
    public static AuthApi authApi;
    public static DeviceApi deviceApi;
    public static CloudRequestService cloudRequestService;
    public static GatewayConfig gatewayConfig;
    /**
     * Preferences file "alfred-common", opened on first use by putEncrypted or getDecrypted and
     * reused afterwards.
     */
    public static SharedPreferences commonPrefs;

    /**
     * Widens a byte without sign extension, e.g. (byte) 0xF0, which is -16, becomes 240.
     */
    public static int toUnsignedByte(byte value) {
        return value & 0xff;
    }

    /**
     * Rotates the 32-bit value left by shift bits, with >>> carrying the high bits into the low
     * end. Example: rotateLeft(0x80000001, 1) gives 0x00000003. A shift of 0 still works because
     * Java takes int shift counts mod 32, so >>> 32 shifts by 0.
     */
    public static int rotateLeft(int value, int shift) {
        return value >>> 32 - shift | value << shift;
    }

    /**
     * Reads four bytes from offset as a little-endian int, e.g. 01 02 03 04 gives 0x04030201; the
     * & 0xff masks stop negative bytes from sign-extending over the higher bytes. The array must
     * hold at least offset + 4 bytes.
     */
    public static int loadIntLE(byte[] bytes, int offset) {
        int low = bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16;
        return (bytes[offset + 3] & 0xff) << 24 | low;
    }

    /**
     * Computes the shared point of the two keys and derives a key from it with {@link #salsa20Core}.
     */
    public static int scalarMult(byte[] out, byte[] publicKey, byte[] secretKey) {
        // Field elements here are 32 ints holding one byte each, least significant first; a 64-int
        // array holds a pair, one element at index 0 and one at 32, which is why the calls below
        // use offsets 0 and 32. work starts with the public key's coordinate and later holds the
        // ladder result and final product up to index 95.
        byte[] sharedPoint = new byte[32];
        byte[] sigma = ChaCha20.SIGMA;
        int[] work = new int[96];
        byte[] clamped = new byte[32];
        for (int i = 0; i < 32; i++) {
            clamped[i] = secretKey[i];
        }
        // Clamps a copy of the secret key: clears the low three bits of byte 0, clears bit 7 of
        // byte 31 and sets bit 6, so bit 254, where the ladder starts, is always 1. The caller's
        // array is not modified.
        clamped[0] &= 0xf8;
        clamped[31] = (byte) ((clamped[31] &= 0x7f) | 0x40);
        // publicKey and secretKey must each have at least 32 bytes; the public key's bytes become
        // the starting coordinate.
        for (int i = 0; i < 32; i++) {
            work[i] = publicKey[i] & 0xff;
        }
        int[] xzm1 = new int[64];
        int[] xzm = new int[64];
        int[] xzmb = new int[64];
        int[] xzm1b = new int[64];
        int[] xznb = new int[64];
        int[] xzn1b = new int[64];
        int[] a0 = new int[64];
        int[] a1 = new int[64];
        int[] b0 = new int[64];
        int[] b1 = new int[64];
        int[] c1 = new int[64];
        int[] r = new int[32];
        int[] s = new int[32];
        int[] t = new int[32];
        int[] u = new int[32];
        // xzm1 starts as the pair (public key, 1) and xzm as (1, 0); the ladder keeps these two
        // pairs one step apart as it scans the scalar.
        for (int i = 0; i < 32; i++) {
            xzm1[i] = work[i];
        }
        xzm1[32] = 1;
        for (int i = 33; i < 64; i++) {
            xzm1[i] = 0;
        }
        xzm[0] = 1;
        for (int i = 1; i < 64; i++) {
            xzm[i] = 0;
        }
        // Montgomery ladder over the bits of the clamped scalar
        for (int pos = 254; pos >= 0; pos--) {
            // Bits are read from bit 254 down to bit 0; e.g. pos 254 reads bit 6 of byte 31, the
            // bit clamping set. cswap uses the bit to decide which pair lands in xzmb and which in
            // xzm1b, and the arithmetic that follows has no branch on the bit.
            int bit = (clamped[pos / 8] & 0xff) >>> (pos & 7) & 1;
            FieldElement.cswap(xzmb, xzm1b, xzm, xzm1, bit);
            // a0 and a1 get the sum and difference of each pair's halves; b0 gets the squares of
            // a0 and b1 the cross products with a1, the shared inputs of the doubling and the
            // differential addition.
            FieldElement.add(a0, 0, xzmb, 0, xzmb, 32);
            FieldElement.subtract(a0, 32, xzmb, 0, xzmb, 32);
            FieldElement.add(a1, 0, xzm1b, 0, xzm1b, 32);
            FieldElement.subtract(a1, 32, xzm1b, 0, xzm1b, 32);
            FieldElement.square(b0, 0, a0, 0);
            FieldElement.square(b0, 32, a0, 32);
            FieldElement.multiply(b1, 0, a1, 0, a0, 32);
            FieldElement.multiply(b1, 32, a1, 32, a0, 0);
            FieldElement.add(c1, 0, b1, 0, b1, 32);
            FieldElement.subtract(c1, 32, b1, 0, b1, 32);
            FieldElement.square(r, 0, c1, 32);
            FieldElement.subtract(s, 0, b0, 0, b0, 32);
            // t = s * 121665
            int carry = 0;
            // Multiplies limb by limb; each limb keeps its low 8 bits and passes the rest on as
            // carry.
            for (int i = 0; i < 31; i++) {
                int v = carry + s[i] * 121665;
                t[i] = v & 0xff;
                carry = v >>> 8;
            }
            int top = carry + s[31] * 121665;
            // The top limb keeps only 7 bits, cutting the value at bit 255; the part above is
            // multiplied by 19, since 2^255 equals 19 modulo 2^255 - 19, and folded back in from
            // limb 0.
            t[31] = top & 0x7f;
            carry = (top >>> 7) * 19;
            int k;
            // A second carry pass spreads the folded value; the last limb takes the final carry
            // without masking.
            for (k = 0; k < 31; k++) {
                int v = carry + t[k];
                t[k] = v & 0xff;
                carry = v >>> 8;
            }
            t[k] = carry + t[k];
            FieldElement.add(u, 0, t, 0, b0, 0);
            FieldElement.multiply(xznb, 0, b0, 0, b0, 32);
            FieldElement.multiply(xznb, 32, s, 0, u, 0);
            FieldElement.square(xzn1b, 0, c1, 0);
            FieldElement.multiply(xzn1b, 32, r, 0, work, 0);
            // The second cswap with the same bit writes the new pairs back into xzm and xzm1 in
            // their original roles for the next bit.
            FieldElement.cswap(xzm, xzm1, xznb, xzn1b, bit);
        }
        // After the ladder, work[0..31] holds the x half of the result and work[32..63] its z
        // half, which is inverted next.
        for (int i = 0; i < 64; i++) {
            work[i] = xzm[i];
        }
        int[] z2 = new int[32];
        int[] z9 = new int[32];
        int[] z11 = new int[32];
        int[] z2_5_0 = new int[32];
        int[] z2_10_0 = new int[32];
        int[] z2_20_0 = new int[32];
        int[] z2_50_0 = new int[32];
        int[] z2_100_0 = new int[32];
        int[] t0 = new int[32];
        int[] t1 = new int[32];
        // Computes the inverse of z by exponentiation with a fixed chain of squarings and
        // multiplications; a name such as z2_50_0 holds z^(2^50 - 1). Each loop squares twice per
        // pass, so a loop from 2 to 50 in steps of 2 adds 48 squarings to the 2 before it, 50 in
        // all.
        FieldElement.square(z2, 0, work, 32);
        FieldElement.square(t1, 0, z2, 0);
        FieldElement.square(t0, 0, t1, 0);
        FieldElement.multiply(z9, 0, t0, 0, work, 32);
        FieldElement.multiply(z11, 0, z9, 0, z2, 0);
        FieldElement.square(t0, 0, z11, 0);
        FieldElement.multiply(z2_5_0, 0, t0, 0, z9, 0);
        FieldElement.square(t0, 0, z2_5_0, 0);
        FieldElement.square(t1, 0, t0, 0);
        FieldElement.square(t0, 0, t1, 0);
        FieldElement.square(t1, 0, t0, 0);
        FieldElement.square(t0, 0, t1, 0);
        FieldElement.multiply(z2_10_0, 0, t0, 0, z2_5_0, 0);
        FieldElement.square(t0, 0, z2_10_0, 0);
        FieldElement.square(t1, 0, t0, 0);
        for (int i = 2; i < 10; i += 2) {
            FieldElement.square(t0, 0, t1, 0);
            FieldElement.square(t1, 0, t0, 0);
        }
        FieldElement.multiply(z2_20_0, 0, t1, 0, z2_10_0, 0);
        FieldElement.square(t0, 0, z2_20_0, 0);
        FieldElement.square(t1, 0, t0, 0);
        for (int i = 2; i < 20; i += 2) {
            FieldElement.square(t0, 0, t1, 0);
            FieldElement.square(t1, 0, t0, 0);
        }
        FieldElement.multiply(t0, 0, t1, 0, z2_20_0, 0);
        FieldElement.square(t1, 0, t0, 0);
        FieldElement.square(t0, 0, t1, 0);
        for (int i = 2; i < 10; i += 2) {
            FieldElement.square(t1, 0, t0, 0);
            FieldElement.square(t0, 0, t1, 0);
        }
        FieldElement.multiply(z2_50_0, 0, t0, 0, z2_10_0, 0);
        FieldElement.square(t0, 0, z2_50_0, 0);
        FieldElement.square(t1, 0, t0, 0);
        for (int i = 2; i < 50; i += 2) {
            FieldElement.square(t0, 0, t1, 0);
            FieldElement.square(t1, 0, t0, 0);
        }
        FieldElement.multiply(z2_100_0, 0, t1, 0, z2_50_0, 0);
        FieldElement.square(t1, 0, z2_100_0, 0);
        FieldElement.square(t0, 0, t1, 0);
        for (int i = 2; i < 100; i += 2) {
            FieldElement.square(t1, 0, t0, 0);
            FieldElement.square(t0, 0, t1, 0);
        }
        FieldElement.multiply(t1, 0, t0, 0, z2_100_0, 0);
        FieldElement.square(t0, 0, t1, 0);
        FieldElement.square(t1, 0, t0, 0);
        for (int i = 2; i < 50; i += 2) {
            FieldElement.square(t0, 0, t1, 0);
            FieldElement.square(t1, 0, t0, 0);
        }
        FieldElement.multiply(t0, 0, t1, 0, z2_50_0, 0);
        FieldElement.square(t1, 0, t0, 0);
        FieldElement.square(t0, 0, t1, 0);
        FieldElement.square(t1, 0, t0, 0);
        FieldElement.square(t0, 0, t1, 0);
        FieldElement.square(t1, 0, t0, 0);
        // work[32..63] now holds the inverse of z, and work[64..95] the product of x and that
        // inverse, the affine coordinate.
        FieldElement.multiply(work, 32, t1, 0, z11, 0);
        FieldElement.multiply(work, 64, work, 0, work, 32);
        // Keeps a copy, adds FieldElement.PRIME, then turns bit 7 of the sum's top byte into a
        // mask of all ones or all zeros. When that bit is set, the mask restores the saved copy,
        // so the choice is made without a branch.
        int[] saved = new int[32];
        for (int i = 0; i < 32; i++) {
            saved[i] = work[64 + i];
        }
        FieldElement.add(work, 64, work, 64, FieldElement.PRIME, 0);
        int mask = -(work[95] >>> 7 & 1);
        for (int i = 0; i < 32; i++) {
            int index = 64 + i;
            int value = work[index];
            work[index] = value ^ (saved[i] ^ value) & mask;
        }
        // The 32 result bytes become the key for salsa20Core; the null input block counts as
        // sixteen zero bytes, and out receives 32 derived bytes.
        for (int i = 0; i < 32; i++) {
            sharedPoint[i] = (byte) work[i + 64];
        }
        salsa20Core(out, null, sharedPoint, sigma);
        // Always returns 0; problems such as short arrays surface only as exceptions.
        return 0;
    }

    /**
     * Runs 20 Salsa20 rounds over a state with the constants at words 0, 5, 10 and 15, the key at
     * words 1 to 4 and 11 to 14, and the 16-byte input at words 6 to 9. It writes words 0, 5, 10,
     * 15, 6, 7, 8 and 9 to out as 32 bytes. A null input counts as sixteen zero bytes; key needs
     * 32 bytes, constants 16 and out 32.
     */
    public static int salsa20Core(byte[] out, byte[] in, byte[] key, byte[] constants) {
        int c0 = loadIntLE(constants, 0);
        int x1 = loadIntLE(key, 0);
        int x2 = loadIntLE(key, 4);
        int x3 = loadIntLE(key, 8);
        int x4 = loadIntLE(key, 12);
        int c1 = loadIntLE(constants, 4);
        int n0;
        int n1;
        int n2;
        int n3;
        if (in != null) {
            n0 = loadIntLE(in, 0);
            n1 = loadIntLE(in, 4);
            n2 = loadIntLE(in, 8);
            n3 = loadIntLE(in, 12);
        } else {
            n0 = 0;
            n1 = 0;
            n2 = 0;
            n3 = 0;
        }
        int c2 = loadIntLE(constants, 8);
        int x11 = loadIntLE(key, 16);
        int x12 = loadIntLE(key, 20);
        int x13 = loadIntLE(key, 24);
        int x14 = loadIntLE(key, 28);
        int c3 = loadIntLE(constants, 12);
        int x0 = c0;
        int x5 = c1;
        int x6 = n0;
        int x7 = n1;
        int x8 = n2;
        int x9 = n3;
        int x10 = c2;
        int x15 = c3;
        // Each pass is a column round followed by a row round, so ten passes make the 20 rounds.
        for (int round = 20; round > 0; round -= 2) {
            int y4 = rotateLeft(x0 + x12, 7) ^ x4;
            int y8 = x8 ^ rotateLeft(y4 + x0, 9);
            int y12 = x12 ^ rotateLeft(y8 + y4, 13);
            int y0 = x0 ^ rotateLeft(y12 + y8, 18);
            int y9 = x9 ^ rotateLeft(x5 + x1, 7);
            int y13 = x13 ^ rotateLeft(y9 + x5, 9);
            int y1 = x1 ^ rotateLeft(y13 + y9, 13);
            int y5 = x5 ^ rotateLeft(y1 + y13, 18);
            int y14 = x14 ^ rotateLeft(x10 + x6, 7);
            int y2 = x2 ^ rotateLeft(y14 + x10, 9);
            int y6 = x6 ^ rotateLeft(y2 + y14, 13);
            int y10 = x10 ^ rotateLeft(y6 + y2, 18);
            int y3 = x3 ^ rotateLeft(x15 + x11, 7);
            int y7 = x7 ^ rotateLeft(y3 + x15, 9);
            int y11 = x11 ^ rotateLeft(y7 + y3, 13);
            int y15 = x15 ^ rotateLeft(y11 + y7, 18);
            x1 = y1 ^ rotateLeft(y0 + y3, 7);
            x2 = y2 ^ rotateLeft(x1 + y0, 9);
            x3 = y3 ^ rotateLeft(x2 + x1, 13);
            x0 = y0 ^ rotateLeft(x3 + x2, 18);
            x6 = y6 ^ rotateLeft(y5 + y4, 7);
            x7 = y7 ^ rotateLeft(x6 + y5, 9);
            x4 = rotateLeft(x7 + x6, 13) ^ y4;
            x5 = y5 ^ rotateLeft(x4 + x7, 18);
            x11 = y11 ^ rotateLeft(y10 + y9, 7);
            x8 = rotateLeft(x11 + y10, 9) ^ y8;
            x9 = y9 ^ rotateLeft(x8 + x11, 13);
            x10 = y10 ^ rotateLeft(x9 + x8, 18);
            x12 = y12 ^ rotateLeft(y15 + y14, 7);
            x13 = y13 ^ rotateLeft(x12 + y15, 9);
            x14 = y14 ^ rotateLeft(x13 + x12, 13);
            x15 = y15 ^ rotateLeft(x14 + x13, 18);
        }
        // Starting words are added and then subtracted again, so each output is the bare
        // round-state word without the feed-forward salsa20Block applies; e.g. o0 = x0 + c0 - c0 =
        // x0.
        int o6 = x6 + n0;
        int o7 = x7 + n1;
        int o8 = x8 + n2;
        int o9 = x9 + n3;
        int o0 = x0 + c0 - loadIntLE(constants, 0);
        int o5 = x5 + c1 - loadIntLE(constants, 4);
        int o10 = x10 + c2 - loadIntLE(constants, 8);
        int o15 = x15 + c3 - loadIntLE(constants, 12);
        // With a null input n0 to n3 are zero, so nothing was added and nothing needs subtracting.
        if (in != null) {
            o6 -= loadIntLE(in, 0);
            o7 -= loadIntLE(in, 4);
            o8 -= loadIntLE(in, 8);
            o9 -= loadIntLE(in, 12);
        }
        storeIntLE(out, 0, o0);
        storeIntLE(out, 4, o5);
        storeIntLE(out, 8, o10);
        storeIntLE(out, 12, o15);
        storeIntLE(out, 16, o6);
        storeIntLE(out, 20, o7);
        storeIntLE(out, 24, o8);
        storeIntLE(out, 28, o9);
        return 0;
    }

    /** Where getNetworkTime asks for the trusted time: NTP server host and UDP port. */
    public static String ntpHost = "time-a.nist.gov";
    public static int ntpPort = 123;

    /**
     * Queries the NTP server once with a 2-second timeout and returns the server's transmit
     * timestamp in milliseconds since 1970. Any failure, such as a failed host lookup or a
     * timeout, yields 0, so 0 means no answer.
     */
    public static long getNetworkTime() {
        long time = 0L;
        try {
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(2000);
            time = client.getTime(InetAddress.getByName(ntpHost), ntpPort).getMessage().getTransmitTimeStamp().getTime();
        } catch (Exception e) {}
        return time;
    }

    /**
     * Same left rotation as rotateLeft, but the int result is widened to long with sign extension;
     * salsa20Block XORs it with an int and casts back, so only the low 32 bits count.
     */
    public static long R(int value, int shift) {
        return value >>> 32 - shift | value << shift;
    }

    /**
     * Finds a saved network whose SSID equals the name wrapped in double quotes, the form
     * WifiManager uses for text SSIDs. It returns null when the service is missing, nothing
     * matches, or any call throws, including a null list from getConfiguredNetworks.
     */
    public static WifiConfiguration findWifiConfiguration(Context context, String ssid) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
                String.format(Locale.getDefault(), "| %s", configuration.SSID);
                if (TextUtils.equals(configuration.SSID, String.format(Locale.getDefault(), "\"%s\"", ssid))) {
                    return configuration;
                }
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Builds a configuration for securityType 0 (open, no key management), 1 (WEP key in slot 0,
     * open or shared auth) or 2 (WPA-PSK with TKIP and CCMP); any other type returns null. The
     * SSID and password are quoted, marking them as text rather than hex. An exception while
     * filling fields is swallowed, and the partly filled object is still returned.
     */
    public static WifiConfiguration createWifiConfiguration(String ssid, String password, int securityType) {
        WifiConfiguration configuration = null;
        try {
            configuration = new WifiConfiguration();
        } catch (Exception e) {
            return configuration;
        }
        try {
            // Clearing every bit set first means only the flags chosen below end up enabled.
            configuration.allowedAuthAlgorithms.clear();
            configuration.allowedGroupCiphers.clear();
            configuration.allowedKeyManagement.clear();
            configuration.allowedPairwiseCiphers.clear();
            configuration.allowedProtocols.clear();
            configuration.SSID = String.format(Locale.getDefault(), "\"%s\"", ssid);
            if (securityType == 0) {
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else if (securityType == 1) {
                configuration.wepKeys[0] = "\"" + password + "\"";
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.wepTxKeyIndex = 0;
            } else if (securityType == 2) {
                configuration.preSharedKey = "\"" + password + "\"";
                configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                configuration.status = WifiConfiguration.Status.ENABLED;
            } else {
                return null;
            }
        } catch (Exception e) {}
        return configuration;
    }

    /**
     * Returns the value unchanged so it can be used inline; null throws NullPointerException with
     * the given message.
     */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    /**
     * Renders all 32 bits, most significant byte first, with a space after every four bits
     * including a trailing one. Example: 5 gives 0000 0000 0000 0000 0000 0000 0000 0101 followed
     * by a space.
     */
    public static String toBinaryString(int value) {
        StringBuilder builder = new StringBuilder();
        for (int byteIndex = 3; byteIndex >= 0; byteIndex--) {
            byte current = (byte) (value >> byteIndex * 8 & 0xff);
            for (int bit = 0; bit < 8; bit++) {
                // current is sign-extended when used as an int, but the mask 128 >> bit tests only
                // bits 0 to 7, so negative bytes still print correctly.
                builder.append((128 >> bit & current) > 0 ? "1" : "0");
                if (bit == 3 || bit == 7) {
                    builder.append(" ");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Formats the resource string with args through the initializer's context; a missing id gives
     * an empty string instead of an exception.
     */
    public static String getString(int resId, Object... args) {
        try {
            return AlfredInitializer.getInstance().context.getResources().getString(resId, args);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * Formats the epoch-millisecond time with the pattern in the given zone, using the app's
     * current locale. If anything throws, such as an invalid pattern, the fixed text 1970-01-01
     * 00:00:00 is returned whatever the pattern.
     */
    public static String formatTime(long time, String pattern, TimeZone zone) {
        String result = "1970-01-01 00:00:00";
        try {
            DateFormat format = new SimpleDateFormat(pattern, getLocale());
            format.setTimeZone(zone);
            result = format.format(new Date(time));
        } catch (Exception e) {}
        return result;
    }

    /**
     * Returns the connected network's SSID without its surrounding quotes. It returns null when
     * there is no WifiManager, the lookup throws, or Android reports <unknown ssid>, as it does
     * when not connected or when the name is withheld from the app.
     */
    public static String getConnectedSsid(Context context) {
        String ssid;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            ssid = wifiManager.getConnectionInfo().getSSID();
        } catch (Exception e) {
            return null;
        }
        try {
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            if (ssid.equals("<unknown ssid>")) {
                return null;
            }
        } catch (Exception e) {}
        return ssid;
    }

    public static String appendQueryParameters(String url, Map<String, List<String>> parameters) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(url);
            if (url.indexOf('&') <= 0 && url.indexOf('?') <= 0) {
                builder.append("?");
            } else {
                builder.append("&");
            }
            for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
                for (String value : entry.getValue()) {
                    String encoded = URLEncoder.encode(value, "UTF-8");
                    builder.append(entry.getKey());
                    builder.append("=");
                    builder.append(encoded);
                    builder.append("&");
                }
            }
            builder.deleteCharAt(builder.length() - 1);
            url = builder.toString();
        } catch (UnsupportedEncodingException e) {}
        return url;
    }

    /**
     * Produces one tab-indented item per line between [ and ], each followed by a comma, including
     * the last.
     */
    public static <T> String listToString(List<T> list) {
        StringBuilder builder = new StringBuilder();
        builder.append("[\n");
        for (T item : list) {
            builder.append("\t");
            builder.append(item == null ? "null" : item.toString());
            builder.append(",\n");
        }
        return builder.append("]").toString();
    }

    /**
     * Keeps only printable ASCII bytes 32 to 126 and drops the rest; null or empty input gives an
     * empty string.
     */
    public static String toPrintableString(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                if (b >= 32 && b <= 126) {
                    builder.append((char) b);
                }
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Ignores null and swallows any exception thrown by close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {}
    }

    /**
     * Stores the value encrypted and Base64 encoded; if encryption fails the plain value is stored.
     */
    public static void putEncrypted(String key, String value) {
        String.format("Encrypt \"%s\" ...", value);
        // Null and empty values are stored as an empty string without encryption, and getDecrypted
        // returns them as empty.
        if (TextUtils.isEmpty(value)) {
            value = "";
        } else {
            String encryptedText = null;
            boolean encrypted = false;
            try {
                // Encrypts with encrypt and encodes with Base64 flag 2, NO_WRAP, so the stored
                // text has no line breaks; getDecrypted decodes with the same flag. If encryption
                // throws, the plain value is stored.
                byte[] bytes = encrypt(value);
                String.format("Encrypted bytes   : \"%s\"", bytesToHex(bytes));
                encryptedText = new String(Base64.encode(bytes, 2), StandardCharsets.UTF_8);
                encrypted = true;
            } catch (Exception e) {}
            if (encrypted) {
                try {
                    String.format("EncryptText       : \"%s\"", encryptedText);
                } catch (Exception e) {}
                value = encryptedText;
            }
        }
        // Opens the preferences on first use; getDecrypted does the same, so either method may run
        // first.
        if (commonPrefs == null) {
            commonPrefs = AlfredInitializer.getInstance().context.getSharedPreferences("alfred-common", Context.MODE_PRIVATE);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getDecrypted already sees the value.
        commonPrefs.edit().putString(key, value).apply();
    }

    /**
     * Writes value as four little-endian bytes at offset, the inverse of loadIntLE; e.g.
     * 0x04030201 gives 01 02 03 04. The array must hold offset + 4 bytes.
     */
    public static void storeIntLE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        int shifted = value >>> 8;
        bytes[offset + 1] = (byte) shifted;
        int shifted2 = shifted >>> 8;
        bytes[offset + 2] = (byte) shifted2;
        bytes[offset + 3] = (byte) (shifted2 >>> 8);
    }

    /**
     * Replaces any existing entry for ssid, then connects. On Android Q and newer it adds a
     * network suggestion and succeeds on status 0, the success status. The suggestion gets a WPA2
     * passphrase only for securityType 2, so other types are suggested as open networks. Before Q
     * it reuses a saved configuration if one is still found, otherwise creates and adds one, then
     * enables it with disableOthers true. Any exception returns false.
     */
    public static boolean connectWifi(Context context, String ssid, String password, int securityType) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            // The result of the removal is ignored, so a failed removal does not stop the
            // connection attempt.
            removeWifi(context, ssid);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder().setSsid(ssid);
                if (securityType == 2) {
                    builder.setWpa2Passphrase(password);
                }
                int status = wifiManager.addNetworkSuggestions(Collections.singletonList(builder.build()));
                String.format(Locale.getDefault(), "AddNetworkSuggestions \"%s\" return %d", ssid, status);
                return status == 0;
            }
            WifiConfiguration configuration = findWifiConfiguration(context, ssid);
            int networkId;
            if (configuration == null) {
                String.format(Locale.getDefault(), "Missing network \"%s\"! Try to create an new one ...", ssid);
                configuration = createWifiConfiguration(ssid, password, securityType);
                if (configuration == null) {
                    String.format(Locale.getDefault(), "CreateWifiConfiguration \"%s\" failed!", ssid);
                    return false;
                }
                networkId = wifiManager.addNetwork(configuration);
            } else {
                networkId = configuration.networkId;
            }
            // addNetwork returns -1 when the system refuses the configuration.
            if (networkId == -1) {
                String.format(Locale.getDefault(), "Illegal networkID of \"%s\"!", ssid);
                return false;
            }
            boolean enabled = wifiManager.enableNetwork(networkId, true);
            String.format(Locale.getDefault(), "EnableNetwork %s %s", configuration.SSID, enabled ? "success" : "failed!");
            return enabled;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when the table is missing or its columns differ from the given description.
     */
    public static boolean isTableOutdated(SQLiteDatabase database, TableInfo table) {
        // A null name, a null or closed database, or a failed lookup all leave exists false, so
        // the table is reported as outdated.
        String tableName = table.name;
        boolean exists = false;
        if (tableName != null && database != null && database.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                        new String[]{"table", tableName});
                if (cursor.moveToFirst()) {
                    exists = cursor.getInt(0) > 0;
                }
            } catch (Exception e) {
                // a failed lookup counts as a missing table
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (!exists) {
            return true;
        }
        // Only the query's column list is read; no rows are moved through.
        Cursor columnsCursor = database.rawQuery("select * from " + table.name, null);
        if (columnsCursor == null) {
            return false;
        }
        try {
            int size = table.columns.size();
            // The table is current only when the column counts match and every column name of the
            // table appears in the description, in any order. Example: a table with id and name
            // against a description of id, name and age differs in count and returns true.
            if (size == columnsCursor.getColumnCount()) {
                for (int i = 0; i < size; i++) {
                    String columnName = columnsCursor.getColumnName(i);
                    int columnCount = table.columns.size();
                    int index = 0;
                    while (true) {
                        if (index >= columnCount) {
                            index = -1;
                            break;
                        }
                        if (table.columns.get(index).name.equals(columnName)) {
                            break;
                        }
                        index++;
                    }
                    if (index == -1) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        } finally {
            columnsCursor.close();
        }
    }

    /**
     * Writes the object with Java serialization. It returns null when writing fails, e.g. with
     * NotSerializableException, which is an IOException; a null value still produces a valid
     * stream.
     */
    public static byte[] serialize(Object value) {
        ByteArrayOutputStream stream = null;
        ObjectOutputStream objectStream = null;
        try {
            stream = new ByteArrayOutputStream();
            objectStream = new ObjectOutputStream(stream);
            objectStream.writeObject(value);
            objectStream.flush();
            return stream.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(objectStream);
            closeQuietly(stream);
        }
    }

    /**
     * Blowfish in ECB mode with PKCS5 padding, keyed by JNIUtils.getCryptoKey; mode 1 is
     * Cipher.ENCRYPT_MODE. Output is the input rounded up to the next multiple of 8 bytes, e.g. 5
     * bytes give 8 and 8 bytes give 16. getBytes uses the platform default charset, while
     * getDecrypted reads the result back as UTF-8.
     */
    public static byte[] encrypt(String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec spec = new SecretKeySpec(JNIUtils.getCryptoKey(), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(1, spec);
        return cipher.doFinal(text.getBytes());
    }

    /**
     * Little-endian, low byte first, e.g. 0x1234 gives 34 12.
     */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) (value & 0xff), (byte) (value >> 8 & 0xff)};
    }

    /**
     * Reads the first four bytes as a little-endian int, the same as loadIntLE at offset 0.
     */
    public static int bytesToInt(byte[] bytes) {
        int b0 = bytes[0] & 0xff;
        int b1 = (bytes[1] & 0xff) << 8;
        int b2 = (bytes[2] & 0xff) << 16;
        return (bytes[3] & 0xff) << 24 | (b0 | b1 | b2);
    }

    /**
     * Same computation as loadIntLE; salsa20Block uses this copy.
     */
    public static int readIntLE(byte[] bytes, int offset) {
        int low = bytes[offset] & 0xff | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16;
        return (bytes[offset + 3] & 0xff) << 24 | low;
    }

    /**
     * Full Salsa20 block with the same state layout and rounds as salsa20Core. Here each of the 16
     * words is added to its starting value and written out, so out needs 64 bytes and in must be a
     * non-null array of at least 16 bytes. decryptAuthenticated takes the first 32 output bytes as
     * its Poly1305 key.
     */
    public static int salsa20Block(byte[] out, byte[] in, byte[] key, byte[] constants) {
        int j0 = readIntLE(constants, 0);
        int j1 = readIntLE(key, 0);
        int j2 = readIntLE(key, 4);
        int j3 = readIntLE(key, 8);
        int j4 = readIntLE(key, 12);
        int j5 = readIntLE(constants, 4);
        int j6 = readIntLE(in, 0);
        int j7 = readIntLE(in, 4);
        int j8 = readIntLE(in, 8);
        int j9 = readIntLE(in, 12);
        int j10 = readIntLE(constants, 8);
        int j11 = readIntLE(key, 16);
        int j12 = readIntLE(key, 20);
        int j13 = readIntLE(key, 24);
        int j14 = readIntLE(key, 28);
        int j15 = readIntLE(constants, 12);
        int x0 = j0;
        int x1 = j1;
        int x2 = j2;
        int x3 = j3;
        int x4 = j4;
        int x5 = j5;
        int x6 = j6;
        int x7 = j7;
        int x8 = j8;
        int x9 = j9;
        int x10 = j10;
        int x11 = j11;
        int x12 = j12;
        int x13 = j13;
        int x14 = j14;
        int x15 = j15;
        for (int round = 20; round > 0; round -= 2) {
            int y4 = (int) (x4 ^ R(x0 + x12, 7));
            int y8 = (int) (x8 ^ R(y4 + x0, 9));
            int y12 = (int) (x12 ^ R(y8 + y4, 13));
            int y0 = (int) (x0 ^ R(y12 + y8, 18));
            int y9 = (int) (x9 ^ R(x5 + x1, 7));
            int y13 = (int) (x13 ^ R(y9 + x5, 9));
            int y1 = (int) (x1 ^ R(y13 + y9, 13));
            int y5 = (int) (x5 ^ R(y1 + y13, 18));
            int y14 = (int) (x14 ^ R(x10 + x6, 7));
            int y2 = (int) (x2 ^ R(y14 + x10, 9));
            int y6 = (int) (x6 ^ R(y2 + y14, 13));
            int y10 = (int) (x10 ^ R(y6 + y2, 18));
            int y3 = (int) (x3 ^ R(x15 + x11, 7));
            int y7 = (int) (x7 ^ R(y3 + x15, 9));
            int y11 = (int) (x11 ^ R(y7 + y3, 13));
            int y15 = (int) (x15 ^ R(y11 + y7, 18));
            x1 = (int) (y1 ^ R(y0 + y3, 7));
            x2 = (int) (y2 ^ R(x1 + y0, 9));
            x3 = (int) (y3 ^ R(x2 + x1, 13));
            x0 = (int) (y0 ^ R(x3 + x2, 18));
            x6 = (int) (y6 ^ R(y5 + y4, 7));
            x7 = (int) (y7 ^ R(x6 + y5, 9));
            x4 = (int) (y4 ^ R(x7 + x6, 13));
            x5 = (int) (y5 ^ R(x4 + x7, 18));
            x11 = (int) (y11 ^ R(y10 + y9, 7));
            x8 = (int) (y8 ^ R(x11 + y10, 9));
            x9 = (int) (y9 ^ R(x8 + x11, 13));
            x10 = (int) (y10 ^ R(x9 + x8, 18));
            x12 = (int) (y12 ^ R(y15 + y14, 7));
            x13 = (int) (y13 ^ R(x12 + y15, 9));
            x14 = (int) (y14 ^ R(x13 + x12, 13));
            x15 = (int) (y15 ^ R(x14 + x13, 18));
        }
        // The feed-forward adds each starting word back, wrapping modulo 2^32 on int overflow.
        writeIntLE(out, 0, x0 + j0);
        writeIntLE(out, 4, x1 + j1);
        writeIntLE(out, 8, x2 + j2);
        writeIntLE(out, 12, x3 + j3);
        writeIntLE(out, 16, x4 + j4);
        writeIntLE(out, 20, x5 + j5);
        writeIntLE(out, 24, x6 + j6);
        writeIntLE(out, 28, x7 + j7);
        writeIntLE(out, 32, x8 + j8);
        writeIntLE(out, 36, x9 + j9);
        writeIntLE(out, 40, x10 + j10);
        writeIntLE(out, 44, x11 + j11);
        writeIntLE(out, 48, x12 + j12);
        writeIntLE(out, 52, x13 + j13);
        writeIntLE(out, 56, x14 + j14);
        writeIntLE(out, 60, x15 + j15);
        return 0;
    }

    /**
     * Like the overload with format arguments but without them; a missing id gives an empty
     * string.
     */
    public static String getString(int resId) {
        try {
            return AlfredInitializer.getInstance().context.getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * Uses the first entry of the configuration's locale list on Android N and newer, and the
     * single locale field before that.
     */
    public static Locale getLocale() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? AlfredInitializer.getInstance().context.getResources().getConfiguration().getLocales().get(0)
                : AlfredInitializer.getInstance().context.getResources().getConfiguration().locale;
    }

    /**
     * Same little-endian write as storeIntLE; salsa20Block uses this copy.
     */
    public static void writeIntLE(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        int shifted = value >>> 8;
        bytes[offset + 1] = (byte) shifted;
        int shifted2 = shifted >>> 8;
        bytes[offset + 2] = (byte) shifted2;
        bytes[offset + 3] = (byte) (shifted2 >>> 8);
    }

    /**
     * True only in WIFI_STATE_ENABLED; the enabling, disabling and unknown states, a missing
     * service or an exception all give false.
     */
    public static boolean isWifiEnabled(Context context) {
        boolean enabled = false;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                enabled = true;
            }
        } catch (Exception e) {}
        return enabled;
    }

    /**
     * On Android Q and newer, removes the app's network suggestion for ssid and treats status 0 as
     * success. Before Q, it disables and then removes the saved configuration, and a network that
     * is not saved counts as success. The result reflects only the removal, even if disabling
     * failed; exceptions give false.
     */
    public static boolean removeWifi(Context context, String ssid) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int status = wifiManager.removeNetworkSuggestions(Collections.singletonList(new WifiNetworkSuggestion.Builder()
                        .setSsid(ssid).build()));
                String.format(Locale.getDefault(), "RemoveNetworkSuggestions \"%s\" return %d", ssid, status);
                return status == 0;
            }
            WifiConfiguration configuration = findWifiConfiguration(context, ssid);
            if (configuration == null) {
                String.format(Locale.getDefault(), "Missing network \"%s\"!", ssid);
                return true;
            }
            boolean disabled = wifiManager.disableNetwork(configuration.networkId);
            String.format(Locale.getDefault(), "DisableNetwork %s %s", configuration.SSID, disabled ? "success" : "failed!");
            boolean removed = wifiManager.removeNetwork(configuration.networkId);
            String.format(Locale.getDefault(), "RemoveNetwork %s %s", configuration.SSID, !removed ? "failed!" : "success");
            return removed;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads two hex digits per byte in either case and ignores an odd trailing digit, e.g. 0a1
     * gives the single byte 0A. An invalid digit makes indexOf return -1: in the high position
     * that yields F, in the low position the whole byte becomes FF. Null or empty input gives an
     * empty array.
     */
    public static byte[] hexToBytes(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return new byte[0];
        }
        String upper = hex.toUpperCase();
        int length = upper.length() / 2;
        char[] chars = upper.toCharArray();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            int high = (byte) "0123456789ABCDEF".indexOf(chars[pos]) << 4;
            bytes[i] = (byte) ((byte) "0123456789ABCDEF".indexOf(chars[pos + 1]) | high);
        }
        return bytes;
    }

    /**
     * Builds the path root/bin/netmgr from FilePaths.getRootPath without checking that the file
     * exists.
     */
    public static File getNetmgrFile() {
        String binDir = String.format(Locale.getDefault(), "%s/bin", FilePaths.getRootPath());
        String path = String.format(Locale.getDefault(), "%s/%s", binDir, "netmgr");
        return new File(path);
    }

    /**
     * Reads the stored value and decrypts it; a value that cannot be decrypted is returned as stored.
     */
    public static String getDecrypted(String key) {
        // Opens the same preferences file as putEncrypted if it is not open yet.
        if (commonPrefs == null) {
            commonPrefs = AlfredInitializer.getInstance().context.getSharedPreferences("alfred-common", Context.MODE_PRIVATE);
        }
        String result = "";
        String stored = commonPrefs.getString(key, "");
        String.format("Decrypt \"%s\" ...", stored);
        // A missing or empty value returns an empty string without decryption.
        if (!TextUtils.isEmpty(stored)) {
            try {
                // Reverses putEncrypted: Base64 flag 2, then decrypt, then UTF-8. A value that is
                // not valid Base64 or fails decryption, such as one stored in plain text after
                // encryption failed, is returned exactly as stored.
                byte[] encrypted = Base64.decode(stored, 2);
                String.format("Encrypted bytes   : \"%s\"", bytesToHex(encrypted));
                byte[] decrypted = decrypt(encrypted);
                String.format("Decrypted bytes   : \"%s\"", bytesToHex(decrypted));
                result = new String(decrypted, StandardCharsets.UTF_8);
            } catch (Exception e) {
                return stored;
            }
            try {
                String.format("Decrypted text    : \"%s\"", result);
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Little-endian inverse of shortToBytes, e.g. 34 12 gives 0x1234.
     */
    public static short bytesToShort(byte[] bytes) {
        short low = (short) (bytes[0] & 0xff);
        return (short) ((short) ((bytes[1] & 0xff) << 8) | low);
    }

    /**
     * Expects cipherText to be 16 bytes of padding, a 16-byte Poly1305 tag and the encrypted
     * message, and a nonce of at least 24 bytes. The subkey comes from salsa20Core over nonce
     * bytes 0 to 15, and the authentication key from a Salsa20 block over nonce bytes 16 to 23
     * with eight zero bytes. Returns the message minus its first 32 bytes, e.g. 48 input bytes
     * give 16.
     */
    public static byte[] decryptAuthenticated(byte[] cipherText, byte[] nonce, byte[] publicKey, byte[] secretKey) {
        int length = cipherText.length;
        byte[] message = new byte[length];
        // With fewer than 32 input bytes plainLength is negative, and allocating plain throws
        // NegativeArraySizeException.
        int plainLength = length - 32;
        byte[] plain = new byte[plainLength];
        long cipherLength = cipherText.length;
        byte[] sharedKey = new byte[32];
        scalarMult(sharedKey, publicKey, secretKey);
        if (cipherLength >= 32L) {
            byte[] authKey = new byte[32];
            byte[] subKey = new byte[32];
            salsa20Core(subKey, nonce, sharedKey, ChaCha20.SIGMA);
            byte[] blockNonce = new byte[16];
            byte[] block = new byte[64];
            for (int i = 0; i < 8; i++) {
                blockNonce[i] = nonce[16 + i];
            }
            for (int i = 8; i < 16; i++) {
                blockNonce[i] = 0;
            }
            salsa20Block(block, blockNonce, subKey, ChaCha20.SIGMA);
            for (int i = 0; i < 32; i++) {
                authKey[0 + i] = block[i];
            }
            byte[] tag = new byte[16];
            // The tag covers the cipherLength - 32 bytes after the first 32 and is compared with
            // bytes 16 to 31.
            Poly1305.mac(cipherText, 32, tag, 0, cipherLength - 32L, authKey);
            // Differences are ORed together rather than returned at the first mismatch, so timing
            // does not depend on where a byte differs. diff ends in 0..255, and subtracting 1 maps
            // 0 to -1 and 1..255 to 0..254. Example: one byte differing by XOR 0x04 leaves diff 3
            // after the decrement, and the tag is rejected.
            int diff = 0;
            for (int i = 0; i < 16; i++) {
                diff |= (cipherText[16 + i] ^ tag[i]) & 0xff;
            }
            diff--;
            // bit 8 is set only when no compared byte differed
            if ((diff >>> 8 & 1) - 1 == 0) {
                // Runs the whole input through ChaCha20.encrypt with the nonce and shared key only
                // after the tag matches; the first 32 output bytes, at the padding and tag
                // positions, are zeroed and skipped.
                ChaCha20.encrypt(message, cipherText, cipherLength, nonce, sharedKey);
                for (int i = 0; i < 32; i++) {
                    message[i] = 0;
                }
            } else {
                // A mismatch throws rather than returning data, so the caller never receives
                // output from an unverified message.
                throw new IllegalArgumentException("Authentication tag mismatch");
            }
        }
        System.arraycopy(message, 32, plain, 0, plainLength);
        return plain;
    }

    /**
     * Payload of the AP link (TCP/UDP): the request text in UTF-8.
     */
    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Payload of the AP link (TCP/UDP): the reply bytes as received, read as UTF-8 text by the caller.
     */
    public static byte[] decode(byte[] data) {
        return data;
    }

    /**
     * Decodes as UTF-8; malformed sequences become replacement characters instead of throwing.
     */
    public static String toUtf8String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Two uppercase hex digits per byte, with a leading 0 below 16, e.g. bytes 0x0A and 0xFF give
     * 0AFF; null or empty input gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xff).toUpperCase();
                if (hex.length() < 2) {
                    builder.append(0);
                }
                builder.append(hex);
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Fetches each service singleton and stores it in the static fields; code reading those fields
     * sees null until this has run.
     */
    public static void init() {
        appStartupApi = AppStartupApi.getInstance();
        sdkUrlConfig = SdkUrlConfig.getInstance();
        logServerConfig = LogServerConfig.getInstance();
        authApi = AuthApi.getInstance();
        deviceApi = DeviceApi.getInstance();
        cloudRequestService = CloudRequestService.getInstance();
        gatewayConfig = GatewayConfig.getInstance();
    }

    /**
     * Reads Settings.Global.AUTO_TIME, where a positive value means the device takes its time from
     * the network; a missing setting counts as 0, and any exception gives false.
     */
    public static boolean isAutoTimeEnabled() {
        boolean enabled = false;
        try {
            if (Settings.Global.getInt(AlfredInitializer.getInstance().context.getContentResolver(), Settings.Global.AUTO_TIME, 0) > 0) {
                enabled = true;
            }
        } catch (Exception e) {}
        return enabled;
    }

    /**
     * Inverse of encrypt with the same key and transformation; mode 2 is Cipher.DECRYPT_MODE. A
     * wrong key or damaged data usually ends in BadPaddingException, which getDecrypted catches.
     */
    public static byte[] decrypt(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec spec = new SecretKeySpec(JNIUtils.getCryptoKey(), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(2, spec);
        return cipher.doFinal(bytes);
    }

    /**
     * nextInt(2147483646) returns 0 to 2147483645, so adding 1 gives 1 to 2147483646, never 0 or
     * Integer.MAX_VALUE. Each call creates a new Random seeded from elapsedRealtimeNanos.
     */
    public static int randomPositiveInt() {
        return new Random(SystemClock.elapsedRealtimeNanos()).nextInt(2147483646) + 1;
    }

    /**
     * Reads back one object written by serialize; null input returns before any stream is created.
     */
    public static Object deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        Object result = null;
        ByteArrayInputStream stream = null;
        ObjectInputStream objectStream = null;
        try {
            stream = new ByteArrayInputStream(bytes);
            objectStream = new ObjectInputStream(stream);
            result = objectStream.readObject();
        } catch (Exception e) {
            // unreadable data yields null
        } finally {
            closeQuietly(objectStream);
            closeQuietly(stream);
        }
        return result;
    }
}
