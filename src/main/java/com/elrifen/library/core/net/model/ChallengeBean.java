/*
 * Gson-mapped holder of a client key pair and a server public key, read directly through public
 * fields.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

public class ChallengeBean {
    @SerializedName("clientPubKey")
    public String clientPubKey;
    @SerializedName("clientSecretKey")
    public String clientSecretKey;
    @SerializedName("serverPubKey")
    public String serverPubKey;
}
