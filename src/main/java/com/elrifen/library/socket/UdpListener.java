package com.elrifen.library.socket;

/**
 * Listener of the UDP link.
 */
public interface UdpListener {

    /**
     * Each call carries one reply of the UDP link as text.
     */
    void onUdpResponse(String response);
}
