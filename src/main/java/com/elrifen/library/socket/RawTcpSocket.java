package com.elrifen.library.socket;

import com.elrifen.library.device2.ByteCodec;

import java.util.Arrays;

/**
 * A message ends at the first read that does not end with the 8-byte marker. Reads ending with the
 * marker are fragments; they are appended without the marker. The marker is checked only at the
 * tail of each read.
 */
public class RawTcpSocket extends TcpSocketBase<byte[]> {
    // create end marker
    public static final byte[] endMarker = new byte[]
            {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA};

    // socket buffer
    public final byte[] readBuffer = new byte[16 * 1024];

    /**
     * The buffer holds up to 64 KiB per message. On overflow, everything assembled so far and the
     * current read are dropped.
     */
    public final byte[] assembleBuffer = new byte[64 * 1024];

    // assemble buffer size
    public int assembledLength;

    /**
     * constructor for create manager
     *
     * @param callback socket connection callback
     */
    public RawTcpSocket(final Result<byte[]> callback) {
        super(callback);

        // init socket data
        Arrays.fill(readBuffer, (byte) 0);
        Arrays.fill(assembleBuffer, (byte) 0);
        assembledLength = 0;
    }

    @Override
    public void readLoop() throws InterruptedException {
        try {
            // read data from input stream
            trace("### socketReadTask reading ...");
            // A return of -1 means end of stream; 0 does nothing.
            int readLen = socket.getInputStream().read(readBuffer);
            trace("### socketReadTask got %dbytes data", readLen);

            // marker at the tail means more data follows
            boolean continued = false;

            if (readLen > 0) {
                // clip input data and show in hex
                byte[] readData = Arrays.copyOf(readBuffer, readLen);
                trace("### ========== Input data start ==========");
                trace(ByteCodec.bytesToHex(readData));
                trace("### ========== Input data end ==========");

                // read end marker
                if (readData.length >= endMarker.length) {
                    // clip end marker
                    byte[] readEnd = Arrays.copyOfRange(readData, readData.length - endMarker.length, readData.length);
                    // A read shorter than the marker is always taken as the final piece.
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
                    // The final read is kept whole, since it carries no marker to strip.
                    trace("### Recived data exceeds assemble buffer, dropping");
                    assembledLength = 0;
                    return;
                }
                System.arraycopy(readData, 0, assembleBuffer, assembledLength, readLen);

                // update assembled buffer
                assembledLength += readData.length;
                trace("### Recived data is ended, total %dbytes", assembledLength);

                // onReceive event
                if (callback != null) {
                    // copy assembled buffer for callback
                    byte[] info = Arrays.copyOf(assembleBuffer, assembledLength);
                    // A copy is handed out, so reusing assembleBuffer for the next message cannot
                    // change the data the callback got.
                    callback.onReceive(info);
                }

                // reset assembled buffer
                assembledLength = 0;
            }

            // socket break down
            if (readLen == -1) {
                // trace debug
                trace("### socketReadTask reading failed!");

                // notify disconnected
                notifyDisconnected();
            }
        } catch (final Exception error) {
            // Interruption comes from shutdownNow in close(); it is turned into
            // InterruptedException for readTask.
            if (Thread.interrupted()) {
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
            final byte[] writeData = outputQueue.take();
            trace("### ========== Output data start ==========");
            trace(ByteCodec.bytesToHex(writeData));
            trace("### ========== Output data end ==========");

            // send data out
            trace("### socketWriteTask writing ...");
            // Queued bytes are written as they are, and no marker or header is added here.
            socket.getOutputStream().write(writeData);
            socket.getOutputStream().flush();
        } catch (final Exception error) {
            // notify disconnected
            notifyDisconnected();
        }
    }
}
