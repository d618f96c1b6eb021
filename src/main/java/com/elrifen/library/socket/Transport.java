package com.elrifen.library.socket;

/**
 * A datagram link: connect opens it when needed and queues the data for the given host and port.
 */
public interface Transport {

    /**
     * The data is queued for this host and port, and the link is opened only when needed.
     */
    void connect(String host, int port, byte[] data);

    void close();

    /**
     * Receives one complete message of the link.
     */
    interface Observer {
        void onReceive(byte[] data);
    }
}
