package com.elrifen.library.bluetooth;

/**
 * Marker type; GattTransceiver casts it to ConnectionStateCallback before use.
 */
public interface ConnectionCallback {
}
