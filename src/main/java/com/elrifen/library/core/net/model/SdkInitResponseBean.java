/*
 * Reply to SDK initialization, mapped by Gson, that carries a guest key, a vendor string and an
 * sdcUrl, each exposed through a getter over a public field.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class SdkInitResponseBean {
    @SerializedName("guestKey")
    public String guestKey;
    @SerializedName("sdcUrl")
    public String sdcURL;
    @SerializedName("vendor")
    public String vendor;

    public String getGuestKey() {
        return guestKey;
    }

    public String getSdcURL() {
        return sdcURL;
    }

    public String getVendor() {
        return vendor;
    }
}
