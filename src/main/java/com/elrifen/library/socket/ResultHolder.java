package com.elrifen.library.socket;

/**
 * A link that hands what it receives to a result callback.
 */
public interface ResultHolder<T> {

    /**
     * Receives one complete message of the link.
     */
    interface Result<T> {
        /**
         * The holder declares nothing itself; implementations decide when this is called.
         */
        void onReceive(T data);
    }
}
