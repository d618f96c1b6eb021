/*
 * Lazily created singleton that supplies the SDK_INIT request URL, read from a string resource
 * through ByteCodec.getString.
 */
package com.elrifen.library.device2;

import com.elrifen.library.R;
import com.elrifen.library.api.BaseRequestParams;
import com.elrifen.library.holder.UrlProvider;

/**
 * 单例,管理 `SDK_INIT请求` URL
 *
 */
public class SdkUrlConfig extends BaseRequestParams implements UrlProvider {

    public static SdkUrlConfig instance;
    /**
     * Static, so every construction reassigns it for all holders.
     */
    public static String url;

    /**
     * Synchronized, so concurrent first calls create one instance.
     */
    public static synchronized SdkUrlConfig getInstance() {
        if (instance == null)
            instance = new SdkUrlConfig();
        return instance;
    }

    public SdkUrlConfig() {
        url = ByteCodec.getString(R.string.sdk_url);
    }

    @Override
    public String getUrl() {
        return url;
    }

}
