/*
 * Maps the binder interface calls onto the Wi-Fi config flow. Each method either forwards to the
 * shared link and Wi-Fi helpers, starts a cloud request for the bind token, or sends a request to
 * the device over the socket channel. Replies come back asynchronously through the flow's
 * callbacks, which then notify the listener.
 */
package com.elrifen.library.pairing;

import android.content.Context;
import android.os.SystemClock;

import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.business.wifidev.model.APConfigGetWifiListBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device2.AuthApi;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.TripartiteBindCallback;
import com.elrifen.library.model.AlfredHotspot;
import com.elrifen.library.model.Channel;
import com.elrifen.library.model.RequestCommand;
import com.google.gson.Gson;

public abstract class ApPairingDevice extends WifiConfigFlow implements IAPDeviceBinder {
    public ApPairingDevice(Context context, IListener listener) {
        super(context, listener);
    }

    @Override
    public final void disconnect() {
        disconnectSocket();
    }

    @Override
    public final boolean isConnected() {
        // Counts as connected when either the socket link or the TCP link reports a connection.
        return socketLink.isConnected() || tcpLink.isConnected();
    }

    @Override
    public final void releaseWifiNetwork(String ssid) {
        releaseWifi(ssid);
    }

    @Override
    public final void requestAccessToken() {
        trace("### Fetching access token ...");
        // Cleared first so that a token from an earlier attempt is not used while the new request
        // is pending.
        accessToken = null;
        AccessTokenCallback callback = new AccessTokenCallback(this);
        AuthApi authApi = ByteCodec.authApi;
        String url = authApi.getBaseUrl() + "/v1/req-bind";
        new PostRequest<>(url).tag(authApi).upJson(authApi.buildParams())
                .execute(new TripartiteBindCallback(authApi, callback));
    }

    @Override
    public final void requestWifiConfig(AlfredHotspot hotspot, String pass) {
        this.hotspot = hotspot;
        this.password = pass;
        // Index 0 is the config step, because initSteps starts at -1 and registerSteps adds
        // sendWifiConfig first.
        currentStep = 0;
        retryCount = 0;
        stepStartTime = SystemClock.elapsedRealtime();
        // retryCount is 1 for the first send, and sendWifiConfig gives up once retries push it
        // past 3.
        retryCount++;
        postTask(runStepTask);
        // Caps the whole flow: 90 s later, configTimeoutTask interrupts it with REQUEST_TIMEOUT.
        postTask(90000L, configTimeoutTask);
    }

    @Override
    public final void requestWifiList() {
        int sid = ByteCodec.randomPositiveInt();
        RequestCommand cmd = RequestCommand.WIFI_LIST;
        Gson gson = new Gson();
        String data = gson.toJson(new APConfigGetWifiListBean());
        Channel channel = Channel.socket;
        long timeout = 8000L;
        // The reply is handled by onResponse under WIFI_LIST, which parses it and posts it to the
        // listener.
        submitRequest(sid, channel, cmd.toCommand(), data, timeout);
    }
}
