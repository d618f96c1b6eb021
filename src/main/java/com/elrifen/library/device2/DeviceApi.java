/*
 * Gives one shared client for the device server, covering device info, keys, key schedules, lock
 * logs and binding. Each method builds an org.json body and passes it through buildParams. It then
 * posts the body asynchronously to a fixed path under the static baseUrl and forwards the typed
 * response to a CloudCallback. JSONException while building is swallowed, so whatever was added
 * before the failure is still sent. postInfo, postKeys, postKeySchedule and postLog tolerate a
 * null listener; the other request methods call it directly.
 */
package com.elrifen.library.device2;

import com.elrifen.library.api.BaseRequestParams;
import com.elrifen.library.api.CloudCallback;
import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.callback.HttpCallback;
import com.elrifen.library.holder.DevServerHolder;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.elrifen.library.lock.LockFrameUtils;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.response.HttpResponse;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device接口，设备管理、配置管理、日志管理
 */
public class DeviceApi extends BaseRequestParams implements DevServerHolder {

    /**
     * 设备服务器地址
     */
    public static String baseUrl;

    public static DeviceApi instance;

    /**
     * Synchronized so that concurrent first calls cannot each create a separate DeviceApi.
     */
    public static synchronized DeviceApi getInstance() {
        if (instance == null) {
            instance = new DeviceApi();
        }
        return instance;
    }

    /**
     * 设置设备服务器地址
     *
     * @param url 地址
     */
    @Override
    public synchronized void setBaseUrl(String url) {
        // The field is static, so the address is shared by every DeviceApi object. It must be set
        // before any request, or each URL begins with the text "null".
        baseUrl = url;
    }

    /**
     * 获取设置服务器地址
     *
     * @return 地址
     */
    @Override
    public synchronized String getBaseUrl() {
        return baseUrl;
    }

    /**
     * 获取设备信息
     *
     * @param listener 回调函数
     */
    public final void getBaseInfo(JSONObject jsonObject, final CloudCallback<List<KdsLockBean>> listener) {
        // The caller's JSONObject is sent as given. Unlike the other requests this one is not
        // tagged with this instance.
        String url = getBaseUrl() + "/v3/dev/baseinfo";
        PostRequest<ResponseBean<List<KdsLockBean>>> postRequest = new PostRequest<>(url);
        // execute with a callback returns at once and the result arrives later on the callback.
        // The listener must be non-null.
        postRequest.upJson(buildParams(jsonObject)).execute(new HttpCallback<ResponseBean<List<KdsLockBean>>>() {
            @Override
            public void onSuccess(HttpResponse<ResponseBean<List<KdsLockBean>>> response) {
                listener.onSuccess(response);
            }

            @Override
            public void onError(HttpResponse<ResponseBean<List<KdsLockBean>>> response) {
                listener.onError(response);
            }
        });
    }

