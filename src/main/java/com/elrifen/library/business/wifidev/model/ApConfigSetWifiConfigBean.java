/*
 * Abstract Wi-Fi configuration request sent under the WIFI_CONFIG command. Index and channel start
 * at -1, and SSID, password and token start at null, for a subclass or caller to fill in.
 * Language, time zone, offset, server fields and vendor take their values from the device and app
 * state at the moment the object is built.
 */
package com.elrifen.library.business.wifidev.model;

import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.context.AppState;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.RequestCommand;
import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

public abstract class ApConfigSetWifiConfigBean extends APConfigRequestBean {

    @SerializedName("i")
    public int index = -1;
    @SerializedName("ch")
    public int channel = -1;

    @SerializedName("ssid")
    public String ssid = null;
    @SerializedName("password")
    public String password = null;

    @SerializedName("token")
    public String token = null;

    @SerializedName("language")
    public String language = ByteCodec.getLocale().getLanguage();
    @SerializedName("tz")
    public String tzName = TimeZone.getDefault().getID();
    /**
     * getRawOffset is in milliseconds and leaves out daylight saving, so dividing by 1000 sends
     * seconds; for example, UTC+8 gives 28800000 / 1000 = 28800.
     */
    @SerializedName("tzofs")
    public int tzOffset = TimeZone.getDefault().getRawOffset() / 1000;

    @SerializedName("sdc")
    public String serverURL = AppState.getKeyName();
    @SerializedName("sdcport")
    public int serverPort = AppState.getKeyVersion();

    @SerializedName("vendor")
    public String vendor = AlfredInitializer.getInstance().getAccountInfo().getVender();
    @SerializedName("region")
    public String region = "intl";

    public ApConfigSetWifiConfigBean() {
        super(RequestCommand.WIFI_CONFIG.toCommand());
    }
}
