/*
 * Builds and sends one POST call on the shared client of HttpClientConfig: tag and upJson fill the
 * fields that buildRequest turns into an okhttp request, and execute sends it either blocking or
 * enqueued. The asynchronous path retries network failures and converts the body with Gson into
 * the callback's response type. It hands every result, including a missing client, to the callback
 * through a main-looper Handler.
 */
package com.elrifen.library.core.net.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.okgo.model.HttpParams;
import com.elrifen.library.http.HttpClientConfig;
import com.elrifen.library.request.ProgressRequestBody;
import com.elrifen.library.response.HttpResponse;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * POST 请求, 使用 {@link HttpClientConfig} 的 okHttpClient; 异步结果在主线程回调.
 */
public class PostRequest<T> {
    public final String url;
    public Object tag;
    public RequestBody requestBody;

    public PostRequest(String url) {
        this.url = url;
    }

    /**
     * The tag goes into the okhttp request, where callbacks read it back from rawCall.request().tag().
     */
    public PostRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostRequest<T> upJson(JSONObject json) {
        requestBody = new ProgressRequestBody(RequestBody.create(HttpParams.MEDIA_TYPE_JSON, json.toString()));
        return this;
    }

    /**
     * A malformed url throws here, before anything is sent.
     */
    public Request buildRequest() {
        return new Request.Builder().url(url).tag(tag).post(requestBody).build();
    }

    public OkHttpClient client() {
        // This is null until the library is set up, and that case is turned into an
        // IllegalStateException here.
        OkHttpClient client = HttpClientConfig.Holder.instance.okHttpClient;
        if (client == null) {
            throw new IllegalStateException("HttpClientConfig.okHttpClient == null, the library is not initialized");
        }
        return client;
    }

    /**
     * 同步请求
     */
    public Response execute() throws IOException {
        return client().newCall(buildRequest()).execute();
    }

    /**
     * 异步请求. The body is converted with Gson into the type the callback gives; HTTP 404 or 5xx, a
     * network failure (after retryCount retries) or a body that does not convert reach onError.
     */
    @SuppressWarnings("unchecked")
    public void execute(HttpCallback<?> callback) {
        final HttpCallback<Object> cb = (HttpCallback<Object>) callback;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Built before the client check, so a malformed url throws to the caller instead of
        // reaching onError.
        Request request = buildRequest();
        OkHttpClient client;
        try {
            client = client();
        } catch (IllegalStateException e) {
            mainHandler.post(() -> cb.onError(HttpResponse.error(e, null, null)));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            // The same callback object is enqueued again on each clone, so this count is shared by
            // all attempts of the request.
            int retries = 0;

            @Override
            public void onFailure(Call call, IOException e) {
                // With retryCount 2, the first two failures take the count from 0 to 1 and from 1
                // to 2. The third failure fails the test 2 < 2 and reaches onError, so at most
                // three attempts run. A cancelled call is not retried.
                if (!call.isCanceled() && retries++ < HttpClientConfig.Holder.instance.retryCount) {
                    // An okhttp Call can be executed only once, so a retry needs a clone.
                    call.clone().enqueue(this);
                    return;
                }
                mainHandler.post(() -> cb.onError(HttpResponse.error(e, call, null)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                HttpResponse<Object> result;
                try {
                    // These codes are thrown so that they take the same error path as a body that
                    // fails to convert. Other codes, such as 401, go on to conversion.
                    if (response.code() == 404 || response.code() >= 500) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    Object body = new Gson().fromJson(response.body().string(), cb.getResponseType());
                    result = HttpResponse.success(body, call, response);
                } catch (Exception e) {
                    result = HttpResponse.error(e, call, response);
                } finally {
                    // Runs after the body has been read or conversion has failed, so the response
                    // is closed on every path.
                    response.close();
                }
                final HttpResponse<Object> r = result;
                mainHandler.post(() -> {
                    if (r.throwable == null) cb.onSuccess(r);
                    else cb.onError(r);
                });
            }
        });
    }
}
