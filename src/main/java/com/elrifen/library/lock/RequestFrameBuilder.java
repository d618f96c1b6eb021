/*
 * Builds a 20-byte write frame. Bytes 0 and 1 stay zero, byte 2 is the wrapping byte sum of the
 * payload, byte 3 is the command, and the payload starts at offset 4, so at most 16 bytes fit. For
 * example, payload bytes 0x10 and 0xF5 sum to 0x105, which leaves checksum 0x05.
 */
package com.elrifen.library.lock;

import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BaseComponent;

import java.util.Arrays;
import java.util.Locale;

public final class RequestFrameBuilder extends BaseComponent {

    public static byte[] buildRequestFrame(byte command, byte[] payload) {
        String.format(Locale.getDefault(), "buildRequestFrame(0x%02X, \"%s\")", command,
                ByteCodec.bytesToHex(payload));

        byte offset = 4;
        byte[] requestFrame = new byte[20];
        Arrays.fill(requestFrame, (byte) 0x00);
        System.arraycopy(payload, 0, requestFrame, offset, payload.length);

        byte checksum = 0x00;
        for (byte b : payload)
            checksum += b;
        requestFrame[2] = checksum;
        requestFrame[3] = command;
        ByteCodec.bytesToHex(requestFrame);
        return requestFrame;
    }

}
