/*
 * Gives the JSON media type, with UTF-8, that PostRequest.upJson uses.
 */
package com.elrifen.library.core.net.okgo.model;

import okhttp3.MediaType;

/**
 * 请求参数
 */
public class HttpParams {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json;charset=utf-8");
}
