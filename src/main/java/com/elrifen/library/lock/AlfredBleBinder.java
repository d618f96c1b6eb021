package com.elrifen.library.lock;

/**
 * The binding of a Bluetooth lock to the account: the token the cloud's /v1/bind hands out.
 */
public final class AlfredBleBinder {

    public final String token;

    public AlfredBleBinder(String token) {
        this.token = token;
    }

    /**
     * Returns the token itself, so raw data and token are always equal.
     */
    public String getRawData() {
        return token;
    }
}
