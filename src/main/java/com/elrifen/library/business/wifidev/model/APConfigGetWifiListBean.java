/*
 * Request body whose only content is the Wi-Fi list command string from RequestCommand.WIFI_LIST.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.model.RequestCommand;

public class APConfigGetWifiListBean extends APConfigRequestBean {

    public APConfigGetWifiListBean() {
        super(RequestCommand.WIFI_LIST.toCommand());
    }

}
