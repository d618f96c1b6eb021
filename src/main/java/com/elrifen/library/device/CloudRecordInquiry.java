/*
 * Adds a cloud step around the BLE record read. Before reading the lock, fetchRecords asks the
 * cloud for its newest record, and CloudRecordCallback stores that time in cloudTime and starts
 * the rounds. The read therefore stops once it reaches records the cloud already holds. After
 * reading, mergeRecords uploads the collected records and then delivers them to the caller.
 */
package com.elrifen.library.device;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.business.model.AlfredLockRecordSet;
import com.elrifen.library.business.model.KdsLock;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecord;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

import java.util.List;

public class CloudRecordInquiry extends LockRecordInquiry {

    public static volatile CloudRecordInquiry instance = null;

    /**
     * Static and replaced by every forLock call, so a later forLock also changes the lock used by
     * a fetch that is still running.
     */
    public static KdsLock lock;

    /**
     * The singleton is created before the lookup, so it exists even when an unknown id throws.
     * configure is always called with skipAppCommands true, so records of type 103 are dropped for
     * cloud fetches.
     */
    public static CloudRecordInquiry forLock(String lockId) {
        if (instance == null) {
            synchronized (CloudRecordInquiry.class) {
                if (instance == null) {
                    instance = new CloudRecordInquiry();
                }
            }
        }
        KdsLock found = DeviceStoreProxy.getInstance().delegate.findKdsLock(lockId);
        if (found == null)
            throw new IllegalArgumentException("Not found special lock \"" + lockId + "\"!!!");

        lock = found;
        LockRecordInquiry.configure(true, found.getModel(), found.getExt().getTimeZone());
        return instance;
    }

    @Override
    public void fetchRecords(AlfredCallback<List<AlfredLockRecord>, AlfredError> callback) {
        if (this.callback != null) {
            if (callback != null) {
                callback.onFail(AlfredError.REQUEST_FAILED);
            }
            return;
        }
        this.callback = callback;

        // reset clears cloudTime, so it has to run before the cloud query whose callback sets it.
        reset();
        trace("# Fetching cloud records ...");
        ByteCodec.deviceApi.queryDeviceLogs(lock.getDid(),
                lock.getDeviceID(), 20, 1, new CloudRecordCallback(this));
    }

    @Override
    public void mergeRecords() {
        trace("Now, we have %d local records", localRecords.size());
        cloudRecords.addAll(new AlfredLockRecordSet().addRecords(localRecords));
        trace("We got %d additional records", cloudRecords.size());

        if (cloudRecords.size() == 0) {
            deliverAsync();
        } else {
            // Delivery happens whether the upload succeeds or fails, so upload errors never reach
            // the caller. When no records were collected, the upload is skipped.
            ByteCodec.deviceApi.postLog(lock.getDid(), lock.getDeviceID(), cloudRecords, new CloudCallback<JsonObject>() {
                @Override
                public void onFail(CloudError cloudError) {
                    deliverAsync();
                }

                @Override
                public void onSucc(JsonObject jsonObject) {
                    deliverAsync();
                }
            });
        }
    }
}
