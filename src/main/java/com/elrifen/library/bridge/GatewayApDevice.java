/*
 * Gateway flavour of the AP pairing device: it marks itself as a gateway, opens or reuses the
 * hybrid socket and TCP link to the gateway's access point, and turns the gateway's Wi-Fi scan
 * reply into an AlfredWifiList. connect does one of three things: it reports success at once for a
 * live link to the same URL, starts a connect task when none is running, or posts a connection
 * error.
 */
package com.elrifen.library.bridge;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.elrifen.library.business.gateway.model.GatewayConfigResponseBean;
import com.elrifen.library.business.gateway.model.GatewayConfigWifiListBean;
import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.business.wifidev.model.APConfigWifiHotspotBean;
import com.elrifen.library.business.wifidev.model.APConfigWifiListBean;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.jni.JNIUtils;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredWifiList;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.pairing.RequestDispatcher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.List;
import java.util.Locale;

public class GatewayApDevice extends ApDeviceBase {
    public GatewayApDevice(Context context, IAPDeviceBinder.IListener listener) {
        super(context, listener);
        deviceType = DeviceType.GATEWAY;
    }

    @Override
    public final void connect(String apUrl) {
        // The SSH key is read and decoded on every call, before the argument checks, though only a
        // fresh connect stores it.
        String ID_RSA = ByteCodec.toUtf8String(JNIUtils.getSSHKey());
        AlfredError errorType;
        if (AlfredInitializer.getInstance().context == null)
            errorType = AlfredError.INTERNAL_ERROR;
        else if (TextUtils.isEmpty(apUrl))
            errorType = AlfredError.REQUEST_ILLEGAL_PARAMETER;
        else {
            // A link is reused only when the URL matches the last one and both the socket and TCP
            // links report connected; the progress fields are then reset to idle and the pending
            // request queue is emptied before success is posted.
            if (TextUtils.equals(apUrl, this.apUrl) && socketLink.isConnected() && tcpLink.isConnected()) {
                trace("### AP hybrid connection is alive");
                trace("### Connecting to the AP done!");
                connectStep = -1;
                connectAttempts = 0;
                connectStartTime = 0L;
                RequestDispatcher.taskQueue.clear();
                startChecker();
                postTask(connectSuccessCallback, this.apUrl);
                return;
            } else {
                // A negative connectStep marks no attempt in progress; any other value means a
                // connect task is already running, and this call fails with CONNECTION_BUSYING.
                if (connectStep < 0) {
                    this.apUrl = apUrl;
                    sshHost = apHost;
                    sshPort = apSshPort;
                    port = apPort;
                    sshUser = "root";
                    sshKey = ID_RSA;
                    sshRetries = 0;
                    tcpRetries = 0;
                    trace("### Connecting to the AP start!");
                    connectStep = 0;
                    // Attempts are zeroed and then incremented, so the first try counts as attempt
                    // 1; the start time uses elapsedRealtime, which keeps counting through deep
                    // sleep.
                    connectAttempts = 0;
                    connectStartTime = SystemClock.elapsedRealtime();
                    connectAttempts++;
                    postTask(connectTask);
                    return;
                }
                error("### AP connection process is running!!!");
                errorType = AlfredError.CONNECTION_BUSYING;
            }
        }
        // Reached for a missing app context, an empty URL or a busy connection; the errorType
        // chosen above says which.
        postConnectError(apUrl, errorType);
    }

    @Override
    public AlfredWifiList parseWifiList(String response) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The outer envelope is parsed with a plain Gson; a null envelope or a null inner result
        // becomes a JsonSyntaxException, and malformed JSON throws from fromJson itself.
        GatewayConfigResponseBean configResponse = new Gson().fromJson(response, GatewayConfigResponseBean.class);
        if (configResponse == null || configResponse.getResult() == null) {
            String errorMsg = String.format(Locale.getDefault(), "Json parse to %s failed!!!", GatewayConfigResponseBean.class.getSimpleName());
            throw new JsonSyntaxException(errorMsg);
        } else
            logFormatted("We got device info {model: %s, dev: {sn: %s, sw: %s, hw: %s}}",
                    configResponse.getModel(), deviceSn, configResponse.getSoftwareVer(), configResponse.getHardwareVer());
        deviceModel = configResponse.getModel();
        GatewayConfigWifiListBean resultBean = gson.fromJson(configResponse.getResult(), GatewayConfigWifiListBean.class);

        // The inner result is parsed again into the Wi-Fi list bean and converted to hotspot
        // beans; the log counts those converted hotspots.
        List<APConfigWifiHotspotBean> hotspotList = resultBean.convert();
        logFormatted("We got %d hotspots: %s", hotspotList.size(), gson.toJson(configResponse.getResult()));

        AlfredWifiList wifiList = new AlfredWifiList();
        wifiList.setModel(configResponse.getModel());
        wifiList.setDeviceSerialNum(deviceSn);
        wifiList.setDeviceSoftwareVer(configResponse.getSoftwareVer());
        wifiList.setDeviceHardwareVer(configResponse.getHardwareVer());
        wifiList.setHotspots(APConfigWifiListBean.convert(hotspotList));
        return wifiList;
    }
}
