/*
 * Wraps a raw BLE frame as a "cmd" request over the access-point channel, hex-encoding the frame
 * bytes into "data" next to a "seq" number, a key that APConfigBleResponseBean also reads.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.device2.ByteCodec;
import com.google.gson.annotations.SerializedName;

public class APConfigBleRequestBean extends APConfigRequestBean {

    public final static String CMD_BLE_REQUEST = "cmd";

    @SerializedName("data")
    public String frame;
    @SerializedName("seq")
    public int sequence;

    public APConfigBleRequestBean(int sequence, byte[] frame) {
        super(CMD_BLE_REQUEST);
        this.sequence = sequence;
        this.frame = ByteCodec.bytesToHex(frame);
    }

}
