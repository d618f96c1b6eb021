package com.elrifen.library.socket;

/**
 * Listener of the socket link; the sockets cast it to the pairing flow that owns the link.
 */
public interface SocketListener {
}
