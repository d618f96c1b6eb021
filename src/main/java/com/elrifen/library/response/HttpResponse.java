/*
 * Holds one request outcome: success sets body, error sets throwable, and each also keeps the
 * okhttp call and response. These may be null, as when PostRequest finds no client. PostRequest
 * calls onSuccess only when throwable is null.
 */
package com.elrifen.library.response;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 网络请求的结果: 成功时有 body, 失败时有 throwable.
 */
public class HttpResponse<T> {
    public T body;
    public Throwable throwable;
    public Call rawCall;
    public Response rawResponse;

    public static <T> HttpResponse<T> success(T body, Call rawCall, Response rawResponse) {
        HttpResponse<T> response = new HttpResponse<>();
        response.body = body;
        response.rawCall = rawCall;
        response.rawResponse = rawResponse;
        return response;
    }

    public static <T> HttpResponse<T> error(Throwable throwable, Call rawCall, Response rawResponse) {
        HttpResponse<T> response = new HttpResponse<>();
        response.throwable = throwable;
        response.rawCall = rawCall;
        response.rawResponse = rawResponse;
        return response;
    }
}
