package com.elrifen.library.log;

/**
 * The answer of an asynchronous call: the result on success, the error otherwise.
 */
public interface ResultCallback<T, E> {

    /**
     * Each implementation chooses T and E; no common error type is imposed.
     */
    void onSucc(T result);

    void onFail(E error);
}
