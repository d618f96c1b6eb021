/*
 * Holds a gateway URL and a lock device URL in public fields with plain getters and setters; the
 * class is marked deprecated.
 */
package com.elrifen.library.model;

@Deprecated
public class SdcUrlConfig {
    public String gatewayURL;
    public String lockDevURL;

    public String getGatewayURL() {
        return gatewayURL;
    }

    public String getLockDevURL() {
        return lockDevURL;
    }

    public void setGatewayURL(String gatewayURL) {
        this.gatewayURL = gatewayURL;
    }

    public void setLockDevURL(String lockDevURL) {
        this.lockDevURL = lockDevURL;
    }
}
