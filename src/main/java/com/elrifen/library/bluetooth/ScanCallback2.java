package com.elrifen.library.bluetooth;

/**
 * Marker type passed through to BleScanner start and stop calls.
 */
public interface ScanCallback2 {
}
