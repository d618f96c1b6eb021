/*
 * Applies the SDC_CONFIG response to the static base URLs that the other API classes read, then
 * fills AppState from two "name:version" strings, then tells the outer AlfredCallback. On failure
 * only the CloudError message string is passed on, not the error object.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.base.AlfredCallback;
import com.elrifen.library.context.AppState;
import com.elrifen.library.core.net.model.SdcBean;
import com.elrifen.library.core.net.model.SdcConfig;
import com.elrifen.library.model.CloudError;

/**
 * SDC_CONFIG 响应适配
 * <ol>
 *     <li>UAC</li>
 *     <li>DEV</li>
 *     <li>GATEWAY</li>
 *     <li>LOG, 日志服务器</li>
 * </ol>
 *
 */
public class SdcConfigCallbackAdapter extends CloudCallback {

    public final AlfredCallback callback;

    public SdcConfigCallbackAdapter(AlfredCallback cb) {
        this.callback = cb;
    }

    @Override
    public void onSucc(Object result) {
        SdcConfig config = ((SdcBean) result).getConfig();

        AuthApi.baseUrl = config.getUacServer();
        ByteCodec.deviceApi.setBaseUrl(config.getDevServer());
        GatewayConfig.baseUrl = config.getGatewayServer();
        // The gateway address feeds two holders: GatewayConfig and CloudRequestService.
        CloudRequestService.baseUrl = config.getGatewayServer();
        LogServerConfig.baseUrl = config.getLogServer();

        // The value must split on ':' into exactly two parts; for example "k:3" gives keyName "k"
        // and keyVersion 3. Any other shape changes nothing, and a null value or non-numeric
        // version is swallowed, leaving earlier AppState values in place.
        try {
            String wifiLockUrl = config.getWifiLockURL();
            String[] parts = wifiLockUrl.split(":");
            if (parts.length == 2) {
                AppState.keyName = parts[0];
                AppState.keyVersion = Integer.parseInt(parts[1]);
            }
        } catch (Exception ignore) {
        }
        // Parsed the same way but separately, so a bad wifi-lock value does not stop this one from
        // being applied.
        try {
            String apServerUrl = config.getApServerURL();
            String[] parts = apServerUrl.split(":");
            if (parts.length == 2) {
                AppState.securityId = parts[0];
                AppState.securityVersion = Integer.parseInt(parts[1]);
            }
        } catch (Exception ignore) {
        }

        if (callback != null) {
            // Success carries no payload, because the result lives in the static fields set above.
            callback.onSucc(null);
        }
    }


    @Override
    public void onFail(Object err) {
        CloudError error = (CloudError) err;
        if (callback != null) {
            callback.onFail(error.getMsg());
        }
    }
}
