package com.elrifen.library.socket;

import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.pairing.PairingSession;
import com.elrifen.library.pairing.WifiConfigFlow;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * socket manager
 *
 */
public abstract class TcpSocketBase<T> extends BaseComponent implements ResultHolder<T> {
    // socket connection
    public String host;
    public int port;
    public Socket socket;
    public ScheduledExecutorService executor;

    // socket data queue
    public final LinkedBlockingQueue<T> outputQueue = new LinkedBlockingQueue<>();

    // action result
    public Result<T> callback;

    /**
     * constructor for create manager
     *
     * @param callback socket connection callback
     */
    public TcpSocketBase(final Result<T> callback) {
        this.callback = callback;
        socket = null;
    }

    public boolean isConnected() {
        // Socket.isConnected stays true once a connection was made, even after the peer goes away;
        // only close() nulling the field makes this false.
        return socket != null && socket.isConnected();
    }

    public abstract void readLoop() throws InterruptedException;

    public abstract void writeLoop();

    /**
     * An interrupt during a read is reported as a disconnect.
     */
    public final Runnable readTask = new Runnable() {
        @Override
        public void run() {
            try {
                readLoop();
            } catch (InterruptedException error) {
                notifyDisconnected();
            }
        }
    };

    // write task
    public final Runnable writeTask = new Runnable() {
        // writeLoop catches its own exceptions, because an exception escaping a
        // scheduleWithFixedDelay task stops all its later runs.
        @Override
        public void run() {
            writeLoop();
        }
    };

    /**
     * socket connect thread
     *
     */
    public class ConnectThread extends Thread {
        /**
         * host and port must be set before start(); new Socket blocks this thread until it
         * connects or fails.
         */
        @Override
        public void run() {
            SocketManager.SocketCallback<T> sockCb;
            try {
                // create socket and connect
                socket = new Socket(host, port);
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);

                // start two timer to socket io task
                executor = Executors.newScheduledThreadPool(2);
                // Reading starts at once and writing after one second. Each run handles one read
                // or one queued item, and the next run begins one second after the previous one
                // ends.
                executor.scheduleWithFixedDelay(readTask, 0, 1, TimeUnit.SECONDS);
                executor.scheduleWithFixedDelay(writeTask, 1, 1, TimeUnit.SECONDS);

                // connect callback event
                if (callback == null) {
                    // With no callback the tasks still run, but nobody is told about the
                    // connection.
                    return;
                }
                // The callback must be a SocketManager.SocketCallback; the cast is inside the try,
                // so any other type closes the new socket.
                sockCb = (SocketManager.SocketCallback<T>) callback;
                sockCb.owner.trace("========== socket onConnectSuccess ==========");
            } catch (final Exception error) {
                // release socket io resoures
                close();

                // connect callback event
                if (callback != null) {
                    final SocketManager.SocketCallback<T> failCb = (SocketManager.SocketCallback<T>) callback;
                    failCb.owner.error("========== socket onConnectFail ==========");

                    // notify connection build fail
                    try {
                        final SocketListener listener = failCb.owner.listener;
                        if (listener == null) {
                            return;
                        }
                        // The listener must be a PairingSession; a mismatch is caught and ignored.
                        final PairingSession flow = (PairingSession) listener;
                        flow.logFormatted("onSocketConnectFail(%s)", new Object[]{"INTERNAL_ERROR"});

                        // retry when the flow is waiting for the socket
                        if (flow.connectStep == flow.socketStep) {
                            flow.connectAttempts++;
                            flow.scheduleRetry(1000);
                        }
                    } catch (final Exception ignored) {
                        // ignore listener error
                    }
                }
                return;
            }

            // notify connection build success
            try {
                final SocketListener listener = sockCb.owner.listener;
                if (listener != null) {
                    final PairingSession flow = (PairingSession) listener;
                    flow.logPairing("onSocketConnectSuccess");
                    // The flow advances only if it is still on the socket step, so a late
                    // connection cannot move a flow that has moved on.
                    if (flow.connectStep == flow.socketStep) {
                        flow.nextStep();
                    }
                }
            } catch (final Exception ignored) {
                // ignore listener error
            }
        }
    }

    /**
     * shutdownNow interrupts a write task blocked in take(), and a read blocked on the stream is
     * released by socket.close() below.
     */
    public void close() {
        // clear output queue
        outputQueue.clear();

        // cancel timer task
        if (executor != null) {
            // release timer
            executor.shutdownNow();
            // This is set to null so a later connect creates a new pool.
            executor = null;
        }

        // close socket
        if (socket != null) {
            try {
                // close socket
                socket.close();
            } catch (final IOException error) {
                // ignore socket close error
            } finally {
                // release object
                socket = null;
            }
        }
    }

    /**
     * socket break and close
     *
     */
    public void notifyDisconnected() {
        // check socket is disconnected
        if (socket == null) {
            // A null socket means it was already closed, so the listener is not told a second
            // time.
            return;
        }

        // close socket
        close();

        // connect callback event
        if (callback != null) {
            // socket call back
            SocketManager.SocketCallback<T> sockCb = (SocketManager.SocketCallback<T>) callback;

            try {
                // print to log
                sockCb.owner.warn("========== socket onDisconnected ==========");

                // notify connection closed
                final SocketListener listener = sockCb.owner.listener;
                if (listener == null) {
                    // The listener must be a WifiConfigFlow; a mismatch is caught and ignored.
                    return;
                }
                ((WifiConfigFlow) listener).onSocketDisconnected();
            } catch (final Exception ignored) {
                // ignore listener error
            }
        }
    }
}
