/*
 * Decodes a raw BLE advertisement into either an event payload (event, checksum) or a device
 * identity (type, platform, ID). build walks the advertising data as length-type-value structures
 * starting at offset 3, and accepts only manufacturer-specific data whose company ID is 0x06F3.
 * compatibleBuild ignores structure boundaries and searches for the byte run 0xFF 0xF3 0x06
 * anywhere in the record. Both then read the byte after the company ID: bit 0x20 sends the rest to
 * parseAdvEvent, otherwise to parseAdvNormal, and each sets its hasEvent or hasNormal flag. A
 * record gives a result only if at least one payload parsed; a rejected record or any exception
 * during parsing gives null.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.DeviceType;

import java.util.Locale;

public class BleScanResult {

    public static final String TAG = BleScanResult.class.getSimpleName();

    public boolean hasEvent;
    public boolean hasNormal;

    public byte[] event;
    public int checksum;

    public DeviceType deviceType;
    public DevicePlatform devicePlatform;
    public String deviceID;

    public BleScanResult() {

    }

    public int getChecksum() {
        return checksum;
    }

    public byte[] getEvent() {
        return event;
    }

    public DevicePlatform getDevicePlatform() {
        return devicePlatform;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public boolean hasEvent() {
        return hasEvent;
    }

    public boolean hasNormal() {
        return hasNormal;
    }

    /**
     * The byte is sign-extended to int, but masking with 0xE0 keeps only bits 5 to 7, giving 0..7.
     * For example 0x45 gives 0x40 >> 5 = 2 (Cypress), and 0xA3 gives 0xA0 >> 5 = 5, which fromCode
     * turns into TI.
     */
    private DevicePlatform convertPlatform(byte data) {
        return DevicePlatform.fromCode((0x00E0 & data) >> 5);
    }

    /**
     * Returns null for a null or empty record, for a record without an accepted manufacturer
     * structure, or when parsing throws.
     */
    public static BleScanResult build(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length == 0) {
            return null;
        }
        debug("# scanRecord   : %s", ByteCodec.bytesToHex(scanRecord));
        BleScanResult result = new BleScanResult();
        if (result.parseAdvData(scanRecord)) {
            return result;
        }
        return null;
    }

    public static BleScanResult compatibleBuild(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length == 0) {
            return null;
        }
        debug("# scanRecord   : %s", ByteCodec.bytesToHex(scanRecord));
        BleScanResult result = new BleScanResult();
        if (result.parseAdvDataCompatible(scanRecord)) {
            return result;
        }
        return null;
    }

    private boolean parseAdvData(byte[] scanRecord) {
        try {
            // Offset 3 is taken as the first length byte, so bytes 0 to 2 are never read as a
            // structure.
            int startByte = 3;
            while (startByte < scanRecord.length) {
                // parse TLV
                int tlvLength = (scanRecord[startByte] & 0xFF);
                debug("## TLV length: %d", tlvLength);
                if (tlvLength == 0) {
                    startByte++;
                    debug("# TLV data length is zero!");
                    continue;
                }
                // A structure spans its length byte plus tlvLength bytes, so its last byte is at
                // startByte + tlvLength and must lie inside the array. With length 31 and
                // startByte 25, tlvLength 5 ends at 30 and passes, while tlvLength 6 stops the
                // walk and keeps what was parsed so far.
                if ((startByte + tlvLength) >= scanRecord.length) {
                    debug("# TLV data length out of bounds!");
                    break;
                }
                byte tlvType = scanRecord[startByte + 1];
                debug("## TLV type: 0x%02X", tlvType);
                if (tlvType == (byte) 0xFF) {    //0xFF: manufacturer specific data
                    debug("## Parsing manufacturer specific data ...");
                    int index = startByte + 2;
                    byte[] companyID = new byte[2];
                    System.arraycopy(scanRecord, index, companyID, 0, 2);
                    // Any manufacturer structure with another company ID rejects the whole record,
                    // even if an earlier structure already parsed.
                    if (ByteCodec.bytesToShort(companyID) != 0x06F3) {     //0x06F3 = 1779: company ID
                        debug("# Illegal ADV Company ID (0x%02X%02X)!", companyID[0], companyID[1]);
                        return false;
                    }
                    index += 2;
                    if ((scanRecord[index] & 0x20) > 0) {   //mask 00100000: event indicator
                        hasEvent = true;
                        debug("## This is a ADV Event");
                        parseAdvEvent(scanRecord, index);
                    } else {
                        hasNormal = true;
                        debug("## This is a ADV Normal");
                        parseAdvNormal(scanRecord, index);
                    }
                }
                // update pointer
                startByte++;
                // Together with the increment above, this skips the length byte plus the tlvLength
                // type and data bytes; a structure at 3 with length 2 moves the walk to 6.
                startByte += tlvLength;
            }
            return (hasEvent || hasNormal);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean parseAdvDataCompatible(byte[] scanRecord) {
        try {
            int startByte = 0;
            // The manufacturer-data type byte followed by company ID 0x06F3 in the little-endian
            // byte order the Bluetooth advertising format uses.
            byte[] pattern = new byte[]{(byte) 0xFF, (byte) 0xF3, (byte) 0x06};
            while (startByte < scanRecord.length) {
                // see whether the pattern is found
                debug("Search %s from %d to %d", ByteCodec.bytesToHex(pattern), startByte, scanRecord.length);
                int bytesLen = scanRecord.length;
                int startIndex = -1;
                for (int i = startByte; i < scanRecord.length && i < bytesLen; i++) {
                    boolean match = true;
                    for (int j = 0; j < pattern.length; j++) {
                        if (i + j >= scanRecord.length || scanRecord[i + j] != pattern[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        startIndex = i;
                        break;
                    }
                }
                debug("Find %s in %d", ByteCodec.bytesToHex(pattern), startIndex);
                if (startIndex == -1) {
                    if (hasEvent || hasNormal) {
                        return true;
                    } else {
                        debug("# Missing Contoso Company ID!");
                        return false;
                    }
                }
                // Moves to the indicator byte. If the pattern ends the array, this read throws and
                // the catch returns false.
                startIndex += pattern.length;
                if ((scanRecord[startIndex] & 0x20) > 0) {   //mask 00100000: event indicator
                    hasEvent = true;
                    debug("## This is a ADV Event");
                    // The search resumes at the index the parser returns, which lies inside the
                    // payload just read, so the next scan can also match bytes within that
                    // payload.
                    startByte = parseAdvEvent(scanRecord, startIndex);
                } else {
                    hasNormal = true;
                    debug("## This is a ADV Normal");
                    startByte = parseAdvNormal(scanRecord, startIndex);
                }
            }
            return (hasEvent || hasNormal);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Layout from startByte: the indicator byte with the sequence in its low five bits, one
     * checksum byte, then 16 event bytes, so startByte + 17 must be in range. Returns the index of
     * the first event byte.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private int parseAdvEvent(byte[] scanRecord, int startByte) {
        int sequence = scanRecord[startByte] & 0x1F;    //mask 00011111: sequence number is in range 0~31
        debug("# sequence     : %d", sequence);
        startByte++;
        checksum = scanRecord[startByte] & 0xFF;
        debug("# checksum     : %d", checksum);
        startByte++;
        event = new byte[16];
        System.arraycopy(scanRecord, startByte, event, 0, 16);
        debug("# adv event    : %s", ByteCodec.bytesToHex(event));
        return startByte;
    }

    /**
     * Layout from startByte: the indicator byte, a platform byte, a model byte, then a 13-byte ID,
     * so startByte + 15 must be in range. Returns the index of the first ID byte.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private int parseAdvNormal(byte[] scanRecord, int startByte) {
        int sequence = scanRecord[startByte] & 0x1F;    //mask 00011111: sequence number is in range 0~31
        debug("# sequence       : %d", sequence);
        startByte++;
        deviceType = DeviceType.DOOR_LOCK;
        debug("# deviceType     : %s", deviceType.name());
        devicePlatform = convertPlatform(scanRecord[startByte]);
        debug("# devicePlatform : %s", devicePlatform.name());
        startByte++;
        // Not masked, so model bytes above 0x7F come out negative; the value is only logged.
        int model = scanRecord[startByte];
        debug("# deviceModel    : %d", model);
        startByte++;
        byte[] id = new byte[13];
        System.arraycopy(scanRecord, startByte, id, 0, 13);
        deviceID = ByteCodec.toPrintableString(id);
        debug("# deviceID       : %s", deviceID);
        return startByte;
    }

    public static void debug(String message) {
    }

    public static void debug(String fmt, Object... args) {
        String.format(Locale.getDefault(), fmt, args);
    }

    public static void trace(String message) {
    }

    public static void trace(String fmt, Object... args) {
        String.format(Locale.getDefault(), fmt, args);
    }

    public static void warn(String message) {
    }

    public static void warn(String fmt, Object... args) {
        String.format(Locale.getDefault(), fmt, args);
    }

    public static void error(String message) {
    }

    public static void error(String fmt, Object... args) {
        String.format(Locale.getDefault(), fmt, args);
    }
}
