/*
 * Builds the JSON envelope that request bodies are sent in. A "meta" object carries the device
 * type, library version, locale, time zone, account identifiers and device identifiers. A "data"
 * object holds the caller's parameters. Subclasses pass those parameters through
 * buildParams(JSONObject).
 */
package com.elrifen.library.api;

import android.text.TextUtils;

import com.elrifen.library.R;
import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.core.model.LocalInfo;
import com.elrifen.library.device2.ByteCodec;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构造基础参数
 *
 * <p>接口调用时，在报文的"meta"中传入"devtype"为"Android"，"version"为SDK的版本，"locale"和"localtz"为本地的语言环境设置和时区。数据对象组成"data"中。
 *
 */
public abstract class BaseRequestParams {
    public LocalInfo localInfo;

    public BaseRequestParams() {
        // localInfo is fetched once here, and buildParams reads locale, timeZone and deviceId from
        // this field rather than from the initializer.
        localInfo = AlfredInitializer.getInstance().getLocalInfo();
    }

    public JSONObject buildParams() {
        // With no caller data, "data" is still written as an empty object rather than left out.
        return buildParams(new JSONObject());
    }

    public JSONObject buildParams(JSONObject params) {
        JSONObject root = new JSONObject();
        try {
            JSONObject meta = new JSONObject();
            meta.put("devtype", "Android");
            String version = ByteCodec.getString(R.string.alfred_lib_version);
            meta.put("version", version);
            //语言环境
            String locale = String.format(Locale.getDefault(), "%s-%s", localInfo.locale.getLanguage(), localInfo.locale.getCountry());
            // The value has the form language-country, e.g. "en-US"; with an empty country it
            // becomes "en-".
            meta.put("locale", locale);
            meta.put("localtz", localInfo.timeZone);
            meta.put("accessKeyID", AlfredInitializer.getInstance().getAccountInfo().getSecurityID());
            AccountInfo accountInfo = AlfredInitializer.getInstance().getAccountInfo();
            // When the account's vendor is null or empty, the vendor string from the library
            // resources is used instead.
            meta.put("appVendorCode", TextUtils.isEmpty(accountInfo.getVender()) ? ByteCodec.getString(R.string.alfred_lib_vendor) : accountInfo.getVender());

            meta.put("x-agent-token", localInfo.deviceId);
            root.put("meta", meta);
            root.put("data", params);
        } catch (JSONException e) {
            //ignore
        }
        // If any put throws, the root built so far is returned without error, and it may lack
        // "meta" or "data".
        return root;
    }

}
