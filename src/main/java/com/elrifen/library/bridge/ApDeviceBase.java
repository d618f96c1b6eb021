/*
 * Abstract base that joins the AP pairing device with the bridge binder contract; its constructor
 * only passes the context and listener on to the pairing device.
 */
package com.elrifen.library.bridge;

import android.content.Context;

import com.elrifen.library.IBridgeBinder;
import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.pairing.ApPairingDevice;

public abstract class ApDeviceBase extends ApPairingDevice implements IBridgeBinder {
    public ApDeviceBase(Context context, IAPDeviceBinder.IListener listener) {
        super(context, listener);
    }
}
