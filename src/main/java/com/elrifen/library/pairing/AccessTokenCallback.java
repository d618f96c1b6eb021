/*
 * Receives the reply to the bind-token request made by requestAccessToken. On success it stores
 * the token on the owning session and posts it to the listener through accessTokenCallback. On
 * failure it logs and posts a REQUEST_ACCESS_TOKEN error with REQUEST_FAILED.
 */
package com.elrifen.library.pairing;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.core.net.model.TripartiteBindResponse;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.model.RequestCommand;

public class AccessTokenCallback extends CloudCallback {
    public final PairingSession owner;

    public AccessTokenCallback(PairingSession owner) {
        this.owner = owner;
    }

    @Override
    public void onSucc(Object entry) {
        TripartiteBindResponse resp = (TripartiteBindResponse) entry;
        owner.trace("### We got access token");
        // The token is stored on the owner before the post because sendWifiConfig and
        // checkBindTask read it from there.
        owner.accessToken = resp.getToken();
        owner.postTask(owner.accessTokenCallback, new String[]{owner.accessToken});
    }

    @Override
    public void onFail(Object entry) {
        CloudError error = (CloudError) entry;
        owner.error("### Fetch access token failed!!!");
        owner.postResponseError(RequestCommand.REQUEST_ACCESS_TOKEN, AlfredError.REQUEST_FAILED);
    }
}
