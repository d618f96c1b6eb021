package com.elrifen.library.pairing;

import android.content.Context;
import android.text.TextUtils;

import com.elrifen.library.business.wifidev.IAPDeviceBinder;
import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.model.AlfredError;
import com.elrifen.library.socket.FramedTcpSocket;
import com.elrifen.library.socket.RawTcpSocket;
import com.elrifen.library.socket.SshConnection;
import com.elrifen.library.socket.TcpSocketBase;

/**
 * The device's access point session: the connect sequence over the AP (join the AP, SSH, TCP
 * socket), its links and the device identity; replies of the dispatcher reach onResponse and
 * onResponseError.
 */
public abstract class PairingSession extends RequestDispatcher {

    // SSID of the device's access point
    public String apUrl;

    /**
     * Step of the connect sequence run by connectTask; negative means no connect is running.
     */
    public int connectStep = -1;
    /**
     * Counts AP join polls in step 0 and failed SSH connects. It is reset only by resetConnect.
     */
    public int connectAttempts;
    public long connectStartTime;

    // steps of the connect sequence that wait for a link
    public int sshStep = 1;
    /**
     * Any step other than 0, sshStep and socketStep counts as the end. With the defaults, step 3
     * finishes the sequence.
     */
    public int socketStep = 2;

    public String sshHost;
    public int sshPort;
    public String sshUser;
    public String sshKey;
    public int sshRetries;
    public int tcpRetries;

    // device service port, for the TCP socket and the UDP fallback
    public int port;

    /**
     * Where the device is on its access point: address, SSH port and service port. Read in one
     * place, GatewayApDevice.connect; runs and tests point them at a stand-in.
     */
    public static String apHost = "192.168.200.1";
    public static int apSshPort = 22;
    /**
     * The framing check compares port to the literal 58602, not to apPort. A different apPort
     * therefore gets a framed socket.
     */
    public static int apPort = 58602;

    // tries of each link (and tens of seconds to join the AP) before the connect fails
    public static final int CONNECT_RETRIES = 3;

    public String deviceSn;
    public String deviceModel;

