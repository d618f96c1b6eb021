/*
 * Gson-mapped set of service and page URLs from an app configuration reply. Several fields have
 * names that differ from their JSON keys, so check the SerializedName before renaming a field or
 * searching for a key.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class SdcConfig {
    @SerializedName("uacUrl")
    public String uacServer;
    @SerializedName("emcUrl")
    public String emcServer;
    @SerializedName("logServerUrl")
    public String logServer;
    /**
     * Filled from devSdcUrl.
     */
    @SerializedName("devSdcUrl")
    public String apServerURL;
    /**
     * Filled from productUrl.
     */
    @SerializedName("productUrl")
    public String factoryURL;
    /**
     * Filled from lockUrl, despite the devServer name; wifiLockURL is a separate key.
     */
    @SerializedName("lockUrl")
    public String devServer;
    @SerializedName("gatewayUrl")
    public String gatewayServer;
    /**
     * Filled from fwVersionCheckUrl.
     */
    @SerializedName("fwVersionCheckUrl")
    public String upgradeServer;
    @SerializedName("privacyUrl")
    public String privacyURL;
    @SerializedName("helpUrl")
    public String helpURL;
    @SerializedName("agreementUrl")
    public String agreementURL;
    @SerializedName("wifiLockUrl")
    public String wifiLockURL;

    public String getAgreementURL() {
        return agreementURL;
    }

    public String getApServerURL() {
        return apServerURL;
    }

    public String getDevServer() {
        return devServer;
    }

    public String getEmcServer() {
        return emcServer;
    }

    public String getFactoryURL() {
        return factoryURL;
    }

    public String getGatewayServer() {
        return gatewayServer;
    }

    public String getHelpURL() {
        return helpURL;
    }

    public String getLogServer() {
        return logServer;
    }

    public String getPrivacyURL() {
        return privacyURL;
    }

    public String getUacServer() {
        return uacServer;
    }

    public String getUpgradeServer() {
        return upgradeServer;
    }

    public String getWifiLockURL() {
        return wifiLockURL;
    }
}
