/*
 * Handles the cloud's reply to the query sent by CloudRecordInquiry.fetchRecords. A parsed reply
 * supplies the newest cloud record time and starts the lock read. A parse error, a null result or
 * a failed request ends the fetch through notifyFailure, and the lock is never read.
 */
package com.elrifen.library.device;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredLockRecordBean;
import com.elrifen.library.model.CloudError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class CloudRecordCallback extends CloudCallback<JsonObject> {
    public final CloudRecordInquiry inquiry;
    public CloudRecordCallback(CloudRecordInquiry inquiry) {
        super();
        this.inquiry = inquiry;
    }

    @Override
    public void onSucc(JsonObject data) {
        final AlfredLockRecordBean bean;

        // A parse error and a null result both end the fetch with RESPONSE_ILLEGAL_FORMAT, so the
        // caller cannot tell them apart.
        try {
            bean = new Gson().fromJson(data, AlfredLockRecordBean.class);
        } catch (JsonSyntaxException err) {
            inquiry.error("# Cloud records json data is prased failed!!!");
            inquiry.notifyFailure(AlfredError.RESPONSE_ILLEGAL_FORMAT);
            return;
        }

        if (bean != null) {
            // cloudTime must be set before scheduleInquiry, because the record callbacks compare
            // each record's time with it to decide when to stop reading.
            inquiry.cloudTime = bean.getLastTime();
            inquiry.trace("# Cloud records latest time: %s",
                    LockFrameUtils.formatTimestamp(inquiry.cloudTime,
                            "yyyy-MM-dd HH:mm:ss Z",
                            CloudRecordInquiry.lock.getExt().getTimeZone()));
            inquiry.scheduleInquiry();
        } else {
            inquiry.error("# Cloud records json data is null!!!");
            inquiry.notifyFailure(AlfredError.RESPONSE_ILLEGAL_FORMAT);
        }
    }

    @Override
    public void onFail(CloudError error) {
        inquiry.error("# Cloud records return error!!!(%d, %s)", error.getCode(), error.getMsg());
        inquiry.notifyFailure(AlfredError.REQUEST_FAILED);
    }
}
