/*
 * Same as CloudResponseCallback, except that success first applies the session's local key
 * schedules and only then finishes the session; failure reports REQUEST_FAILED.
 */
package com.elrifen.library.lock;

import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

public class CloudUpdateCallback extends com.elrifen.library.api.CloudCallback {

    public final BaseLockSession session;

    public CloudUpdateCallback(BaseLockSession session) {
        this.session = session;
    }

    @Override
    public void onFail(Object o) {
        CloudError error = (CloudError) o;
        this.session.fail(AlfredError.REQUEST_FAILED);
    }

    @Override
    public void onSucc(Object o) {
        JsonObject response = (JsonObject) o;
        BaseLockSession.applyLocalKeySchedules(this.session);
        this.session.finish();
    }

}
