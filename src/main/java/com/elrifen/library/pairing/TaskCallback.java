/*
 * Adapts AlfredCallback to the two task outcomes: onSucc forwards to onSuccess, ignoring its Void
 * value, and onFail passes the CloudError to onError.
 */
package com.elrifen.library.pairing;

import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.model.CloudError;

/**
 * @description 任务回调接口
 *
 */
public abstract class TaskCallback implements AlfredCallback<Void, CloudError> {

    public abstract void onSuccess();

    public abstract void onError(CloudError error);
    
    @Override
    public void onFail(CloudError cloudError) {
        onError(cloudError);
    }

    @Override
    public void onSucc(Void aVoid) {
        onSuccess();
    }
}
