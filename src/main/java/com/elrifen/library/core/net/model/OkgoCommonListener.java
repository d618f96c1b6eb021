/*
 * Callback pair that reports either a typed result or a failure code and message.
 */
package com.elrifen.library.core.net.model;

public interface OkgoCommonListener<T> {
    void onSuccess(T t);

    void onFail(int code, String message);
}
