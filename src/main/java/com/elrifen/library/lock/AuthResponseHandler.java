/*
 * Turns the lock's reply to authentication into the session's lock key. Bytes 4 to 19 of the
 * message are decrypted with the session key, and four plaintext bytes become
 * authenticator.lockKey, which is then passed to onSucc. A null or short message, a missing
 * session key or a failed decryption calls onFail with RESPONSE_ILLEGAL_FORMAT instead. Transport
 * errors are forwarded unchanged.
 */
package com.elrifen.library.lock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;

public class AuthResponseHandler extends AbstractLockProtocol.NotifyCallback {

    public final BleManager session;
    public final AlfredCallback callback;

    public AuthResponseHandler(BleManager session, AlfredCallback callback) {
        // The qualified super call binds the inner NotifyCallback to this session as its enclosing
        // instance.
        session.super();
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void onError(AlfredError error) {
        if (callback != null) {
            callback.onFail(error);
        }
    }

    @Override
    public void onData(byte[] message) {
        byte[] xdata = new byte[16];
        boolean accept = false;
        // The message needs at least 20 bytes: a 4-byte prefix, then the 16-byte encrypted block.
        if (message != null && message.length >= 4 + xdata.length
                && session.authenticator.sessionKey != null) {
            System.arraycopy(message, 4, xdata, 0, 16);
            // Decrypt the payload with the zero-padded auth key; bytes 1..4 carry the lock key.
            byte[] key = new byte[16];
            for (int i = 0; i < 16; i++) {
                key[i] = 0;
            }
            byte[] authKey = session.authenticator.sessionKey;
            // The session key must be at most 16 bytes or arraycopy throws; a shorter key leaves
            // trailing zeros in the padded key.
            System.arraycopy(authKey, 0, key, 0, authKey.length);
            byte[] plain = LockFrameUtils.decryptBytes(xdata, key);
            if (plain != null) {
                session.authenticator.lockKey = new byte[4];
                System.arraycopy(plain, 1, session.authenticator.lockKey, 0, 4);
                ByteCodec.bytesToHex(session.authenticator.lockKey);
                accept = true;
            }
        }
        if (accept) {
            if (callback != null) {
                callback.onSucc(session.authenticator.lockKey);
            }
        } else {
            if (callback != null) {
                callback.onFail(AlfredError.RESPONSE_ILLEGAL_FORMAT);
            }
        }
    }
}
