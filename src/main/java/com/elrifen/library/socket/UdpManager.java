/*
 * Keeps one shared instance that turns framed UDP data into text for a single listener.
 * receiveCallback is the Transport observer: it decodes each delivered buffer with ByteCodec,
 * reads the result as UTF-8 and passes the string to the listener that was set last.
 */
package com.elrifen.library.socket;

import android.text.TextUtils;

import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BaseComponent;

import java.nio.charset.StandardCharsets;

/**
 * 接收 UDP 数据并转发给监听者（单例）
 */
public class UdpManager extends BaseComponent {

    public volatile static UdpManager instance;

    /**
     * Performs double-checked creation inside a method that is already synchronized, so every
     * caller gets the same instance.
     */
    public static synchronized UdpManager getInstance() {
        if (instance == null) {
            synchronized (UdpManager.class) {
                if (instance == null) instance = new UdpManager();
            }
        }
        return instance;
    }

    public Transport transport;

    public UdpListener listener;

    /**
     * Replaces any earlier listener, and passing null stops delivery.
     */
    public void setListener(UdpListener listener) {
        this.listener = listener;
    }

    public final Transport.Observer receiveCallback = new Transport.Observer() {
        @Override
        public void onReceive(byte[] data) {
            // The listener call sits inside this try, so an exception from onUdpResponse is
            // swallowed along with any decode error.
            try {
                trace("========== UDP onReceive start ==========");
                trace(ByteCodec.bytesToHex(data));
                trace("--------------------------------------------------");
                data = ByteCodec.decode(data);
                trace(ByteCodec.bytesToHex(data));
                trace("--------------------------------------------------");
                String response = new String(data, StandardCharsets.UTF_8);
                trace(TextUtils.isEmpty(response) ? "N/A" : response);
                trace("========== UDP onReceive end ==========");
                // With no listener set, the decoded text is only logged and then dropped.
                if (listener != null) {
                    listener.onUdpResponse(response);
                }
            } catch (Exception e) {
                // 接收处理中的异常直接忽略
            }
        }
    };
}
