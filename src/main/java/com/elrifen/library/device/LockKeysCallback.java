/*
 * Handles the lock's reply to a keys query made for a LockInquiry. A failure passes the
 * AlfredError to the owner's callback. A success reads 14 bytes starting at offset 6. Their first
 * byte is reported as progress, and the rest are parsed into keys of the source type for
 * LockInquiry.codeType, appended to owner.keys, and delivered as the whole list. owner.callback is
 * cleared after delivery, so at most one final result reaches it.
 */
package com.elrifen.library.device;

import android.os.SystemClock;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.model.AlfredError;

import java.util.Arrays;

public class LockKeysCallback implements AlfredCallback {

    public final LockInquiry owner;

    public LockKeysCallback(LockInquiry owner) {
        this.owner = owner;
    }

    @Override
    public void onFail(Object pack) {
        // Any pack that is not an AlfredError throws ClassCastException here.
        AlfredError error = (AlfredError) pack;
        if (owner.callback != null) {
            owner.callback.onFail(error);
            owner.callback = null;
        }
    }

    @Override
    public void onSucc(Object pack) {
        byte[] bytes = (byte[]) pack;
        owner.trace("# Lock keys check return %s", ByteCodec.bytesToHex(bytes));
        // Bytes 6 through 19. A reply shorter than 20 bytes is padded with zeros by copyOfRange,
        // and one shorter than 6 bytes throws.
        byte[] content = Arrays.copyOfRange(bytes, 6, 20);
        if (owner.callback != null) {
            // Masking makes the value unsigned, so 0xC8 is reported as 200 rather than -56.
            owner.callback.onProgress(LockInquiry.codeType, content[0] & 0xFF);
        }
        // The remaining 13 bytes are parsed. New keys are appended, so keys already in owner.keys
        // stay.
        owner.keys.addAll(LockFrameUtils.parseKeys((byte) KdsLockKey.getSourceType(LockInquiry.codeType), Arrays.copyOfRange(content, 1, content.length)));
        owner.trace("# We got %d %s keys", owner.keys.size(), KdsLockKey.printType((byte) KdsLockKey.getSourceType(LockInquiry.codeType)));
        owner.trace("# Lock keys check done! [cost %d ms]", SystemClock.elapsedRealtime() - owner.startTime);
        // Checked again because the progress call above may have cleared or swapped the callback.
        if (owner.callback != null) {
            owner.callback.onSucc(owner.keys);
            owner.callback = null;
        }
    }
}
