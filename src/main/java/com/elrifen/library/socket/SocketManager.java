package com.elrifen.library.socket;

import android.text.TextUtils;

import com.elrifen.library.device2.ByteCodec;
import com.elrifen.library.log.BaseComponent;
import com.elrifen.library.pairing.RequestDispatcher;

import java.nio.charset.StandardCharsets;

/**
 * socket manager
 *
 */
public class SocketManager extends BaseComponent {

    // singleton instance
    public static volatile SocketManager instance;

    // socket connection
    public ResultHolder<byte[]> connection;

    // action result
    public SocketListener listener;

    /*
     * socket io callback
     */
    public abstract class SocketCallback<T> implements ResultHolder.Result<T> {
        // enclosing manager, used by the sockets to log and reach the listener
        final SocketManager owner = SocketManager.this;
    }

    /**
     * socket callback
     *
     */
    public class TextReceiver extends SocketCallback<byte[]> {
        /**
         * Decodes with ByteCodec.decode, reads the result as UTF-8 and hands the text to the
         * listener. Any decode failure drops the message silently.
         */
        @Override
        public void onReceive(final byte[] rawData) {
            // These are final and set inside the first try, so the dispatch below runs outside the
            // decode error handling.
            final String info;
            final SocketListener receiver;
            try {
                // trace debug
                trace("========== socket onReceive start ==========");

                // clip input data and show in hex
                trace(ByteCodec.bytesToHex(rawData));

                // decode net type byte array
                trace("--------------------------------------------------");
                byte[] decodeData = ByteCodec.decode(rawData);

                // internal handle: show result in hex
                trace(ByteCodec.bytesToHex(decodeData));
                trace("--------------------------------------------------");

                // decode byte array to string
                info = new String(decodeData, StandardCharsets.UTF_8);
                trace(TextUtils.isEmpty(info) ? "N/A" : info);
                trace("========== socket onReceive end ==========");

                // The listener is read once, so a concurrent setListener cannot switch targets
                // halfway through.
                receiver = listener;
                if (receiver == null) {
                    return;
                }
            } catch (final Exception error) {
                return;
            }

            // The listener must be a RequestDispatcher. This cast is outside both try blocks, so
            // another type throws ClassCastException into the socket read loop.
            final RequestDispatcher dispatcher = (RequestDispatcher) receiver;
            try {
                dispatcher.onDeviceResponse(info);
            } catch (final Exception error) {
                // ignore listener error
            }
        }
    }

    /**
     * hook to get SocketManager instance
     *
     * @return manager
     */
    public static SocketManager getInstance() {
        // Every call takes the class lock, so at most one instance is created.
        synchronized (SocketManager.class) {
            // create instance
            if (instance == null) {
                synchronized (SocketManager.class) {
                    // create instance
                    if (instance == null) {
                        instance = new SocketManager();
                    }
                }
            }
        }
        return instance;
    }

    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        // A null connection gives false; otherwise connection must be a TcpSocketBase.
        return connection != null && ((TcpSocketBase<?>) connection).isConnected();
    }
}
