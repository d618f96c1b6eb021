/*
 * Posts a version string to the timezones endpoint and parses the reply into a TimeZoneInfo, and
 * tells whether a URL is one of three startup-related endpoints. Both build their URLs from the
 * static baseUrl through getBaseUrl, so baseUrl must be assigned before either is used. The single
 * shared instance comes from getInstance.
 */
package com.elrifen.library.device2;

import android.text.TextUtils;

import com.elrifen.library.api.BaseRequestParams;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.TimeZoneInfo;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.holder.SdkConfigHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.Response;

import org.json.JSONObject;

public class AppStartupApi extends BaseRequestParams implements SdkConfigHolder {

    // Synchronous request; returns null on any failure.
    public TimeZoneInfo fetchTimeZone(String version) {

        try {
            JSONObject body = new JSONObject();
            body.put("version", version);

            // The path is rebuilt from the static base URL on every call, so a change to baseUrl
            // affects the next request at once.
            String path = getBaseUrl() + "/v1/timezones";
            PostRequest req = new PostRequest<>(path);
            req.tag(this);

            // buildParams, inherited from BaseRequestParams, wraps the version body before it is
            // sent as the JSON payload.
            req.upJson(buildParams(body));

            Response resp = req.execute();
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps ResponseBean's type argument at runtime, so
            // Gson fills result as a TimeZoneInfo and not as a generic map.
            ResponseBean<TimeZoneInfo> bean = gson.fromJson(resp.body().string(), new TypeToken<ResponseBean<TimeZoneInfo>>() {
            }.getType());
            // A reply that parses but reports no success falls through to the same null return as
            // an exception.
            if (bean.isSuccess()) {
                return bean.result;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static AppStartupApi instance;

    public static String baseUrl;

    /**
     * The instance is created on first use; synchronized makes concurrent first calls share one
     * object.
     */
    public static synchronized AppStartupApi getInstance() {
        if (instance == null) {
            instance = new AppStartupApi();
        }
        return instance;
    }

    @Override
    public boolean isKnownEndpoint(String url) {
        // The whole URL must match one of the three paths exactly, so a URL with a query string or
        // a trailing slash is not recognised; a null url gives false.
        return TextUtils.equals(getBaseUrl() + "/v1/app-startup", url)
                || TextUtils.equals(getBaseUrl() + "/v1/timezones", url)
                || TextUtils.equals(getBaseUrl() + "/v1/modeability", url);
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