    /**
     * 更新设备信息
     *
     * @param did      DID
     * @param deviceId 设备ID
     * @param info     参数信息
     */
    public synchronized void postInfo(String did, String deviceId, Map<String, ?> info, final CloudCallback<JsonObject> listener) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("did", did);
            jsonObject.put("deviceid", deviceId);
            // Entries from info are written at the top level after did and deviceid, so a key
            // named "did" or "deviceid" in info replaces those values. A null info throws a
            // NullPointerException, which the JSONException catch does not handle.
            for (String key : info.keySet()) {
                jsonObject.put(key, info.get(key));
            }
        } catch (JSONException ignore) {
        }

        String url = getBaseUrl() + "/v3/dev/postinfo";
        PostRequest<ResponseBean<JsonObject>> postRequest = new PostRequest<>(url);
        postRequest.tag(this);
        postRequest.upJson(buildParams(jsonObject)).execute(new HttpCallback<ResponseBean<JsonObject>>() {
            @Override
            public void onSuccess(HttpResponse<ResponseBean<JsonObject>> response) {
                // A null listener is allowed here; the response is then dropped.
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onError(HttpResponse<ResponseBean<JsonObject>> response) {
                if (listener != null) {
                    listener.onError(response);
                }
            }
        });
    }

    /**
     * 上报门锁需要添加和删除的钥匙
     *
     * @param did      用户ID
     * @param deviceId 门锁数据（ID）
     * @param addKeys  需要添加的钥匙
     * @param delKeys  需要删除的钥匙
     *                 <p>
     *                 {"did":"2345dgfsdgfh245","deviceid":"34567345bg","add":[{"index":1,"type":"pincode","value":"1234"},
     *                 {"index":100,"type":"rfcard","value":"1234"}],
     *                 "del":[{"index":1,"type":"pincode","value":"1234"},
     *                 {"index":100,"type":"rfcard","value":"1234"}]}
     */
    public synchronized void postKeys(String did, String deviceId, List<KdsLockKey> addKeys, List<KdsLockKey> delKeys, final CloudCallback<JsonObject> listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("did", did);
            jsonObject.put("deviceid", deviceId);
            // A null addKeys leaves the "add" key out entirely, while an empty list sends "add" as
            // an empty array.
            if (addKeys != null) {
                JSONArray jsonArray = new JSONArray();
                for (KdsLockKey key : addKeys) {
                    JSONObject keyObj = new JSONObject();
                    //序号
                    keyObj.put("index", key.getIndex());
                    //类型
                    keyObj.put("type", key.getType());
                    //值
                    keyObj.put("value", key.getValue());
                    //关联schedule id
                    keyObj.put("scheduleid", key.getScheduleID());
                    //关联schedule type
                    keyObj.put("scheduletype", key.getScheduleType());
                    //时间周期
                    JSONArray jsonWeek = new JSONArray();
                    // Weekday values are copied in their original order into the "week" array.
                    for (int weekd : key.getWeekdays()) {
                        jsonWeek.put(weekd);
                    }
                    keyObj.put("week", jsonWeek);
                    //开始时间
                    keyObj.put("start", key.getStart());
                    //结束时间
                    keyObj.put("end", key.getEnd());
                    jsonArray.put(keyObj);
                }
                jsonObject.put("add", jsonArray);
            }
            // Keys to delete carry only index, type and value, without schedule or time fields.
            if (delKeys != null) {
                JSONArray jsonArray = new JSONArray();
                for (KdsLockKey key : delKeys) {
                    JSONObject keyObj = new JSONObject();
                    //序号
                    keyObj.put("index", key.getIndex());
                    //类型
                    keyObj.put("type", key.getType());
                    //值
                    keyObj.put("value", key.getValue());
                    jsonArray.put(keyObj);
                }
                jsonObject.put("del", jsonArray);
            }
        } catch (JSONException ignore) {
        }
        String url = getBaseUrl() + "/v1/dev/postkeys";
        PostRequest<ResponseBean<JsonObject>> postRequest = new PostRequest<>(url);
        postRequest.tag(this);
        postRequest.upJson(buildParams(jsonObject)).execute(new HttpCallback<ResponseBean<JsonObject>>() {
            @Override
            public void onSuccess(HttpResponse<ResponseBean<JsonObject>> response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onError(HttpResponse<ResponseBean<JsonObject>> response) {
                if (listener != null) {
                    listener.onError(response);
                }
            }
        });
    }

    /**
     * 上报钥匙计划
     */
    public void postKeySchedule(String did, String deviceId, List<KdsLockKey> keyList, final CloudCallback<JsonObject> listener) {
        // The body holds did, deviceid and a "devs" array with one schedule object per non-null
        // key.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("did", did);
            jsonObject.put("deviceid", deviceId);

            JSONArray jsonDevs = new JSONArray();
            // A null keyList throws a NullPointerException here; it is not caught, so no request
            // is made.
            for (KdsLockKey key : keyList) {
                JSONObject jsonObj = null;
                // Null entries produce no object. For example, [k1, null, k2] yields a devs array
                // of two objects.
                if (key != null) {
                    jsonObj = new JSONObject();
                    jsonObj.put("index", key.getIndex());
                    jsonObj.put("type", key.getType());
                    jsonObj.put("value", key.getValue());
                    jsonObj.put("scheduleid", key.getScheduleID());
                    jsonObj.put("scheduletype", key.getScheduleType());

                    JSONArray jsonWeek = new JSONArray();
                    for (int weekd : key.getWeekdays()) {
                        jsonWeek.put(weekd);
                    }
                    jsonObj.put("week", jsonWeek);
                    jsonObj.put("start", key.getStart());
                    jsonObj.put("end", key.getEnd());

                }
                if (jsonObj != null) {
                    jsonDevs.put(jsonObj);
                }
            }
            // "devs" is always present, as an empty array when keyList is empty or holds only
            // nulls.
            jsonObject.put("devs", jsonDevs);

        } catch (JSONException ignore) {
        }
        String url = getBaseUrl() + "/v1/dev/keyschedule";
        PostRequest<ResponseBean<JsonObject>> postRequest = new PostRequest<>(url);
        postRequest.tag(this);
        postRequest.upJson(buildParams(jsonObject)).execute(new HttpCallback<ResponseBean<JsonObject>>() {
            @Override
            public void onSuccess(HttpResponse<ResponseBean<JsonObject>> response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onError(HttpResponse<ResponseBean<JsonObject>> response) {
                if (listener != null) {
                    listener.onError(response);
                }
            }
        });
    }

    /**
     * 上报门锁日志
     *
     * @param did      用户ID
     * @param deviceId 门锁数据（ID）
     * @param logs     日志
     *                 <p>
     *                 {"did":"dfjkgjdgkfk","deviceid":"sakdfjhkajhf","logs":[{"time":1520252764,"name":"user","type":"pincode","index":1},
     *                 {"time":1520252764,"name":"user","type":"rfcard","index":100}]}
     */
    public <RECORD extends KdsLockRecord> void postLog(String did, String deviceId, List<RECORD> logs, final CloudCallback<JsonObject> listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // A null logs list throws a NullPointerException before any request is sent.
            for (RECORD log : logs) {
                JSONObject logObj = new JSONObject();
                // lockevent is written only when the event id is above zero, so 0 or a negative id
                // leaves the key out.
                if (log.getEventID() > 0)
                    logObj.put("lockevent", log.getEventID());
                //时间
                logObj.put("time", log.getTime());
                //用户名
                logObj.put("name", log.getName());
                //用户钥匙类型
                logObj.put("type", log.getType());
                //用户钥匙序号
                logObj.put("index", log.getIndex());
                //钥匙类型
                logObj.put("type1", log.getType2());
                //钥匙序号
                logObj.put("index1", log.getIndex2());
                jsonArray.put(logObj);
            }
            // did, deviceid and logs are added after the loop. A JSONException inside the loop
            // skips them too, and the body is posted with none of these keys.
            jsonObject.put("did", did);
            jsonObject.put("deviceid", deviceId);
            jsonObject.put("logs", jsonArray);
        } catch (JSONException ignore) {
        }
        String url = getBaseUrl() + "/v1/dev/postlog";
        PostRequest<ResponseBean<JsonObject>> postRequest = new PostRequest<>(url);
        postRequest.tag(this);
        postRequest.upJson(buildParams(jsonObject)).execute(new HttpCallback<ResponseBean<JsonObject>>() {
            @Override
            public void onSuccess(HttpResponse<ResponseBean<JsonObject>> response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onError(HttpResponse<ResponseBean<JsonObject>> response) {
                if (listener != null) {
                    listener.onError(response);
                }
            }
        });
    }

    /**
     * 查询日志
     *
     * @param did      用户后台ID
     * @param deviceId 设备ID
     * @param limit    本页日志数量
     * @param page     分页索引
     * @param listener 回调
     */
    public void queryDeviceLogs(String did, String deviceId, int limit, int page, final CloudCallback<JsonObject> listener) {
        // limit and page are sent exactly as given, with no range checks on this side.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("did", did);
            jsonObject.put("deviceid", deviceId);
            jsonObject.put("limit", limit);
            jsonObject.put("page", page);
        } catch (JSONException ignore) {
        }
        String url = getBaseUrl() + "/v1/dev/showlog";
        PostRequest<ResponseBean<JsonObject>> postRequest = new PostRequest<>(url);
        postRequest.tag(this);
        postRequest.upJson(buildParams(jsonObject)).execute(new HttpCallback<ResponseBean<JsonObject>>() {
            @Override
            public void onSuccess(HttpResponse<ResponseBean<JsonObject>> response) {
                // No null check, so a listener is required for this query.
                listener.onSuccess(response);
            }

            @Override
            public void onError(HttpResponse<ResponseBean<JsonObject>> response) {
                listener.onError(response);
            }
        });
    }

    /**
     * 解除绑定
     *
     * @param deviceId 设备ID
     * @param listener 回调函数
     */
    public synchronized void unbindDevice(String deviceId, final CloudCallback<JsonObject> listener) {
        // The body carries only the device id.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceid", deviceId);
        } catch (JSONException ignore) {
        }
        String url = getBaseUrl() + "/v2/userdevs/unbind";
        PostRequest<ResponseBean<JsonObject>> postRequest = new PostRequest<>(url);
        postRequest.tag(this);
        postRequest.upJson(buildParams(jsonObject)).execute(new HttpCallback<ResponseBean<JsonObject>>() {
            @Override
            public void onSuccess(HttpResponse<ResponseBean<JsonObject>> response) {
                // The listener is called directly, so it must not be null.
                listener.onSuccess(response);
            }

            @Override
            public void onError(HttpResponse<ResponseBean<JsonObject>> response) {
                listener.onError(response);
            }
        });
    }

    /**
     * 绑定设备
     *
     * @param deviceId 设备ID
     * @param listener 回调函数
     */
    public synchronized void bindDevice(String deviceId, DeviceType type, final CloudCallback<KdsLockBean> listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceid", deviceId);
            // A null type throws a NullPointerException here, since only JSONException is caught.
            jsonObject.put("type", type.toValue());
            // bindtime is in whole seconds, truncated by integer division; for example
            // 1520252764123 ms gives 1520252764.
            jsonObject.put("bindtime", LockFrameUtils.localTimeMillis() / 1000L);
        } catch (JSONException ignore) {
        }
        String url = getBaseUrl() + "/v2/userdevs/bind";
        PostRequest<ResponseBean<KdsLockBean>> postRequest = new PostRequest<>(url);
        postRequest.tag(this);
        postRequest.upJson(buildParams(jsonObject)).execute(new HttpCallback<ResponseBean<KdsLockBean>>() {
            @Override
            public void onSuccess(HttpResponse<ResponseBean<KdsLockBean>> response) {
                // The listener is required; a null one throws when the response is delivered.
                listener.onSuccess(response);
            }

            @Override
            public void onError(HttpResponse<ResponseBean<KdsLockBean>> response) {
                listener.onError(response);
            }
        });
    }

}
