/*
 * Routes 20-byte notify frames from the lock to one listener per response code, stored in a
 * SparseArray behind a lazily created shared instance. Byte 3 of a frame picks the listener.
 * Frames other than 0x08 are decrypted before delivery; 0x08 frames pass through raw.
 * dispatchError turns byte 4 of a frame into a BleLockRetCode error for a given command. All
 * instance methods are synchronized, so registration and dispatch from different threads share one
 * consistent map.
 */
package com.elrifen.library.lock;

import android.util.SparseArray;

import com.elrifen.library.core.model.BleLockRetCode;
import com.elrifen.library.model.AlfredError;

public final class ResponseDispatcher {

    public static volatile ResponseDispatcher instance;

    public SparseArray<ResponseListener> listeners = new SparseArray<>();

    public static ResponseDispatcher getInstance() {
        if (instance == null) {
            synchronized (ResponseDispatcher.class) {
                if (instance == null) {
                    instance = new ResponseDispatcher();
                }
            }
        }
        return instance;
    }

    public synchronized void clear() {
        listeners.clear();
    }

    public synchronized void register(byte code, ResponseListener listener) {
        // The first listener for a code wins, and a second register is ignored until unregister
        // removes the first. Codes widen from byte to int, so 0x80 and above become negative keys,
        // the same way in every method.
        if (listeners.get(code) != null) {
            String.format("0x%02X", code);
            return;
        }

        listeners.put(code, listener);
    }

    public synchronized boolean isRegistered(byte code) {
        return listeners.get(code) != null;
    }

    public synchronized boolean dispatchError(byte cmd, byte[] frame) {
        ResponseListener listener = listeners.get(cmd);
        if (listener == null) {
            String.format("Command request 0x%02X was not registered!", cmd);
            return false;
        }
        final AlfredError error;
        // Only a full 20-byte frame carries a return code; null or any other length is reported as
        // REQUEST_ILLEGAL_FORMAT.
        if (frame != null && frame.length == 20) {
            BleLockRetCode rc = BleLockRetCode.valueFrom(frame[4]);
            error = rc.toError();
        } else {
            error = AlfredError.REQUEST_ILLEGAL_FORMAT;
        }
        listener.onError(cmd, error);
        return true;
    }

    public synchronized boolean dispatchFrame(byte[] frame) {
        // Frames of any other length are refused with false and reach no listener.
        if (frame == null || frame.length != 20) {
            return false;
        }
        byte cmd = frame[3];
        ResponseListener listener = listeners.get(cmd);
        if (listener == null) {
            String.format("Command request 0x%02X was not registered!", cmd);
            return false;
        }
        // BleManager.authenticate decrypts bytes 4 to 19 of this frame itself, using the session
        // and lock keys.
        if (cmd == 0x08) {
            listener.onSuccess(cmd, frame);
        } else {
            byte[] decoded = LockFrameUtils.decryptResponseFrame(frame);
            listener.onSuccess(cmd, decoded);
        }
        return true;
    }

    public synchronized void unregister(byte cmd) {
        listeners.delete(cmd);
    }
}
