/*
 * Sends a keep-alive report to the log server. keepAlive loads the account, builds a body from its
 * security ID, the phone's brand, model and OS release, the library version and the caller's
 * gateway id, device type, mode and info text, then posts it asynchronously to a path under the
 * static baseUrl. The reply is ignored on both success and error, so callers learn nothing about
 * delivery.
 */
package com.elrifen.library.device2;

import android.os.Build;

import com.elrifen.library.R;
import com.elrifen.library.account.AccountManager;
import com.elrifen.library.api.BaseRequestParams;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.response.HttpResponse;
import com.elrifen.library.holder.LogServerHolder;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class LogServerConfig extends BaseRequestParams implements LogServerHolder {

    public static String baseUrl;

    public static LogServerConfig instance;

    public static synchronized LogServerConfig getInstance() {
        if (instance == null) {
            instance = new LogServerConfig();
        }
        return instance;
    }

    @Override
    public void keepAlive(String gateway, String deviceType, String status, String json) {

        JSONObject body = new JSONObject();

        try {
            // Only JSONException is caught, so the initializer, its account store and the loaded
            // account must all be non-null or keepAlive throws before sending.
            AccountManager accountStore = AlfredInitializer.getInstance().accountStore;
            accountStore.loadAccount();
            body.put("account", accountStore.account.getSecurityID());
            body.put("devbrand", Build.BRAND);
            body.put("devmodel", Build.MODEL);
            body.put("devtype", "Android");
            body.put("system", Build.VERSION.RELEASE);
            // The version comes from the library's version string resource through
            // ByteCodec.getString.
            body.put("version", ByteCodec.getString(R.string.alfred_lib_version));
            body.put("deviceid", gateway);
            body.put("devicetype", deviceType);
            body.put("mode", status);
            // info is put as a plain string, so a JSON payload passed in goes up as escaped text
            // and not as a nested object.
            body.put("info", json);

        } catch (JSONException e) {
        }

        String path = getBaseUrl() + "/v1/keepalive";

        PostRequest req = new PostRequest<>(path);
        req.tag(this);
        req.upJson(buildParams(body));

        // Both handlers are empty; the request is fire-and-forget.
        req.execute(new HttpCallback<ResponseBean<JsonObject>>() {
            @Override
            public void onSuccess(HttpResponse<ResponseBean<JsonObject>> resp) {
            }

            @Override
            public void onError(HttpResponse<ResponseBean<JsonObject>> resp) {

            }
        });
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
