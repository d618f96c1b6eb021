/*
 * Contract for talking to a device through its access point: connect to an address, then ask for
 * an access token, the Wi-Fi list or a Wi-Fi configuration. Results come back through IListener
 * callbacks rather than return values, one callback per outcome, and onResponseError names the
 * RequestCommand that failed.
 */
package com.elrifen.library.business.wifidev;

import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredHotspot;
import com.elrifen.library.model.AlfredWifiList;
import com.elrifen.library.model.RequestCommand;

public interface IAPDeviceBinder {

    void connect(String addr);

    void disconnect();

    boolean isConnected();

    void requestAccessToken();

    void requestWifiList();

    void requestWifiConfig(AlfredHotspot wifiInfo, String nickname);

    void releaseWifiNetwork(String addr);

    interface IListener {

        void onConnectError(String addr, AlfredError error);

        void onConnectSuccess(String addr);

        void onDisconnected(String addr);

        void onResponseError(RequestCommand reqType, AlfredError error);

        void onResponseAccessToken(String accessToken);

        void onResponseWifiList(AlfredWifiList wifilist);

        void onResponseWifiConfig(AlfredBinderDevice binderDevice);

    }
}
