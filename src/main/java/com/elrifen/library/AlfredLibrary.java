/*
 * Entry points for starting and identifying the SDK. init starts one background InitThread on the
 * shared AlfredInitializer and refuses to start another while one is still alive. register sends a
 * fast-signin POST built from the initializer's local info and the given ally name and token.
 * showVersion reads a string resource through the context that init stored, so init must run
 * before it.
 */
package com.elrifen.library;

import android.content.Context;

import com.elrifen.library.holder.UacConfigHolder;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.device2.AuthApi;
import com.elrifen.library.device2.SigninCallback;
import com.elrifen.library.model.AlfredError;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlfredLibrary {

    /**
     * 初始化状态回调接口
     */
    public interface ICallback {
        void onSuccess();
        void onFailed(AlfredError error, String suberror);
    }

    /**
     * 初始化SDK库
     * 执行该方法将获得SDK调用权限
     * @param context 上下文
     * @param name 系统侧Ally名称
     * @param token 系统侧Ally Token
     * @param callback 初始化回调函数
     */
    public static void init(Context context, String name, String token, final ICallback callback) {
        AlfredInitializer initializer = AlfredInitializer.getInstance();
        Thread initThread = initializer.initThread;
        // A live thread means an init is still running, so this call fails at once through the
        // callback; once the thread has ended, init may be called again.
        if (initThread != null && initThread.isAlive()) {
            if (callback != null) {
                callback.onFailed(AlfredError.INTERNAL_ERROR, "Library is initializing now!");
            }
        } else {
            // 初始化上下文和权限
            initializer.context = context.getApplicationContext();
            // Context and callback are set before start() so both are in place when the new thread
            // runs.
            initializer.callback = callback;
            (initializer.initThread = initializer.new InitThread(name, token)).start();
        }
    }

    /**
     * 为同一Agent.name重新登录
     * @param name 系统测Ally名称
     * @param token 系统测Ally Token
     * @param callback 初始化回调
     */
    public static void register(String name, String token, ICallback callback) {
        // 重新进行登录
        AlfredInitializer initializer = AlfredInitializer.getInstance();
        UacConfigHolder config = ByteCodec.authApi;
        com.elrifen.library.context.SigninCallback registerCallback = new com.elrifen.library.context.SigninCallback(initializer, token, callback);
        AuthApi authApi = (AuthApi) config;
        JSONObject object = new JSONObject();
        try {
            // The agent fields come from the initializer's local device info: deviceName as
            // agentName and deviceId as agentToken.
            object.put("agentName", AlfredInitializer.getInstance().localInfo.deviceName);
            object.put("agentToken", AlfredInitializer.getInstance().localInfo.deviceId);
            object.put("allyName", name);
            object.put("allyToken", token);
        } catch (JSONException e) {}
        String url = authApi.getBaseUrl() + "/v1/fast-signin";
        // The reply goes to the device2 SigninCallback, which is given the context SigninCallback
        // that holds the initializer, the token and the caller's callback.
        new PostRequest<>(url).upJson(authApi.buildParams(object)).execute(new SigninCallback(authApi, registerCallback));
    }

    /**
     * 输出描述SDK库的摘要信息
     * @return 摘要信息
     */
    public static String showVersion() {
        // Depends on the context stored by init; calling this before init has set it leaves
        // nothing to read the resource from.
        return AlfredInitializer.getInstance().context.getResources().getString(R.string.alfred_lib_version);
    }
}
