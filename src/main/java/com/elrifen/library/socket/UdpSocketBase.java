package com.elrifen.library.socket;

import com.elrifen.library.log.BaseComponent;

import java.net.DatagramSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * socket manager
 *
 */
public abstract class UdpSocketBase extends BaseComponent implements Transport {
    // socket connection
    public String host;
    public int port;

    // local port to bind; negative binds the remote port number (0: any free port)
    public static int localPort = -1;

    /**
     * Only the first connect() binds this; later calls reuse it.
     */
    public DatagramSocket socket;
    public ScheduledExecutorService executor;

    // socket data queue
    public final LinkedBlockingQueue<byte[]> outputQueue = new LinkedBlockingQueue<>();

    // action result
    public Observer callback;

    /**
     * constructor for create manager
     *
     * @param callback socket connection callback
     */
    public UdpSocketBase(final Observer callback) {
        this.callback = callback;
        socket = null;
    }

    public abstract void readLoop() throws Exception;

    public abstract void writeLoop() throws Exception;

    public final Runnable readTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Any failure closes the socket and stops both tasks, since close() shuts down the
                // executor.
                readLoop();
            } catch (Exception error) {
                trace("### udpReadTask stopping ...");
                if (socket != null) {
                    close();
                }
            }
        }
    };

    // write task
    public final Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            try {
                writeLoop();
            } catch (Exception error) {
                trace("### udpWriteTask stopping ...");
                // A failed send stops reading too, because close() shuts down the shared executor.
                if (socket != null) {
                    close();
                }
            }
        }
    };

    @Override
    public void connect(final String host, int port, byte[] data) {
        try {
            this.host = host;
            this.port = port;

            // create socket and connect
            if (socket == null) {
                // A negative localPort binds the same number as the remote port, and 0 binds any
                // free port.
                socket = new DatagramSocket(localPort < 0 ? port : localPort);
            }

            // start two timer to socket io task
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newScheduledThreadPool(2);
                executor.scheduleWithFixedDelay(readTask, 0, 1, TimeUnit.SECONDS);
                executor.scheduleWithFixedDelay(writeTask, 1, 1, TimeUnit.SECONDS);
            }

            // enqueue data to output
            outputQueue.offer(data);
        } catch (Exception error) {
            // ignore connect error
        }
    }

    @Override
    public void close() {
        // clear output queue
        outputQueue.clear();

        // cancel timer task
        if (executor != null) {
            // release timer
            executor.shutdownNow();
            // This is set to null so the next connect() creates new tasks.
            executor = null;
        }

        // close socket
        if (socket != null) {
            try {
                // close socket
                socket.close();
            } catch (Exception error) {
                // ignore socket close error
            } finally {
                // release object
                socket = null;
            }
        }
    }
}
