/*
 * Holds a gateway's configuration reply as parsed by Gson. It keeps every field of the Wi‑Fi AP
 * reply it extends and adds the hardware version, model and software version, read from the JSON
 * keys "hardver", "model" and "softver".
 */
package com.elrifen.library.business.gateway.model;

import com.elrifen.library.business.wifidev.model.APConfigWifiResponseBean;
import com.google.gson.annotations.SerializedName;

public class GatewayConfigResponseBean extends APConfigWifiResponseBean {
    @SerializedName("hardver")
    public String hardwareVer;
    @SerializedName("model")
    public String model;
    @SerializedName("softver")
    public String softwareVer;

    public String getHardwareVer() {
        return hardwareVer;
    }

    public String getModel() {
        return model;
    }

    public String getSoftwareVer() {
        return softwareVer;
    }
}
