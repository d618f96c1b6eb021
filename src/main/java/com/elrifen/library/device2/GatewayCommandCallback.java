/*
 * Relays the result of a gateway command, a ResponseBean holding a CommandResultBean, to a
 * CloudCallback as the full HttpResponse.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.model.CommandResultBean;
import com.elrifen.library.response.HttpResponse;

public class GatewayCommandCallback extends HttpCallback<ResponseBean<CommandResultBean>> {

    public final CloudCallback callback;

    public GatewayCommandCallback(GatewayConfig api, CloudCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(HttpResponse<ResponseBean<CommandResultBean>> resp) {
        // No null check guards either handler, so the callback must be non-null.
        callback.onSuccess(resp);
    }

    @Override
    public void onError(HttpResponse<ResponseBean<CommandResultBean>> resp) {
        callback.onError(resp);
    }
}
