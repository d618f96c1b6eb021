/*
 * Helpers for the lock's 20-byte BLE frames and related values. A request frame has a 4-byte
 * header holding the frame type, checksum and command code, followed by a 16-byte command block.
 * That block is encrypted through JNIUtils when KeyHolder yields a key block for the command, and
 * decryptResponseFrame reverses this for replies. Other helpers convert 4-byte timestamps counted
 * from 2000, encode strings and doubles with ByteCodec plus Base64, expand key bitmaps into
 * KdsLockKey lists, format keys and schedules as text, and check PIN strength.
 */
package com.elrifen.library.lock;

import android.text.TextUtils;
import android.util.Base64;

import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.core.model.Schedule;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.jni.JNIUtils;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class LockFrameUtils {
    /**
     * Reads a 4-byte little-endian timestamp counted from 2000-01-01 and returns Unix seconds.
     */
    public static long readTimestamp(final byte[] __source, final int __idx) {
        // Copies four bytes starting at __idx, so __source needs at least __idx + 4 bytes or
        // arraycopy throws.
        final byte[] buff = new byte[4];
        System.arraycopy(__source, __idx, buff, 0, buff.length);

        // Little-endian assembly
        long result = (((int) buff[3]) << 24) & 0xFF000000;
        result |= (((int) buff[2]) << 16) & 0x00FF0000;
        result |= (((int) buff[1]) << 8) & 0x0000FF00;
        result |= ((int) buff[0]) & 0x000000FF;

        // Make it unsigned
        final long sub = 946684800L;
        // Masking to the low 32 bits drops the sign extension that the int-to-long step adds when
        // byte 3 has its top bit set, so the count is read as unsigned, from 0 to 4294967295
        // seconds.
        result &= 0xFFFFFFFFL;
        // Example: bytes 01 00 00 00 give 1 second, which is returned as 946684801.
        result += sub;

        return result;
    }

    /**
     * 编码Double值
     */
    public static String encryptDouble(double __raw) {
        // String.valueOf gives Java's double text, e.g. 1.5 becomes "1.5"; encryptString encodes
        // that text and decryptDouble parses it back.
        return LockFrameUtils.encryptString(String.valueOf(__raw));
    }

    /**
     * timestamp -> 4 bytes (little-endian, counted from 2000-01-01)
     */
    public static byte[] timestampToBytes(final long __source) {
        final byte[] buff = new byte[4];

        final long mask = 0xFF;
        final long sub = 946684800L;
        // Example: 946684801 gives dst 1 and the bytes 01 00 00 00, the inverse of readTimestamp.
        // Only the low four bytes are kept, so times before 2000, or more than 32 bits of seconds
        // after it, wrap.
        final long dst = __source - sub;

        buff[0] = (byte) (dst & (mask));
        buff[1] = (byte) ((dst & (mask << 8)) >> 8);
        buff[2] = (byte) ((dst & (mask << 16)) >> 16);
        buff[3] = (byte) ((dst & (mask << 24)) >> 24);

        return buff;
    }

    /**
     * 解码Double值
     */
    public static double decryptDouble(String __raw) {
        // Null or empty input yields 0.0, the same value that a decode or parse failure leaves in
        // result.
        if (TextUtils.isEmpty(__raw)) {
            return 0.0D;
        }

        double result = 0.0D;
        try {
            // If decryption throws, decryptString returns the input unchanged, so a plain numeric
            // string still parses.
            final String value = decryptString(__raw);
            result = Double.parseDouble(value);

        } catch (Exception e) {

        }
        return result;
    }

    /**
     * 编码字符串
     */
    public static String encryptString(final String __raw) {
        String.format("Encrypt \"%s\" ...", __raw);

        // Null and empty input both return "", never null.
        if (TextUtils.isEmpty(__raw)) {
            return "";
        }

        String result = null;
        try {
            // The ciphertext is Base64-encoded with NO_WRAP, so the result is a single line with
            // no line breaks.
            final byte[] source = ByteCodec.encrypt(__raw);
            String.format("Encrypted bytes   : \"%s\"", ByteCodec.bytesToHex(source));

            final byte[] dst = Base64.encode(source, Base64.NO_WRAP);
            result = new String(dst, StandardCharsets.UTF_8);

        } catch (Exception e) {
            // On any failure the raw input is returned unencoded, so the result alone does not
            // show whether encoding happened.
            return __raw;
        }

        try {
            String.format("EncryptText       : \"%s\"", result);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * 编码字符串
     */
    public static String encryptHex(final byte[] __raw) {
        // The bytes are first turned into a hex string by ByteCodec, and that text is what gets
        // encrypted.
        return encryptString(ByteCodec.bytesToHex(__raw));
    }

    /**
     * 解码字符串
     */
    public static String decryptString(final String __raw) {
        String.format("Decrypt \"%s\" ...", __raw);

        if (TextUtils.isEmpty(__raw)) {
            return "";
        }

        String result = null;
        try {
            // Runs the steps of encryptString in reverse: a Base64 decode with the same NO_WRAP
            // flag, then ByteCodec.decrypt, then UTF-8 text.
            final byte[] source = Base64.decode(__raw, Base64.NO_WRAP);
            String.format("Encrypted bytes   : \"%s\"", ByteCodec.bytesToHex(source));

            final byte[] dst = ByteCodec.decrypt(source);
            String.format("Decrypted bytes   : \"%s\"", ByteCodec.bytesToHex(dst));

            result = new String(dst, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Input that is not valid Base64, or that fails decryption, comes back as it was
            // given.
            return __raw;
        }

        try {
            String.format("Decrypted text    : \"%s\"", result);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * 时间戳(秒)
     */
    public static long localTimeSeconds() {
        // Integer division truncates, e.g. 1999 ms gives 1 s.
        return localTimeMillis() / 1000L;
    }

    /**
     * 时间戳(毫秒)
     */
    public static long localTimeMillis() {
        final TimeZone tz = TimeZone.getDefault();
        final long now = System.currentTimeMillis();
        // Adds the default zone's raw offset and ignores daylight saving, so the value is
        // wall-clock time counted as if it were UTC; at UTC+8 it runs eight hours ahead of
        // System.currentTimeMillis.
        return now + tz.getRawOffset();
    }

    /**
     * 解析秒级时间戳
     */
    public static String formatTimestamp(final long __timestamp, final String __formatter, final TimeZone __timezone) {
        final long minus = 1000L;
        long temp = __timestamp * minus;
        // Converts seconds to ms, then subtracts the zone's raw offset before formatting in that
        // zone. For a zone without daylight saving, this undoes the offset that localTimeMillis
        // adds, so a value from localTimeSeconds prints as local wall time.
        temp -= __timezone.getRawOffset();

        // This text is returned if the pattern is invalid and SimpleDateFormat throws.
        String result = "1970-01-01 00:00:00";

        try {
            final DateFormat format = new SimpleDateFormat(__formatter, Locale.getDefault());
            format.setTimeZone(__timezone);

            final Date date = new Date(temp);
            result = format.format(date);

        } catch (Exception e) {

        }
        return result;
    }

    /**
     * 解析钥匙
     */
    public static List<KdsLockKey> parseKeys(final byte __type, final byte[] pwdArray) {
        final List<KdsLockKey> result = new ArrayList<>();

        int idx = 0;
        // Each byte covers eight key slots, most significant bit first: bit 0x80 of byte i is slot
        // 8*i and bit 0x01 is slot 8*i+7. For example, {0x81} yields slots 0 and 7, and {0x00,
        // 0x40} yields slot 9.
        for (int i = 0; i < pwdArray.length; ++i) {
            final byte place = pwdArray[i];

            for (int j = 0; j < 8; ++j) {
                if ((0x80 >> j & place) <= 0) {
                    continue;
                }

                // indexes from 0x67 on are mapped to 0xFC
                final KdsLockKey dst = new KdsLockKey();
                dst.setType(__type);
                // Because every slot from 0x67 up gets index 0xFC, the list can hold several keys
                // with index 0xFC.
                dst.setIndex(idx + j >= 0x67 ? 0xFC : idx + j);
                result.add(dst);
            }

            // idx advances by eight for every byte, whether or not any of its bits was set.
            idx += 8;
        }
        return result;
    }

    /**
     * 打印钥匙列表
     */
    public static String formatKeys(final KdsLockKey[] keys, TimeZone tz) {
        final StringBuilder builder = new StringBuilder();
        builder.append("[\n");
        // Null entries print as N/A with "Always", and every entry, including the last, is
        // followed by a comma.
        for (KdsLockKey key : keys) {
            builder.append("\t");
            if (null == key) {
                builder.append(String.format(Locale.getDefault(), "{ N/A, \"Always\" }"));

            } else {
                builder.append(String.format(Locale.getDefault(), "{ %s, \"%s\" }", key.printName(), key.showSchedule(tz)));
            }
            builder.append(",\n");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * 时间表
     */
    public static String formatSchedules(final Schedule[] schedules) {
        final StringBuilder builder = new StringBuilder();
        builder.append("[\n");
        for (Schedule schedule : schedules) {
            builder.append("\t");
            if (null == schedule) {
                builder.append(String.format(Locale.getDefault(), "{ N/A }"));

            } else {
                builder.append(String.format(Locale.getDefault(), "{ \"%s\" }", schedule.getScheduleString()));
            }

            builder.append(",\n");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * 弱密码检测
     *
     * @return true if the password has at least 4 characters, no run of 4 ascending digits
     * and no digit repeated 4 times; false otherwise
     */
    public static boolean isStrongPin(final String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }

        final boolean tooShort = password.length() < 4;
        // Matches three digits that are each followed by the next higher digit, then any digit, so
        // "1234" and "x5678y" match while "4321" and "1235" do not.
        final boolean sequential = password.matches("^.*(0(?=1)|1(?=2)|2(?=3)|3(?=4)|4(?=5)|5(?=6)|6(?=7)|7(?=8)|8(?=9)){3}\\d.*$");
        // Matches any digit followed by three copies of itself, e.g. "0000" or "a77771".
        final boolean repeated = password.matches("^.*(\\d)\\1{3}.*$");
        // Example: "2580" passes all three checks and returns true, while "123" fails on length
        // alone.
        return !(sequential || repeated || tooShort);
    }

    /**
     * 构建应答帧
     */
    public static byte[] buildAckFrame(final byte __tsn, final byte __commandCode, final byte __remainCount) {
        String.format(java.util.Locale.getDefault(), "buildAckFrame(0x%02X, 0x%02X, 0x%02X)", __tsn, __commandCode, __remainCount);

        // Byte 0 stays 0, marking a plain frame, and bytes 5 to 19 stay zero.
        final byte[] result = new byte[20];
        Arrays.fill(result, (byte) 0x00);

        result[1] = __tsn;              // TSN
        result[2] = __remainCount;      // remind record nums
        result[3] = __commandCode;      // command code
        result[4] = __remainCount;      // record nums

        ByteCodec.bytesToHex(result);
        return result;
    }

    /**
     * 构建请求帧, 有秘钥块时加密指令块
     */
    public static byte[] buildRequestFrame(final byte __cmdCode, final byte[] __command) {
        final KeyHolder keyManager = KeyHolder.getInstance();
        // The key block is chosen per command code; a null or empty block sends the frame
        // unencrypted.
        final byte[] keyBlock = keyManager.buildKeyBlock(__cmdCode);

        String.format(java.util.Locale.getDefault(), "buildRequestFrame(0x%02X, \"%s\", \"%s\")", __cmdCode, ByteCodec.bytesToHex(__command), ByteCodec.bytesToHex(keyBlock));

        final byte[] result = new byte[20];
        Arrays.fill(result, (byte) 0x00);

        // 填充命令, 剩下的加密
        byte checksum = 0x00;
        // Commands are zero-padded to 16 bytes; a __command longer than 16 bytes makes arraycopy
        // throw.
        final byte[] commandBlock = new byte[16];
        Arrays.fill(commandBlock, (byte) 0x00);
        if (null != __command) {
            System.arraycopy(__command, 0, commandBlock, 0, __command.length);
        }

        if (null != keyBlock && keyBlock.length != 0) {

            // - encrypted frame
            byte frameType = 1;
            // Byte 0 is the frame type: 1 means encrypted, 0 means plain. decryptResponseFrame
            // reads the same flag.
            result[0] = (byte) (frameType & 0xFF);

            // - encrypt
            String.format(Locale.getDefault(), "encrypt(\"%s\", \"%s\") ...", ByteCodec.bytesToHex(commandBlock), ByteCodec.bytesToHex(keyBlock));

            byte[] encrypt = null;
            try {
                encrypt = JNIUtils.encryptPayload(commandBlock, keyBlock);
                String.format(Locale.getDefault(), "encrypted: %s", ByteCodec.bytesToHex(encrypt));
            } catch (Exception e) {

            }
            System.arraycopy(encrypt, 0, result, 4, encrypt.length);

        } else {
            // - plain frame
            byte frameType = 0;
            result[0] = (byte) (frameType & 0xFF);

            System.arraycopy(commandBlock, 0, result, 4, commandBlock.length);
        }

        // - calculate checksum
        for (int i = 0; i < commandBlock.length; ++i) {
            // The checksum sums the plaintext block even for encrypted frames and wraps mod 256;
            // e.g. the command {0x01, 0x02} gives 0x03.
            checksum += commandBlock[i];
        }

        // - Checksum and Command Code
        result[2] = checksum;
        // Byte 1 is left zero by this method.
        result[3] = __cmdCode;

        ByteCodec.bytesToHex(result);
        return result;
    }

    /**
     * 用秘钥和秘钥块来解码指令帧
     */
    public static byte[] decryptResponseFrame(final byte[] __command) {
        final KeyHolder keyManager = KeyHolder.getInstance();
        // __command must hold at least 20 bytes; byte 3 picks the key block, as in
        // buildRequestFrame.
        final byte[] keyBlock = keyManager.buildKeyBlock(__command[3]);
        String.format(Locale.getDefault(), "decryptResponseFrame(\"%s\", \"%s\")", ByteCodec.bytesToHex(__command), ByteCodec.bytesToHex(keyBlock));

        final byte[] result = new byte[20];
        Arrays.fill(result, (byte) 0x0);

        // 填充数据头部
        System.arraycopy(__command, 0, result, 0, 4);

        final byte[] cipher = new byte[16];
        // Only a type byte of exactly 1 triggers decryption; any other value is copied through as
        // plain.
        final boolean encrypted = __command[0] == 0x1;
        if (encrypted) {
            System.arraycopy(__command, 4, cipher, 0, cipher.length);
            byte[] decrypt = decryptBytes(cipher, keyBlock);
            // The header is copied as it arrived, and the checksum in byte 2 is not checked here.
            System.arraycopy(decrypt, 0, result, 4, cipher.length);

        } else {
            System.arraycopy(__command, 4, result, 4, cipher.length);
        }

        ByteCodec.bytesToHex(result);
        return result;
    }

    /**
     * 解码指令块
     */
    public static byte[] decryptBytes(final byte[] __source, final byte[] __keys) {
        String.format(Locale.getDefault(), "decrypt(\"%s\", \"%s\") ...", ByteCodec.bytesToHex(__source), ByteCodec.bytesToHex(__keys));

        byte[] result = null;
        try {
            // Any exception from the native call is swallowed, and null is returned.
            result = JNIUtils.decryptPayload(__source, __keys);
            String.format(Locale.getDefault(), "decrypted: %s", ByteCodec.bytesToHex(result));
        } catch (Exception e) {

        }

        return result;
    }
}
