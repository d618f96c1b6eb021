package com.elrifen.library.socket;

import com.elrifen.library.device2.ByteCodec;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * This uses the same tail-marker scheme as RawTcpSocket, applied to each datagram instead of each
 * stream read.
 */
public class UdpRawSocket extends UdpSocketBase {
    // create end marker
    public static final byte[] endMarker = new byte[]
            {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA};

    // socket buffer
    public final byte[] readBuffer = new byte[16 * 1024];

    public final byte[] assembleBuffer = new byte[64 * 1024];

    // assemble buffer size
    public int assembledLength;

    /**
     * constructor for create manager
     *
     * @param callback socket connection callback
     */
    public UdpRawSocket(final Observer callback) {
        super(callback);

        // init socket data
        Arrays.fill(readBuffer, (byte) 0);
        Arrays.fill(assembleBuffer, (byte) 0);
        assembledLength = 0;
    }

    @Override
    public void readLoop() {
        try {
            // read data from input stream
            trace("### udpReadTask waiting input data ...");
            // Datagrams longer than 16 KiB are cut to the buffer size, and the rest is lost.
            final DatagramPacket readPacket = new DatagramPacket(readBuffer, readBuffer.length);
            // This blocks until a datagram arrives; shutdownNow does not wake it, but closing the
            // socket makes it throw.
            socket.receive(readPacket);
            int readLen = readPacket.getLength();
            trace("### udpReadTask got %dbytes data", readLen);

            // marker at the tail means more data follows
            boolean continued = false;

            if (readLen > 0) {
                // clip input data and show in hex
                byte[] readData = Arrays.copyOf(readPacket.getData(), readLen);
                trace("### ========== Input data start ==========");
                trace(ByteCodec.bytesToHex(readData));
                trace("### ========== Input data end ==========");

                // read end marker
                if (readData.length >= endMarker.length) {
                    // clip end marker
                    byte[] readEnd = Arrays.copyOfRange(readData, readData.length - endMarker.length, readData.length);
                    continued = Arrays.equals(readEnd, endMarker);
                    if (continued) {
                        // get payload
                        int payloadLen = readData.length - readEnd.length;
                        // For example, with 65000 bytes assembled, 536 are free, so a 600-byte
                        // fragment drops the whole message.
                        if (payloadLen > assembleBuffer.length - assembledLength) {
                            trace("### Recived data exceeds assemble buffer, dropping");
                            assembledLength = 0;
                            return;
                        }
                        System.arraycopy(readData, 0, assembleBuffer, assembledLength, payloadLen);

                        // update assembled buffer
                        assembledLength += payloadLen;

                        // continue to read
                        trace("### Recived data is not ended, continue to reading ...");
                        return;
                    }
                }

                // append assemble buffer
                if (readLen > assembleBuffer.length - assembledLength) {
                    trace("### Recived data exceeds assemble buffer, dropping");
                    assembledLength = 0;
                    return;
                }
                // The final datagram is kept whole, since it carries no marker to strip.
                System.arraycopy(readData, 0, assembleBuffer, assembledLength, readLen);

                // update assembled buffer
                assembledLength += readData.length;
                trace("### Recived data is ended, total %dbytes", assembledLength);

                // onReceive event
                if (callback != null) {
                    // copy assembled buffer for callback
                    byte[] info = Arrays.copyOf(assembleBuffer, assembledLength);
                    // A copy is handed out, so reusing assembleBuffer cannot change the data the
                    // callback got.
                    callback.onReceive(info);
                }

                // reset assembled buffer
                assembledLength = 0;
            }
        } catch (final Exception error) {
            // errors are handled by the read task
            throw rethrow(error);
        }
    }

    @Override
    public void writeLoop() {
        try {
            // get input ip address
            final InetAddress ipAddr = InetAddress.getByName(host);

            // wait data input to output to socket
            trace("### udpWriteTask taking output data from queue ...");
            // This blocks until data is queued; host is resolved again on every run, so a new host
            // from connect() applies to the next send.
            final byte[] sndData = outputQueue.take();

            // clip packet sndData in hex
            trace("### ========== Output data start ==========");
            trace(ByteCodec.bytesToHex(sndData));
            trace("### ========== Output data end ==========");

            // send data out
            trace("### udpWriteTask writing ...");
            // Each queued item goes out as one datagram with no marker added.
            socket.send(new DatagramPacket(sndData, sndData.length, ipAddr, port));
        } catch (final Exception error) {
            // errors are handled by the write task
            throw rethrow(error);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // Erasure removes the cast, so a checked exception passes through unwrapped; the caller's
        // throw is never reached and only satisfies the compiler.
        throw (E) thrown;
    }
}