    /**
     * Runs step connectStep of the connect sequence.
     */
    public final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            logFormatted("Handle AP connect Step%d task ...", connectStep);
            // Worked timing: the first pass only counts, the second calls connectWifi, and the
            // join fails once attempts pass 30. That is the 32nd pass, about 31 s after the first.
            if (connectStep == 0) {
                // join the access point, unless the phone is on it already
                if (TextUtils.equals(ByteCodec.getConnectedSsid(context), apUrl)) {
                    // Already on the AP, so no join is requested.
                    nextStep();
                } else if (connectAttempts > CONNECT_RETRIES * 10
                        || (connectAttempts == 1 && !ByteCodec.connectWifi(context, apUrl, null, 0))) {
                    connectFailed(AlfredError.ENABLE_NETWORK_FAILED);
                } else {
                    connectAttempts++;
                    scheduleRetry(1000);
                }
            } else if (connectStep == sshStep) {
                // sshRetries is not cleared by resetConnect. With CONNECT_RETRIES at 3, the fourth
                // run of this step fails the connect.
                if (sshRetries++ >= CONNECT_RETRIES) {
                    connectFailed(AlfredError.CONNECTION_CREATE_FAILED);
                    return;
                }
                ((SshConnection) tcpLink.connection).connect(sshHost, sshPort, sshUser, sshKey);
            } else if (connectStep == socketStep) {
                if (tcpRetries++ >= CONNECT_RETRIES) {
                    connectFailed(AlfredError.CONNECTION_CREATE_FAILED);
                    return;
                }
                // On a retry the earlier socket is closed before a new one replaces it.
                if (socketLink.connection != null) {
                    ((TcpSocketBase<?>) socketLink.connection).close();
                }
                // framing by port, as for the UDP fallback
                TcpSocketBase<byte[]> socket = port == 58602 ? new RawTcpSocket(socketLink.new TextReceiver())
                        : new FramedTcpSocket(socketLink.new TextReceiver());
                // The socket goes to sshHost, the same host as the SSH link, at the service port.
                socket.host = sshHost;
                socket.port = port;
                socketLink.connection = socket;
                // The connect runs on the socket's own thread; this step does not advance the
                // sequence itself.
                socket.new ConnectThread().start();
            } else {
                trace("### Connecting to the AP done!");
                // connectStep becomes -1 first, so late SSH callbacks no longer move the sequence.
                resetConnect();
                taskQueue.clear();
                startChecker();
                postTask(connectSuccessCallback, apUrl);
            }
        }
    };

    /**
     * Stops the sequence before reporting, so no queued connectTask runs after the error.
     */
    public final void connectFailed(AlfredError error) {
        error("### Connecting to the AP failed (%s)", error);
        resetConnect();
        postConnectError(apUrl, error);
    }

    public PairingSession(Context context, IAPDeviceBinder.IListener listener) {
        super(context, listener);
    }

    /**
     * Re-runs the same step after ms milliseconds; the step number is unchanged.
     */
    public final void scheduleRetry(int ms) {
        postTask(ms, connectTask);
    }

    /**
     * The next step runs on the main looper, not inside the caller.
     */
    public final void nextStep() {
        connectStep++;
        postTask(connectTask);
    }

    /**
     * Closes the SSH and UDP links and the request checker, then the socket, which ends in
     * onSocketDisconnected when it was connected.
     */
    public void disconnectSocket() {
        logPairing("Disconnect the AP links");
        // Reset first, so no pending connect step can reopen links while they are closed here.
        resetConnect();
        ((SshConnection) tcpLink.connection).disconnect();
        if (serialLink.transport != null) {
            serialLink.transport.close();
        }
        stopChecker();
        TcpSocketBase<?> socket = (TcpSocketBase<?>) socketLink.connection;
        if (socket != null) {
            socket.notifyDisconnected();
        }
    }

    public final void releaseWifi(String ssid) {
        logFormatted("Release Wi-Fi network \"%s\"", ssid);
        ByteCodec.removeWifi(context, ssid);
    }

    /**
     * Clears any running connect before the disconnect is posted with apUrl.
     */
    public void onSocketDisconnected() {
        resetConnect();
        postTask(disconnectedCallback, apUrl);
    }

    public final void resetConnect() {
        // Only connectTask posts are cancelled; other posted tasks stay queued. The SSH and TCP
        // retry counts are left as they are.
        removePostTask(connectTask);
        connectStep = -1;
        connectAttempts = 0;
        connectStartTime = 0L;
    }

    @Override
    public void onRequestResult(int tid, String tag, String response) {
        // Dispatcher replies are forwarded unchanged; subclasses override onResponse.
        onResponse(tid, tag, response);
    }

    @Override
    public void onRequestError(int tid, String tag, AlfredError error) {
        onResponseError(tid, tag, error);
    }

    /**
     * Default for commands a subclass does not handle: logged and dropped.
     */
    public void onResponse(int sequence, String command, String data) {
        logFormatted("Unsupported command \"%s\" response", command);
    }

    public void onResponseError(int sequence, String command, AlfredError error) {
        logFormatted("Unsupported command \"%s\" failed with error %s", command, error);
    }

    @Override
    public void onSshConnected() {
        logPairing("onSshConnectSuccess");
        // Ignored unless the sequence is waiting on SSH, so a connect outside the sequence does
        // not advance it.
        if (connectStep == sshStep) {
            nextStep();
        }
    }

    @Override
    public void onSshConnectFailed() {
        logPairing("onSshConnectFail");
        // retry when the sequence is waiting for SSH
        if (connectStep == sshStep) {
            // Counted in connectAttempts. The limit is enforced by sshRetries when the step runs
            // again.
            connectAttempts++;
            scheduleRetry(1000);
        }
    }
}
