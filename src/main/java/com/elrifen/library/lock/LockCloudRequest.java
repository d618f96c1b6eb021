/*
 * Sends short lock commands through the cloud task layer and refreshes the lock's details before
 * answering the caller. Both send methods pack their fields into a zeroed 16-byte frame. Each
 * hands that frame to sendCommand with a FetchDetailsRequest wrapping the caller's callback.
 */
package com.elrifen.library.lock;

import com.elrifen.library.INetCallback;
import com.elrifen.library.business.model.Gateway;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.log.ResultCallback;
import com.elrifen.library.model.AlfredLock;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.pairing.TaskCallback;

import java.util.Arrays;

public abstract class LockCloudRequest extends BaseLockTask {

    public LockCloudRequest(Gateway gateway, KdsLock lock) {
        super(gateway, lock);
    }

    /**
     * Frame layout: bytes 0 to 2 hold cid, did and tid, byte 3 holds the args length, and bytes 4
     * onward hold at most 12 arg bytes. Example: 5 args put 5 in byte 3 and fill bytes 4 to 8.
     * With null args, bytes 3 to 15 stay zero.
     */
    public final void sendCommandWithArgs(byte cid, byte did, byte tid, byte[] args, INetCallback<AlfredLock> callback) {
        byte[] total = new byte[16];
        Arrays.fill(total, (byte) 0);
        total[0] = cid;
        total[1] = did;
        total[2] = tid;
        if (args != null) {
            total[3] = (byte) args.length;
            System.arraycopy(args, 0, total, 4, Math.min(args.length, 12));
        }
        sendCommand((byte) 0x03, total, new FetchDetailsRequest(callback));
    }

    /**
     * Layout is id, length, then the args from byte 2. args must be non-null and at most 14 bytes
     * long, or the copy throws.
     */
    public final void sendCommandWithData(byte id, byte[] args, INetCallback<AlfredLock> callback) {
        byte[] total = new byte[16];
        Arrays.fill(total, (byte) 0);
        total[0] = id;
        total[1] = (byte) args.length;
        System.arraycopy(args, 0, total, 2, args.length);
        sendCommand((byte) 0x06, total, new FetchDetailsRequest(callback));
    }

    public class FetchDetailsRequest extends TaskCallback {
        public INetCallback<AlfredLock> callback;

        public FetchDetailsRequest(INetCallback<AlfredLock> callback) {
            this.callback = callback;
        }

        /**
         * After a successful command, a detail fetch runs, and the caller receives
         * getOuter().getLock() once that fetch returns.
         */
        @Override
        public void onSuccess() {
            kdsLock.fetchDetails(new ResultCallback() {
                @Override
                public void onSucc(Object data) {
                    KdsLockBean bean = (KdsLockBean) data;
                    if (callback != null) {
                        callback.onSuccess(getOuter().getLock());
                    }
                }

                @Override
                public void onFail(Object error) {
                    CloudError e = (CloudError) error;
                    if (callback != null) {
                        callback.onSuccess(getOuter().getLock());
                    }
                }
            });
        }

        /**
         * A failed command skips the detail fetch and passes the cloud error's code and message
         * straight to the caller.
         */
        @Override
        public void onError(CloudError error) {
            if (callback != null) {
                callback.onError(error.getCode(), error.getMsg());
            }
        }

        /**
         * Lets the anonymous ResultCallback above reach the enclosing request.
         */
        final LockCloudRequest getOuter() {
            return LockCloudRequest.this;
        }
    }
}
