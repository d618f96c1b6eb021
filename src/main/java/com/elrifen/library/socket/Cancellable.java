package com.elrifen.library.socket;

/**
 * Listener of the UDP link.
 */
public interface Cancellable {

    void onUdpResponse(String response);
}
