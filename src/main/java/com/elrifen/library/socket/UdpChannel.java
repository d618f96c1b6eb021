/*
 * Frames outgoing payloads behind a 16-byte header and sends them as UDP datagrams. On receipt it
 * strips that header and joins datagrams until it reaches the length named in the first one.
 * readLoop and writeLoop each handle one datagram per call. assembledData and receivedLength carry
 * a partial message from one readLoop call to the next, and receivedLength being 0 marks the start
 * of a new message.
 */
package com.elrifen.library.socket;

import com.elrifen.library.device2.ByteCodec;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * 发送规则：每次指令数据都添加头部[@16字节]，头部结构如下
 * <p>
 * -- [index 0 - 3  ] -------- AC AC AE AE
 * -- [index 4 - 7  ] -------- 00 01 01 00
 * -- [index 8 - 13 ] -------- 00
 * -- [index 14 - 15] -------- 数据总长度
 * <p>
 * 以上计算完成以后，再在后面拼接上原始数据，一次完整的指令发送即可。
 * 接收时按头部中的数据总长度拼接多个数据包。
 */
public class UdpChannel extends UdpSocketBase {
    /**
     * DatagramPacket cuts any datagram longer than 16 KiB to this size, and the rest of the
     * datagram is lost.
     */
    public final byte[] receiveBuffer = new byte[16 * 1024];
    public byte[] assembledData = null;
    public int receivedLength = 0;

    public UdpChannel(Transport.Observer callback) {
        super(callback);
    }

    /**
     * 构建发送的数据包
     */
    public final byte[] buildPacket(byte[] payload) {
        debug("### ========== Payload data start ==========");
        debug(ByteCodec.bytesToHex(payload));
        debug("### ========== Payload data end ==========");
        // A null payload yields a bare 16-byte header whose length bytes stay 0.
        byte[] result = new byte[(payload == null ? 0 : payload.length) + 16];
        Arrays.fill(result, (byte) 0x00);
        result[0] = (byte) 0xAC;
        result[1] = (byte) 0xAC;
        result[2] = (byte) 0xAE;
        result[3] = (byte) 0xAE;
        result[4] = (byte) 0x00;
        result[5] = (byte) 0x01;
        result[6] = (byte) 0x01;
        result[7] = (byte) 0x00;
        if (payload != null) {
            // The length field is only two bytes, so a payload longer than 65535 bytes wraps here,
            // e.g. 65536 bytes is written as 0.
            // big-endian, as on the TCP link
            result[14] = (byte) (payload.length >> 8);
            result[15] = (byte) payload.length;
            System.arraycopy(payload, 0, result, 16, payload.length);
        }
        return result;
    }

    @Override
    public void readLoop() throws Exception {
        trace("### udpReadTask waiting input data ...");
        DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        socket.receive(packet);
        int count = packet.getLength();
        trace("### udpReadTask got %dbytes data", count);
        // Anything shorter than the header is dropped without touching the reassembly state.
        if (count < 16) {
            return;
        }
        byte[] data = Arrays.copyOf(receiveBuffer, count);

        trace("### ========== Input data start ==========");
        trace(ByteCodec.bytesToHex(data));
        trace("### ========== Input data end ==========");

        // Only the first datagram of a message supplies the total length. Later datagrams still
        // carry a header, but their length bytes are not read.
        if (receivedLength == 0) {
            byte[] bytes = Arrays.copyOfRange(data, 14, 16);
            // Reads bytes 14 and 15 as an unsigned big-endian number, so 0x0B 0xB8 gives 3000.
            int totalLength = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
            trace("### TotalLen: %d (%s)", totalLength, ByteCodec.bytesToHex(bytes));
            assembledData = new byte[totalLength];
            Arrays.fill(assembledData, (byte) 0x00);
        }

        byte[] payload = Arrays.copyOfRange(data, 16, data.length);
        debug("### ========== Payload data start ==========");
        debug(ByteCodec.bytesToHex(payload));
        debug("### ========== Payload data end ==========");

        // Copies no more than the bytes still missing, so any surplus tail in the last datagram is
        // discarded. Example: with a total of 3000 and payloads of 2000 then 1500, the second pass
        // copies min(1500, 1000) = 1000 and drops 500.
        count = Math.min(payload.length, assembledData.length - receivedLength);
        System.arraycopy(payload, 0, assembledData, receivedLength, count);
        receivedLength += count;
        trace("### Recived data progress [%d / %d bytes]", receivedLength, assembledData.length);

        // A total length of zero passes straight through here, so an empty message is delivered at
        // once.
        if (receivedLength != assembledData.length) {
            trace("### Recived data is not ended, continue to reading ...");
            return;
        }
        trace("### Recived data is ended");
        if (callback != null) {
            callback.onReceive(assembledData);
        }
        // Resetting both fields makes the next datagram start a new message.
        assembledData = null;
        receivedLength = 0;
    }

    @Override
    public void writeLoop() throws Exception {
        trace("### udpWriteTask running ...");
        // The host is resolved again on every pass, so a change to host applies from the next
        // datagram on.
        InetAddress address = InetAddress.getByName(host);

        trace("### udpWriteTask taking output data from queue ...");
        byte[] data = buildPacket(outputQueue.take());
        trace("### ========== Output data start ==========");
        trace(ByteCodec.bytesToHex(data));
        trace("### ========== Output data end ==========");

        trace("### udpWriteTask writing ...");
        socket.send(new DatagramPacket(data, data.length, address, port));
    }
}
