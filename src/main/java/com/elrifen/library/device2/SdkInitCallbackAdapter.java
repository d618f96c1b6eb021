package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.core.net.model.SdkInitResponseBean;
import com.elrifen.library.model.CloudError;

/**
 * 初始化回调适配:
 * <ol>
 *     <li>接收SDK_INIT 响应,然后根据响应吧sdcUrl设置到 {@link AppStartupApi}</li>
 *     <li>转发到外部</li>
 * </ol>
 *
 */
public class SdkInitCallbackAdapter extends CloudCallback {

    public final AlfredCallback callback;

    public SdkInitCallbackAdapter(AlfredCallback cb) {
        this.callback = cb;
    }

    @Override
    public void onSucc(Object result) {
        // The cast assumes the success object is an SdkInitResponseBean; anything else throws
        // before the external callback runs.
        SdkInitResponseBean bean = (SdkInitResponseBean) result;
        // AppStartupApi.baseUrl is set before forwarding, so the callback can rely on it already being in
        // place.
        AppStartupApi.baseUrl = bean.getSdcURL();

        if (callback != null) {
            callback.onSucc(bean);
        }
    }


    @Override
    public void onFail(Object err) {
        CloudError error = (CloudError) err;
        if (callback != null) {
            callback.onFail(error);
        }
    }

}
