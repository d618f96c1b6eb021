/*
 * Runs PostRequest against a local MockWebServer. Each test builds a tagged signin POST with a
 * JSON body, executes it with a callback and idles the main looper until an answer arrives. It
 * then checks the recorded request, or which callback fired and with what. setUp puts a new
 * OkHttpClient and a retry count into the shared HttpClientConfig singleton, and tearDown nulls
 * the client again, so every test starts from the same client state.
 */
package com.elrifen.library.core.net.okgo.request;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.model.SigninBean;
import com.elrifen.library.http.HttpClientConfig;
import com.elrifen.library.model.CloudError;
import com.elrifen.library.request.ProgressRequestBody;
import com.elrifen.library.response.HttpResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PostRequestTest {
    private static final String SIGNIN_REPLY = "{\"status\":\"ok\",\"code\":\"0\",\"result\":{\"accessToken\":\"at-1\"}}";
    private final MockWebServer server = new MockWebServer();
    /**
     * Set from the callback and read on the test thread; a test expects at most one of the two to
     * be filled.
     */
    private final AtomicReference<HttpResponse<?>> success = new AtomicReference<>();
    private final AtomicReference<HttpResponse<?>> error = new AtomicReference<>();

    /** Records which of onSuccess / onError the request reached. */
    private final HttpCallback<ResponseBean<SigninBean>> callback = new HttpCallback<ResponseBean<SigninBean>>() {
        @Override
        public void onSuccess(HttpResponse<ResponseBean<SigninBean>> response) {
            success.set(response);
        }

        @Override
        public void onError(HttpResponse<ResponseBean<SigninBean>> response) {
            error.set(response);
        }
    };

    @Before
    public void setUp() throws IOException {
        server.start();
        HttpClientConfig.Holder.instance.okHttpClient = new OkHttpClient();
        HttpClientConfig.Holder.instance.retryCount = 1;
    }

    @After
    public void tearDown() throws IOException {
        // Nulls the singleton's client so no later test class inherits this one.
        HttpClientConfig.Holder.instance.okHttpClient = null;
        server.shutdown();
    }

    /** Answers arrive on the main looper from OkHttp's threads: idle it until one of the two came. */
    private void awaitAnswer(AtomicReference<?>... answers) throws InterruptedException {
        // At most 500 rounds of about 10 ms, roughly five seconds; on timeout it returns quietly,
        // so a missing answer shows up afterwards as a failing assertion or a null dereference.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            for (AtomicReference<?> answer : answers) {
                if (answer.get() != null) return;
            }
            Thread.sleep(10);
        }
    }

    private PostRequest<SigninBean> signin() throws Exception {
        // server.url gives the mock server's own address and port with this path; the tag and body
        // set here are what the tests look for later.
        return new PostRequest<SigninBean>(server.url("/uac/v1/signin").toString())
                .tag("signin").upJson(new JSONObject().put("ally", "a1"));
    }

    @Test
    public void upJsonSendsJsonBodyInsideProgressRequestBody() throws Exception {
        server.enqueue(new MockResponse().setBody(SIGNIN_REPLY));
        signin().execute(callback);
        awaitAnswer(success, error);

        // takeRequest blocks until the server has recorded the request, so its body and headers
        // can be read directly.
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("{\"ally\":\"a1\"}", recorded.getBody().readUtf8());
        assertEquals("application/json;charset=utf-8", recorded.getHeader("Content-Type"));
        // TokenRefreshInterceptor casts the request body to ProgressRequestBody
        assertTrue(success.get().rawCall.request().body() instanceof ProgressRequestBody);
    }

    @Test
    public void successCarriesTagAndBodyOfCallbacksType() throws Exception {
        server.enqueue(new MockResponse().setBody(SIGNIN_REPLY));
        signin().execute(callback);
        awaitAnswer(success, error);

        assertNull(error.get());
        assertEquals("signin", success.get().rawCall.request().tag());
        // success holds an HttpResponse<?>, so the body is cast back to the callback's
        // ResponseBean type before its result is read.
        ResponseBean<?> body = (ResponseBean<?>) success.get().body;
        assertEquals("at-1", ((SigninBean) body.result).accessToken);
    }

    @Test
    public void cloudCallbackTypeVariableResolvesToItsTypeArgument() throws Exception {
        server.enqueue(new MockResponse().setBody(SIGNIN_REPLY));
        AtomicReference<Object> result = new AtomicReference<>();
        CloudCallback<SigninBean> cloudCallback = new CloudCallback<SigninBean>() {
            @Override
            public void onSucc(SigninBean bean) {
                result.set(bean);
            }

            @Override
            public void onFail(CloudError e) {
                result.set(e);
            }
        };
        // The same request runs with a CloudCallback, whose type argument SigninBean is expected
        // to decide how the reply is parsed; onFail would store a CloudError and make the cast
        // below fail.
        signin().execute(cloudCallback);
        awaitAnswer(result);

        assertEquals("at-1", ((SigninBean) result.get()).accessToken);
        // execute hands the request's tag to the callback.
        assertEquals("signin", cloudCallback.getTag());
    }

    @Test
    public void http404ReachesOnError() throws Exception {
        // A 404 reaches onError with an IOException even when the body is JSON, and the failed
        // call still carries the request's tag.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{}"));
        signin().execute(callback);
        awaitAnswer(success, error);

        assertNull(success.get());
        assertTrue(error.get().throwable instanceof IOException);
        assertEquals("signin", error.get().rawCall.request().tag());
    }

    @Test
    public void refusedConnectionReachesOnError() throws Exception {
        PostRequest<SigninBean> request = signin();
        // The request is built while the server runs, so its URL holds the server's port; after
        // shutdown nothing listens there and the connection is refused.
        server.shutdown();
        request.execute(callback);
        awaitAnswer(success, error);

        assertNull(success.get());
        assertTrue(error.get().throwable instanceof IOException);
    }
}
