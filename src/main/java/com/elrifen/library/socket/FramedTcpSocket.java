package com.elrifen.library.socket;

import com.elrifen.library.device2.ByteCodec;

import java.util.Arrays;

/**
 * Each packet is a 16-byte header followed by its payload, and header bytes 14-15 hold the payload
 * length in big-endian order.
 */
public class FramedTcpSocket extends TcpSocketBase<byte[]> {
    public final byte[] readBuffer = new byte[16 * 1024];

    public byte[] payloadBuffer;

    // received payload size
    public int payloadReceived;

    // bytes of a packet header still waiting for the rest of it
    public byte[] pending = new byte[0];

    /**
     * constructor for create manager
     *
     * @param callback socket connection callback
     */
    public FramedTcpSocket(final Result<byte[]> callback) {
        super(callback);

        payloadBuffer = null;
        payloadReceived = 0;
    }

    /**
     * A null payload gives a bare 16-byte header with length zero; a 3-byte payload gives a
     * 19-byte packet.
     */
    public final byte[] wrapPacket(byte[] payload) {
        // print to log
        debug("### ========== Payload data start ==========");
        debug(ByteCodec.bytesToHex(payload));
        debug("### ========== Payload data end ==========");

        // create packet
        final int headLen = 16;
        final int payloadLen = (payload == null) ? 0 : payload.length;
        byte[] packetHead = new byte[headLen + payloadLen];

        // init packet and then set header info
        Arrays.fill(packetHead, (byte) 0);
        // Header bytes 0-7 are fixed, and bytes 8-13 stay zero from the fill above.
        packetHead[0] = (byte) 0xAC;
        packetHead[1] = (byte) 0xAC;
        packetHead[2] = (byte) 0xAE;
        packetHead[3] = (byte) 0xAE;
        packetHead[4] = 0;
        packetHead[5] = 1;
        packetHead[6] = 1;
        packetHead[7] = 0;

        // with payload
        if (payload != null) {
            // set payload length
            final short length = (short) payload.length;
            // Only 16 bits of the length are written; for example, 300 bytes gives 0x01, 0x2C.
            byte[] data = new byte[]{(byte) ((length >> 8) & 0xFF), (byte) (length & 0xFF)};
            System.arraycopy(data, 0, packetHead, 14, data.length);

            // append payload data
            System.arraycopy(payload, 0, packetHead, headLen, payload.length);
        }

        return packetHead;
    }

    /**
     * Each call does one read. Partial headers and partial payloads live in fields, so the next
     * scheduled call picks up where this one stopped.
     */
    @Override
    public void readLoop() throws InterruptedException {
        try {
            // read data from input stream
            trace("### socketReadTask running ...");
            int readLen = socket.getInputStream().read(readBuffer);
            trace("### socketReadTask got %dbytes data", readLen);

            // A read of zero bytes returns with the state unchanged; only -1, end of stream,
            // closes the connection.
            if (readLen <= 0) {
                // socket break down
                if (readLen == -1) {
                    // trace debug
                    trace("### socketReadTask reading failed!");

                    // notify disconnected
                    notifyDisconnected();
                }
                return;
            }

            // bytes kept from the last read come first
            byte[] readData = Arrays.copyOf(pending, pending.length + readLen);
            System.arraycopy(readBuffer, 0, readData, pending.length, readLen);
            // The carried bytes are now at the front of readData.
            pending = new byte[0];
            trace("### ========== Input data start ==========");
            trace(ByteCodec.bytesToHex(readData));
            trace("### ========== Input data end ==========");

            // one read may hold the end of a packet and the start of the next
            while (readData.length > 0) {
                // is first receive
                if (payloadBuffer == null) {
                    // keep a partial header until the rest arrives
                    if (readData.length < 16) {
                        // Fewer than 16 bytes cannot hold the length field, so they wait in
                        // pending and are put in front of the next read.
                        pending = readData;
                        return;
                    }

                    // get packet header info
                    byte[] headData = Arrays.copyOfRange(readData, 14, 16);
                    // The value ranges from 0 to 65535; for example, bytes 0x01 0x2C give 300. A
                    // zero length sends an empty array to the callback on this same pass.
                    int packetLen = ((headData[0] & 0xFF) << 8) | (headData[1] & 0xFF);
                    trace("### TotalLen: %d (%s)", packetLen, ByteCodec.bytesToHex(headData));

                    // create payload buffer
                    payloadBuffer = new byte[packetLen];
                    Arrays.fill(payloadBuffer, (byte) 0);

                    // clip header
                    readData = Arrays.copyOfRange(readData, 16, readData.length);
                }

                // clip payload, the rest starts the next packet
                int writeLen = Math.min(readData.length, payloadBuffer.length - payloadReceived);
                // The copy never goes past what the current packet still needs, so the surplus
                // stays in readData and is parsed as the next header.
                byte[] payload = Arrays.copyOf(readData, writeLen);
                readData = Arrays.copyOfRange(readData, writeLen, readData.length);

                // print to log
                debug("### ========== Payload data start ==========");
                debug(ByteCodec.bytesToHex(payload));
                debug("### ========== Payload data end ==========");

                // append payload to assemble buffer
                System.arraycopy(payload, 0, payloadBuffer, payloadReceived, writeLen);

                // update assembled buffer
                payloadReceived += writeLen;
                trace("### Recived data progress [%d / %d bytes]", payloadReceived, payloadBuffer.length);

                // is received all
                if (payloadReceived != payloadBuffer.length) {
                    // trace debug
                    trace("### Recived data is not ended, continue to reading ...");
                    // payloadBuffer and payloadReceived are kept, so the next read continues
                    // filling this packet.
                    return;
                }

                // trace debug
                trace("### Recived data is ended");

                // onReceive event
                if (callback != null) {
                    // The callback gets the buffer itself; nothing here reuses it, because the
                    // next packet allocates a new one.
                    callback.onReceive(payloadBuffer);
                }

                // reset assembled buffer
                payloadBuffer = null;
                // This is cleared before the loop repeats, so leftover bytes are read as a fresh
                // header.
                payloadReceived = 0;
            }
        } catch (final Exception error) {
            // socket break down
            if (Thread.interrupted()) {
                // shutdownNow interrupts this thread. Thread.interrupted clears the flag, so the
                // interruption is passed on as an exception for readTask.
                throw new InterruptedException();
            }

            // notify disconnected
            notifyDisconnected();
        }
    }

    @Override
    public void writeLoop() {
        try {
            // wait data input to output to socket
            trace("### socketWriteTask running ...");
            trace("### socketWriteTask taking output data from queue");
            // This blocks until an item is queued, and each item is sent as one framed packet.
            byte[] sendData = wrapPacket(outputQueue.take());

            // clip packet sndData in hex
            trace("### ========== Output data start ==========");
            trace(ByteCodec.bytesToHex(sendData));
            trace("### ========== Output data end ==========");

            // send data out
            trace("### socketWriteTask writing ...");
            socket.getOutputStream().write(sendData);
            socket.getOutputStream().flush();
        } catch (final Exception error) {
            // notify disconnected
            notifyDisconnected();
        }
    }
}
