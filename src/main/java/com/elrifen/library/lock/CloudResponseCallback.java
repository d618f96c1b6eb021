/*
 * Ends a lock session on a cloud reply. Any failure becomes REQUEST_FAILED, whatever the
 * CloudError says, and success finishes the session without reading the JSON body.
 */
package com.elrifen.library.lock;

import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.google.gson.JsonObject;

public class CloudResponseCallback extends com.elrifen.library.api.CloudCallback {

    public final BaseLockSession session;

    public CloudResponseCallback(BaseLockSession session) {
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
        this.session.finish();
    }

}
