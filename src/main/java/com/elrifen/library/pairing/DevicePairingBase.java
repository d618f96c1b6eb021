/*
 * Holds the state and listener plumbing shared by the pairing classes: the three link singletons,
 * the device identity and bind token, and VarargsTask wrappers. Each wrapper unpacks posted
 * arguments and forwards them to the IAPDeviceBinder listener. Results reach the listener by
 * posting these tasks with postTask rather than by calling it directly. A null listener turns each
 * wrapper into a no-op. logFormatted and logPairing build tagged lines for the pairing log file.
 */
package com.elrifen.library.pairing;

import android.content.Context;

import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.log.VarargsTask;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log2.LogFileWriter;
import com.elrifen.library.context.AlfredInitializer;
import com.elrifen.library.socket.UdpListener;
import com.elrifen.library.socket.ConnectionManager;
import com.elrifen.library.socket.SocketListener;
import com.elrifen.library.socket.SocketManager;
import com.elrifen.library.socket.SshHandler;
import com.elrifen.library.socket.UdpManager;
import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.model.AlfredBinderDevice;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.model.AlfredWifiList;
import com.elrifen.library.model.DeviceType;
import com.elrifen.library.model.RequestCommand;

import java.util.Locale;
import java.util.TimeZone;

public abstract class DevicePairingBase extends BaseComponent implements SocketListener, UdpListener, SshHandler {

    public SocketManager socketLink;

    public ConnectionManager tcpLink;

    public UdpManager serialLink;

    public String deviceId;

    public String deviceMac;

    /**
     * Bind token from requestAccessToken; null until a reply arrives, and cleared again before
     * each fetch.
     */
    public String accessToken;

    public DeviceType deviceType;

    public IAPDeviceBinder.IListener listener;

    public Context context;

    /**
     * Expects a one-element array holding the token, which is how AccessTokenCallback posts it.
     */
    public final VarargsTask<String> accessTokenCallback = new VarargsTask<String>() {
        @Override
        public void execute(String... params) {
            if (listener != null) {
                listener.onResponseAccessToken(params[0]);
            }
        }
    };

    public final VarargsTask<AlfredWifiList> wifiListCallback = new VarargsTask<AlfredWifiList>() {
        @Override
        public void execute(AlfredWifiList... lists) {
            if (listener != null) {
                listener.onResponseWifiList(lists[0]);
            }
        }
    };

    public final VarargsTask<AlfredBinderDevice> wifiConfigCallback = new VarargsTask<AlfredBinderDevice>() {
        @Override
        public void execute(AlfredBinderDevice... device) {
            if (listener != null) {
                listener.onResponseWifiConfig(device[0]);
            }
        }
    };

    public final VarargsTask<String> connectSuccessCallback = new VarargsTask<String>() {
        @Override
        public void execute(String... params) {
            if (listener != null) {
                listener.onConnectSuccess(params[0]);
            }
        }
    };

    /**
     * Arguments must be a connect-method String followed by an AlfredError; postConnectError
     * builds them in that order, and any other order fails the casts.
     */
    public final VarargsTask<Object> connectErrorCallback = new VarargsTask<Object>() {
        @Override
        public void execute(Object... args) {
            if (listener != null) {
                String connectMethod = (String) args[0];
                AlfredError error = (AlfredError) args[1];
                listener.onConnectError(connectMethod, error);
            }
        }
    };

    public final VarargsTask<String> disconnectedCallback = new VarargsTask<String>() {
        @Override
        public void execute(String... params) {
            if (listener != null) {
                listener.onDisconnected(params[0]);
            }
        }
    };

    /**
     * Arguments must be a RequestCommand followed by an AlfredError, the order postResponseError
     * posts them in.
     */
    public final VarargsTask<Object> responseErrorCallback = new VarargsTask<Object>() {
        @Override
        public void execute(Object... args) {
            if (listener != null) {
                RequestCommand command = (RequestCommand) args[0];
                AlfredError error = (AlfredError) args[1];
                listener.onResponseError(command, error);
            }
        }
    };

    /**
     * Identity fields start null. The process-wide link singletons are fetched, and this instance
     * registers itself as the listener on each of them.
     */
    public DevicePairingBase(Context context, IAPDeviceBinder.IListener listener) {
        this.context = context;
        this.listener = listener;
        accessToken = null;
        deviceId = null;
        deviceType = null;
        deviceMac = null;
        socketLink = SocketManager.getInstance();
        socketLink.setListener(this);
        serialLink = UdpManager.getInstance();
        serialLink.setListener(this);
        tcpLink = ConnectionManager.getInstance();
        tcpLink.setListener(this);
    }

    /**
     * Posts instead of calling the listener, so errors reach it through the same postTask path as
     * other results.
     */
    public final void postResponseError(RequestCommand command, AlfredError error) {
        postTask(responseErrorCallback, command, error);
    }

    public final void postConnectError(String connMethod, AlfredError error) {
        postTask(connectErrorCallback, connMethod, error);
    }

    public final void logFormatted(String format, Object... params) {
        // Formatted with the default locale, so numbers in step and poll messages follow the
        // device locale.
        String log = String.format(Locale.getDefault(), format, params);
        logPairing(log);
    }

    /**
     * Writes one pairing log line tagged with vendor, username and whether a token is held; the
     * token itself stays out of the log, which is kept in a file and uploaded.
     */
    public final void logPairing(String log) {
        // Fields are read into locals once, so the prefix and the queued entry use the same
        // values.
        AlfredInitializer initializer = AlfredInitializer.getInstance();
        String token = accessToken;
        String id = deviceId;
        String mac = deviceMac;
        AccountInfo info = initializer.getAccountInfo();
        // Example prefix: [vendor user pairing "***"][2024-01-01 12:00:00 +0000] followed by the
        // message; "null" before requestAccessToken succeeds.
        String line = String.format(Locale.getDefault(), "[%s %s pairing \"%s\"][%s] %s",
                info.getVender(),
                info.getUsername(),
                token == null ? null : "***",
                ByteCodec.formatTime(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss Z",
                        TimeZone.getDefault()), log);
        DeviceType type = DeviceType.CAMERA;
        // Queued with the device id and MAC, either of which may still be null, under the fixed
        // category WIFI_LOCK.
        LogFileWriter.getInstance().enqueue(line, id, "WIFI_LOCK", mac);
    }
}
