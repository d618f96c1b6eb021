/*
 * Builds the request that sends Wi‑Fi credentials to a gateway, filling inherited fields from its
 * arguments and from AppState.
 */
package com.elrifen.library.business.gateway.model;

import com.elrifen.library.business.wifidev.model.ApConfigSetWifiConfigBean;
import com.elrifen.library.context.AppState;
import com.google.gson.annotations.SerializedName;

public class GatewayConfigSetWifiConfigBean extends ApConfigSetWifiConfigBean {
    @SerializedName("reconfig")
    @Deprecated
    public String reconfig;

    public GatewayConfigSetWifiConfigBean(int index, String ssid, String password, String token) {
        this.index = index;
        this.ssid = ssid;
        this.password = password;
        this.token = token;
        // serverURL and serverPort come from AppState's security id and version rather than from
        // the arguments, and reconfig is always sent as the string "0".
        this.serverURL = AppState.getSecurityId();
        this.serverPort = AppState.getSecurityVersion();
        reconfig = "0";
    }
}
